/*
 * Stand-in for the work manager's worker parameters: b is the run attempt, counted from 0.
 */
package androidx.work;

public final class WorkerParameters {
    public final int b;

    public WorkerParameters(int runAttempt) {
        this.b = runAttempt;
    }
}
