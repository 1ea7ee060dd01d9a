/*
 * Web message listener; kind 1 hands each message to the native bridge on the main thread.
 */
package unnamed;

import org.json.JSONObject;

public final class MessageListener {
    public final int kind;
    public final WebNativeBridge bridge;

    public MessageListener(int kind, WebNativeBridge bridge) {
        this.kind = kind;
        this.bridge = bridge;
    }

    public final void onMessage(String message, String sourceOrigin, JsReplyCallback reply) {
        if (kind != 1) return;
        try {
            bridge.handleRequest(new JSONObject(message), reply);
        } catch (Exception error) {
            DebugLog.log("Bad native request: " + error);
        }
    }
}
