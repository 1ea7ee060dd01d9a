/*
 * Singleton dispatcher whose toString is Dispatchers.IO. It hands each block to kb.e.d.g, and r
 * and s differ only in the third flag.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class IoDispatcher extends t8 {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public void r(CoroutineContext context, Runnable block) {
        kb.e.d.g(block, true, false);
    }

    @Override
    public void s(CoroutineContext context, Runnable block) {
        kb.e.d.g(block, true, true);
    }

    @Override
    public String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public t8 u(int parallelism) {
        o70.f(parallelism);
        // A parallelism at or above y10.d reuses this dispatcher; smaller values go to the
        // superclass version after being passed to o70.f.
        return (parallelism >= y10.d) ? this : super.u(parallelism);
    }
}
