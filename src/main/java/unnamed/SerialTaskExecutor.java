/*
 * Runs the work manager's bookkeeping tasks one after another.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SerialTaskExecutor {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void execute(Runnable task) {
        executor.execute(task);
    }
}
