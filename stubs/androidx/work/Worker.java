/*
 * Stand-in for the work manager's Worker: a is the application context, b the parameters and c
 * the stop reason (-256 while the worker has not been stopped); a() does the work.
 */
package androidx.work;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import unnamed.WorkOutcome;

public abstract class Worker {
    public final Context a;
    public final WorkerParameters b;
    public final AtomicInteger c = new AtomicInteger(-256);

    public Worker(Context context, WorkerParameters parameters) {
        this.a = context;
        this.b = parameters;
    }

    public abstract WorkOutcome a();
}
