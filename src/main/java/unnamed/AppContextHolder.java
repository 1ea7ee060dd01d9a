/*
 * The default Firebase app as the worker sees it.
 */
package unnamed;

import android.content.Context;

public final class AppContextHolder {
    public static Context defaultApp() {
        return FirebaseApps.getDefault();
    }
}
