/*
 * One capture request. capture.get answers with the newest ready photo that the page's account
 * and chat prepared on this origin (token, chat, topic, name and the JPEG as Base64), or
 * NOT_FOUND; capture.release deletes the record of the given token and its photo. The reply goes
 * back on the UI thread, unless the bridge was reset in between.
 */
package unnamed;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

public final class CaptureTask implements Runnable {
    public final CaptureController controller;
    public final String action;
    public final String account;
    public final String origin;
    public final JSONObject request;
    public final String id;
    /**
     * Controller generation when the request was queued. A reply is sent only if it still matches,
     * so requests from before a reset stay silent.
     */
    public final int generation;
    public final JsReplyCallback callback;

    public CaptureTask(CaptureController controller, String action, String account, String origin,
            JSONObject request, String id, int generation, JsReplyCallback callback) {
        this.controller = controller;
        this.action = action;
        this.account = account;
        this.origin = origin;
        this.request = request;
        this.id = id;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Stays INVALID_REQUEST when the action is neither capture.get nor capture.release.
        String code = "INVALID_REQUEST";
        JSONObject extra = null;
        try {
            AppConfig store = controller.config;
            ChatConfig found = null;
            // Holds the store's lock for the scan, the file read and the release together, so
            // other code that locks the same store sees no half-done change.
            synchronized (store) {
                // The loop does not stop at a match, so found ends up as the last matching record
                // in listRecords order.
                for (ChatConfig record : store.listRecords()) {
                    // A record must share the account and origin. Release then matches on token,
                    // and get on a ready record of the requested chat. A token or chat missing
                    // from the request is compared as the empty string that optString returns.
                    if (account.equals(record.account) && origin.equals(record.origin)
                            && (action.equals("capture.release") ? record.token.equals(request.optString("token"))
                                    : record.ready && record.chat != null && record.chat.equals(request.optString("chat")))) {
                        found = record;
                    }
                }
                if (action.equals("capture.get")) {
                    code = found == null ? "NOT_FOUND" : "OK";
                    if (found != null) {
                        // The photo is read whole into memory and Base64 encoded without line
                        // breaks; a missing or unreadable file throws, and the reply becomes
                        // UNAVAILABLE.
                        File photo = store.fileFor(found);
                        extra = new JSONObject().put("token", found.token).put("chat", found.chat)
                                .put("topic", found.topic).put("name", found.name).put("type", "image/jpeg")
                                .put("data", Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP));
                    }
                } else if (action.equals("capture.release")) {
                    code = found == null ? "NOT_FOUND" : "OK";
                    // Released while the lock is still held, so a get on the same store cannot
                    // return the record halfway through its removal.
                    if (found != null) store.release(found, true);
                }
            }
        } catch (Exception error) {
            // Any failure in the JSON, the file read or the store replaces the code.
            code = "UNAVAILABLE";
        }
        // Copies that do not change, made because the lambda cannot capture code and extra, which
        // are reassigned above.
        boolean ok = code.equals("OK");
        String replyCode = code;
        JSONObject replyExtra = extra;
        controller.activity.runOnUiThread(() -> {
            // Checked on the UI thread against the controller's volatile generation, so a reset
            // made while the task ran drops the reply.
            if (generation == controller.generation) {
                LocationController.sendReply(callback, id, ok, replyCode, replyExtra);
            }
        });
    }
}
