/*
 * Keeps one EventLoop per thread in a ThreadLocal. The first getEventLoop call on a thread creates a
 * BlockingEventLoop bound to that thread, and later calls on it return the same instance.
 */
package unnamed;

public abstract class ThreadEventLoop {

    public static final ThreadLocal<EventLoop> threadLocal = new ThreadLocal<>();

    public static EventLoop getEventLoop() {
        EventLoop eventLoopImpl = threadLocal.get();
        if (eventLoopImpl == null) {
            eventLoopImpl = new BlockingEventLoop(Thread.currentThread());
            threadLocal.set(eventLoopImpl);
        }
        return eventLoopImpl;
    }
}
