/*
 * Stand-in for the work manager's worker parameters: the run attempt, counted from 0.
 */
package androidx.work;

public final class WorkerParameters {
    private final int runAttemptCount;

    public WorkerParameters(int runAttempt) {
        this.runAttemptCount = runAttempt;
    }

    public int getRunAttemptCount() {
        return runAttemptCount;
    }
}
