/*
 * Cancellation state of a fingerprint request, read and written under its own lock.
 */
package unnamed;

public final class CancelToken {
    public boolean cancelled;
    public Object signal;
}
