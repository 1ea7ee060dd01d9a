/*
 * Singleton dispatcher whose toString is Dispatchers.IO. It hands each block to kb.e.d.g, and
 * dispatch and dispatchYield differ only in the third flag.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class IoDispatcher extends CoroutineDispatcher {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        kb.e.d.g(block, true, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable block) {
        kb.e.d.g(block, true, true);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism) {
        o70.f(parallelism);
        // A parallelism at or above y10.d reuses this dispatcher; smaller values go to the
        // superclass version after being passed to o70.f.
        return (parallelism >= y10.d) ? this : super.limitedParallelism(parallelism);
    }
}
