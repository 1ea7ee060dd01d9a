/*
 * Coroutine body that, once bound to a scope, calls c on that scope with the captured source and
 * timeout and returns z30.a.
 */
package unnamed;

public final class SyncCoroutine extends a10 implements di {
    public Object receiver;
    public final vt $source;
    public final Long $timeout;

    public SyncCoroutine(vt source, Long timeout, l8 completion) {
        super(2, completion);
        this.$source = source;
        this.$timeout = timeout;
    }

    @Override
    public Object g(Object scope, Object completion) {
        // g builds a fresh copy bound to the scope through l and runs it at once with z30.a as the
        // resume value.
        return ((SyncCoroutine) l((l8) completion, (np) scope)).n(z30.a);
    }

    @Override
    public final l8 l(l8 completion, Object scope) {
        SyncCoroutine syncCoroutine = new SyncCoroutine(this.$source, this.$timeout, completion);
        // receiver must be set before n runs, because n casts it to np.
        syncCoroutine.receiver = scope;
        return syncCoroutine;
    }

    @Override
    public final Object n(Object result) {
        jc.x(result);
        ((np) this.receiver).c(this.$source, this.$timeout);
        return z30.a;
    }
}
