/*
 * Boundary handler of a web message listener: the provider calls it with the message text, the
 * source origin and the reply proxy, and it hands them to the wrapped listener.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.function.Consumer;

public final class ListenerAdapter implements InvocationHandler {
    public final AppConfig config;

    public ListenerAdapter(AppConfig config) {
        this.config = config;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) {
        config.listener.onMessage((String) args[0], (String) args[1], new JsReplyCallback((Consumer<String>) args[2]));
        return null;
    }
}
