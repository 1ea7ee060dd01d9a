/*
 * Stand-in for the work manager's Worker: it keeps the application context, the parameters and
 * the stop reason (-256 while the worker has not been stopped); doWork() does the work.
 */
package androidx.work;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.WorkOutcome;

public abstract class Worker {
    private final Context applicationContext;
    private final WorkerParameters parameters;
    private final AtomicInteger stopReason = new AtomicInteger(-256);

    public Worker(Context context, WorkerParameters parameters) {
        this.applicationContext = context;
        this.parameters = parameters;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final int getRunAttemptCount() {
        return parameters.getRunAttemptCount();
    }

    public final int getStopReason() {
        return stopReason.get();
    }

    public abstract WorkOutcome doWork();
}
