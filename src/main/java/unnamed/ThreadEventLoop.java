/*
 * Keeps one vd per thread in a ThreadLocal. The first getEventLoop call on a thread creates an m3
 * bound to that thread, and later calls on it return the same instance.
 */
package unnamed;

public abstract class ThreadEventLoop {

    public static final ThreadLocal<vd> threadLocal = new ThreadLocal<>();

    public static vd getEventLoop() {
        vd eventLoopImpl = threadLocal.get();
        if (eventLoopImpl == null) {
            eventLoopImpl = new m3(Thread.currentThread());
            threadLocal.set(eventLoopImpl);
        }
        return eventLoopImpl;
    }
}
