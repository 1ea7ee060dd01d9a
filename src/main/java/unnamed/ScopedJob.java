/*
 * Job that creates its continuation from the block when constructed, passing itself as both
 * arguments to create, and starts that continuation in onStart.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.jvm.functions.Function2;

public final class ScopedJob extends StandaloneCoroutine {
    public final Continuation continuation;

    public ScopedJob(CoroutineContext context, Function2 block) {
        super(context, false);
        this.continuation = ((BaseContinuationImpl) block).create(this, this);
    }

    @Override
    public final void onStart() {
        Continuation intercepted;
        try {
            intercepted = IntrinsicsKt.intercepted(this.continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable th) {
            // On failure the error goes to resumeWith as a failed result before being rethrown,
            // so the job records it and the caller still sees it.
            resumeWith(ResultKt.createFailure(th));
            throw th;
        }
    }
}
