/*
 * What a work request runs and how it retries.
 */
package unnamed;

public final class WorkSpecData {
    public final Class workerClass;
    public WorkConstraints constraints;
    public BackoffMode backoffPolicy = BackoffMode.EXPONENTIAL;
    public long backoffDelayMillis = 30000L;

    public WorkSpecData(Class workerClass) {
        this.workerClass = workerClass;
    }
}
