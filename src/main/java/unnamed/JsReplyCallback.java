/*
 * Posts a reply JSON string back to the page through the web message reply proxy.
 */
package unnamed;

public final class JsReplyCallback {
    public final java.util.function.Consumer<String> replyProxy;

    public JsReplyCallback(java.util.function.Consumer<String> replyProxy) {
        this.replyProxy = replyProxy;
    }

    public final void post(String message) {
        replyProxy.accept(message);
    }
}
