/*
 * Creates and cancels cancellation signals.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancelSignalHelper {
    public static CancellationSignal create() {
        return new CancellationSignal();
    }

    public static void cancel(CancellationSignal signal) {
        // Stops an authentication that was given this signal; cancelling a signal that is already
        // cancelled does nothing more.
        signal.cancel();
    }
}
