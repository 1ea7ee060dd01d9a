/*
 * Launches a traced work manager operation on the serial executor.
 */
package unnamed;

public final class OperationLauncher {
    public static void launch(OperationTracer tracer, String label, SerialTaskExecutor executor, Runnable task) {
        tracer.trace(label);
        executor.execute(task);
    }
}
