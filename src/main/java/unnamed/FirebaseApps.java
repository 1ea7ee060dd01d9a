/*
 * The default Firebase app: the application context.
 */
package unnamed;

import android.content.Context;

public final class FirebaseApps {
    public static Context app;

    public static Context getDefault() {
        return app;
    }
}
