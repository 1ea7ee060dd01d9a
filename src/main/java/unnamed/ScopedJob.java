/*
 * Job that creates its continuation from the block when constructed, passing itself as both
 * arguments to l, and starts that continuation in T.
 */
package unnamed;

public final class ScopedJob extends pz {
    public final l8 continuation;

    public ScopedJob(q8 context, di block) {
        super(context, false);
        this.continuation = ((c3) block).l(this, this);
    }

    @Override
    public final void T() {
        l8 intercepted;
        try {
            intercepted = v9.g(this.continuation);
            sv.y(intercepted, z30.a);
        } catch (Throwable th) {
            // On failure the error goes to d inside an hw before being rethrown, so the job
            // records it and the caller still sees it.
            d(new hw(th));
            throw th;
        }
    }
}
