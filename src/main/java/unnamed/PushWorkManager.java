/*
 * A small in-process work manager: unique work by name, run on a background thread, retried
 * by its backoff while the worker asks, cancelled by name.
 */
package unnamed;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PushWorkManager {
    public static PushWorkManager instance;

    public static final class Configuration {
        public final OperationTracer tracer = new OperationTracer();
    }

    public static final class TaskExecutor {
        public final SerialTaskExecutor serialExecutor = new SerialTaskExecutor();
    }

    public final Configuration configuration = new Configuration();
    public final TaskExecutor taskExecutor = new TaskExecutor();
    public final Context context;
    public final ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the latest future for each name; every reschedule replaces the entry, so cancelling by
     * name reaches the current attempt.
     */
    public final HashMap<String, Future<?>> named = new HashMap<>();

    PushWorkManager(Context context) {
        this.context = context;
    }

    public static synchronized PushWorkManager getInstance(Context context) {
        if (instance == null) instance = new PushWorkManager(context.getApplicationContext());
        return instance;
    }

    /**
     * With KEEP, unfinished work of that name is left alone and the new request is dropped; any
     * other policy cancels it and starts the new request at attempt 0 with no delay.
     */
    public final synchronized void enqueueUnique(String name, ExistingPolicy policy, OneTimeRequest request) {
        Future<?> existing = named.get(name);
        if (existing != null && !existing.isDone()) {
            if (policy == ExistingPolicy.KEEP) return;
            existing.cancel(true);
        }
        schedule(name, request, 0, 0L);
    }

    final synchronized void schedule(String name, OneTimeRequest request, int attempt, long delay) {
        named.put(name, runner.schedule(() -> run(name, request, attempt), delay, TimeUnit.MILLISECONDS));
    }

    /**
     * Runs on the single runner thread outside the lock, so a long doWork never blocks enqueueing
     * or cancelling.
     */
    final void run(String name, OneTimeRequest request, int attempt) {
        WorkOutcome outcome;
        try {
            // The worker class must have a public (Context, WorkerParameters) constructor; a
            // failed lookup, a failed construction or a throw from doWork all count as failure,
            // which is never retried.
            Worker worker = (Worker) request.spec.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters(attempt));
            outcome = worker.doWork();
        } catch (Exception error) {
            outcome = new FailureOutcome();
        }
        if (!(outcome instanceof RetryOutcome)) return;
        long base = request.spec.backoffDelayMillis;
        // With the default 30000 ms base, LINEAR waits 30000, 60000, 90000 ms; EXPONENTIAL
        // doubles, 30000, 60000, 120000 ms, with the shift capped at 20. At attempt 10 it reaches
        // 30720000 ms and is cut to the 18000000 ms cap.
        long delay = request.spec.backoffPolicy == BackoffMode.LINEAR ? base * (attempt + 1) : base << Math.min(attempt, 20);
        synchronized (this) {
            // After cancelByName the entry is null, so a retry requested by a run that was already
            // going is not scheduled.
            if (named.get(name) != null && !named.get(name).isCancelled()) schedule(name, request, attempt + 1, Math.min(delay, 18000000L));
        }
    }

    /**
     * Removing the entry, not just cancelling it, is what stops the retry check in run.
     */
    public final synchronized void cancelByName(String name) {
        Future<?> existing = named.remove(name);
        if (existing != null) existing.cancel(true);
    }
}
