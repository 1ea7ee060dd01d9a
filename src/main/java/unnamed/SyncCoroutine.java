/*
 * Coroutine body that, once bound to a scope, calls c on that scope with the captured source and
 * timeout and returns Unit.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class SyncCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object receiver;
    public final vt $source;
    public final Long $timeout;

    public SyncCoroutine(vt source, Long timeout, Continuation completion) {
        super(2, completion);
        this.$source = source;
        this.$timeout = timeout;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        // invoke builds a fresh copy bound to the scope through create and runs it at once with
        // Unit as the resume value.
        return ((SyncCoroutine) create((np) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object scope, Continuation completion) {
        SyncCoroutine syncCoroutine = new SyncCoroutine(this.$source, this.$timeout, completion);
        // receiver must be set before invokeSuspend runs, because it casts it to np.
        syncCoroutine.receiver = scope;
        return syncCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ((np) this.receiver).c(this.$source, this.$timeout);
        return Unit.INSTANCE;
    }
}
