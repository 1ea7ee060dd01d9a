/*
 * Completes a task from another thread.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class CompletionSource {
    public final Task task = new Task();

    /** A result that listeners receive once it is set. */
    public static final class Task {
        public Object result;
        public Exception error;
        public boolean done;
        /**
         * Guarded by the task's monitor; each entry hands the listener call to its own executor.
         */
        final java.util.ArrayList<Runnable> listeners = new java.util.ArrayList<>();

        public final synchronized void addListener(Executor executor, TaskListener listener) {
            Runnable call = () -> listener.onComplete(this);
            // If the task is already done the call is scheduled at once; otherwise it waits for
            // finish. Both branches run under the lock, so no listener slips between the check and
            // the add.
            if (done) executor.execute(call);
            else listeners.add(() -> executor.execute(call));
        }

        public final void finish(Object result, Exception error) {
            java.util.ArrayList<Runnable> pending;
            synchronized (this) {
                // Only the first finish counts; later calls are ignored, whether they carry a
                // result or an error.
                if (done) return;
                this.result = result;
                this.error = error;
                done = true;
                // Wakes any thread waiting on this task's monitor.
                notifyAll();
                pending = new java.util.ArrayList<>(listeners);
            }
            // Runs outside the lock, in the order the listeners were added. A listener added after
            // done is set is scheduled directly by addListener and is not part of this copy.
            for (Runnable listener : pending) listener.run();
        }
    }

    /** Receives a finished task. */
    public interface TaskListener {
        void onComplete(Task task);
    }
}
