/*
 * Cancellation state of a fingerprint request, read and written under its own lock.
 */
package unnamed;

import android.os.CancellationSignal;

public final class CancelToken {
    public boolean cancelled;
    public CancellationSignal signal;
}
