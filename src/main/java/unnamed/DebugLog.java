/*
 * Writes a line to the app's debug log.
 */
package unnamed;

public final class DebugLog {
    public static void log(String message) {
        android.util.Log.d("SysaLio", message);
    }
}
