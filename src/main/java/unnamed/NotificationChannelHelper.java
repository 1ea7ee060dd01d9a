/*
 * Looks up the system NotificationManager from a Context once, at construction, and keeps it in a
 * final field for later use.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;

public final class NotificationChannelHelper {

    public final NotificationManager manager;

    static {
        new HashSet<>();
    }

    public NotificationChannelHelper(Context context) {
        this.manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
