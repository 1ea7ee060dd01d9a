/*
 * Delivers an update reply on the UI thread when the updater was not reset since the request. A
 * verified file is handed to the installer; a download in progress starts the poll.
 */
package unnamed;

import java.io.File;

import org.json.JSONObject;

public final class UiResultRunnable implements Runnable {
    public final ApkUpdater controller;
    public final int generation;
    public final JsReplyCallback callback;
    public final JSONObject response;
    public final File file;

    public UiResultRunnable(ApkUpdater controller, int generation, JsReplyCallback callback, JSONObject response, File file) {
        this.controller = controller;
        this.generation = generation;
        this.callback = callback;
        this.response = response;
        this.file = file;
    }

    @Override
    public void run() {
        if (generation != controller.generation) {
            return;
        }
        if (file != null) {
            controller.installApk(file);
        }
        if ("downloading".equals(response.optString("state"))) {
            controller.handler.removeCallbacks(controller.pollTask);
            controller.handler.post(controller.pollTask);
        }
        if (FeatureFlags.isEnabled("WEB_MESSAGE_LISTENER")) {
            callback.post(response.toString());
        }
    }
}
