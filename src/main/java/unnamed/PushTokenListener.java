/*
 * Answers a push.token request with the token and a ticket the page commits, unless the bridge
 * was reset or the request cancelled meanwhile.
 */
package unnamed;

import android.util.Base64;

import java.security.SecureRandom;

import org.json.JSONObject;

public final class PushTokenListener implements CompletionSource.TaskListener {
    public final WebNativeBridge bridge;
    public final int generation;
    public final String id;
    public final JsReplyCallback callback;

    public PushTokenListener(WebNativeBridge bridge, int generation, String id, JsReplyCallback callback) {
        this.bridge = bridge;
        this.generation = generation;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public void onComplete(CompletionSource.Task task) {
        // The generation captured at request time must still match, and the request must still be
        // the pending one; otherwise the bridge was reset or the request was cancelled or
        // replaced, and the result is dropped.
        if (bridge.generation != generation || !id.equals(bridge.pendingPushId)) return;
        // Pending state is cleared before replying, so a second completion for the same id finds
        // no match and does nothing.
        bridge.pendingPushId = null;
        bridge.pendingPushCallback = null;
        // A failed task or a null token both answer UNAVAILABLE and set no ticket.
        if (task.error != null || task.result == null) {
            WebNativeBridge.sendReply(callback, id, false, "UNAVAILABLE");
            return;
        }
        // The 24 random bytes encode to 32 URL-safe Base64 characters (24 / 3 × 4) with no
        // padding; the ticket stays on the bridge for the page's later commit.
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        bridge.pendingTicket = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try {
            // If building the JSON throws, nothing is posted, although the ticket is already
            // stored.
            callback.post(new JSONObject().put("id", id).put("ok", true).put("code", "OK")
                    .put("token", task.result).put("ticket", bridge.pendingTicket).toString());
        } catch (Exception ignored) {
        }
    }
}
