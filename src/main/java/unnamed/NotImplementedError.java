/*
 * Error for an unimplemented operation; the int constructor ignores its argument and always uses a
 * fixed message.
 */
package unnamed;

public final class NotImplementedError extends Error {
    public NotImplementedError(int someNumber) {
        super("An operation is not implemented.");
    }

    public NotImplementedError(String errorMessage) {
        super(errorMessage);
    }
}
