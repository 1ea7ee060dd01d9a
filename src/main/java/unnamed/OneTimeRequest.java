/*
 * A work request that runs once, retrying by its backoff.
 */
package unnamed;

public final class OneTimeRequest {
    public final WorkSpecData spec;

    public OneTimeRequest(WorkSpecData spec) {
        this.spec = spec;
    }
}
