/*
 * Builds a one-time work request.
 */
package unnamed;

public final class WorkRequestBuilder {
    public final WorkSpecData spec;
    public boolean backoffSet;

    public WorkRequestBuilder(Class workerClass) {
        this.spec = new WorkSpecData(workerClass);
    }

    /**
     * The built request shares this builder's spec object rather than a copy, so later changes to
     * the spec show in every request already built.
     */
    public final OneTimeRequest build() {
        return new OneTimeRequest(spec);
    }
}
