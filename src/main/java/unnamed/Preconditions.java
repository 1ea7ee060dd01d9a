/*
 * Checks and waits.
 */
package unnamed;

import java.util.concurrent.TimeoutException;

public final class Preconditions {
    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /** Waits up to the given seconds for the task and returns its result, or throws its error. */
    public static Object await(CompletionSource.Task task, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (task) {
            while (!task.done) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new TimeoutException();
                task.wait(left);
            }
        }
        if (task.error != null) throw task.error;
        return task.result;
    }
}
