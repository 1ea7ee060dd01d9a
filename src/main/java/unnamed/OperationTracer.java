/*
 * Traces work manager operations by label.
 */
package unnamed;

public final class OperationTracer {
    public final void trace(String label) {
        DebugLog.log(label);
    }
}
