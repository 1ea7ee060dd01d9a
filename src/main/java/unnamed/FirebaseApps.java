/*
 * The default Firebase app: the application context of this process.
 */
package unnamed;

import android.app.ActivityThread;
import android.content.Context;

public final class FirebaseApps {
    public static Context getDefault() {
        return ActivityThread.currentApplication();
    }
}
