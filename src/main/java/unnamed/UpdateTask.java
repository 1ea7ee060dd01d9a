/*
 * Runs one update action named by a string against ApkUpdater and builds a JSON reply tagged with
 * the client's request id and ok set to true. The reply, with an optional verified APK file, goes
 * to a UiResultRunnable posted to the activity's UI thread. Any failure posts a UiErrorRunnable
 * with the same generation, callback and id instead. Unrecognized action names fall back to
 * reporting the download state.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final ApkUpdater controller;
    public final String action;
    public final String origin;
    public final String requestId;
    public final int generation;
    public final JsReplyCallback callback;
    public final boolean fromUser;
    public final JSONObject info;
    public final AlertDialog dialog;

    public UpdateTask(ApkUpdater controller, String action, String origin, String requestId, int generation, JsReplyCallback callback) {
        this.controller = controller;
        this.action = action;
        this.origin = origin;
        this.requestId = requestId;
        this.generation = generation;
        this.callback = callback;
        this.fromUser = false;
        this.info = null;
        this.dialog = null;
    }

    /** Installs the downloaded release from the ready dialog. */
    public UpdateTask(ApkUpdater controller, boolean fromUser, JSONObject info, AlertDialog dialog) {
        this.controller = controller;
        this.action = "update.install";
        this.origin = null;
        this.requestId = null;
        this.generation = controller.generation;
        this.callback = null;
        this.fromUser = fromUser;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Activity activity = this.controller.activity;
        String action = this.action;
        String origin = this.origin;
        String clientRequestId = this.requestId;
        if (this.dialog != null) {
            ApkUpdater updater = this.controller;
            try {
                File file = updater.verifyApk(this.info);
                activity.runOnUiThread(() -> {
                    this.dialog.dismiss();
                    updater.readyDialog = null;
                    updater.installing = false;
                    updater.installApk(file);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    updater.installing = false;
                    if (this.fromUser) {
                        Toast.makeText(activity, "Не удалось проверить обновление.", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        try {
            // appFile stays null except for update.install, where it carries the verified APK on
            // to the result runnable.
            File appFile = null;
            JSONObject response;
            if (action.equals("update.info")) {
                response = this.controller.getInstalledInfo();
            } else if (action.equals("update.start")) {
                // The origin is passed to fetchRemoteInfo, and its result is handed to
                // requestUpdate.
                response = this.controller.requestUpdate(ApkUpdater.fetchRemoteInfo(origin));
            } else if (action.equals("update.install")) {
                appFile = this.controller.verifyApk(this.controller.getPendingRelease());
                // This reply is built only if verifyApk above returned normally; otherwise the
                // error path runs and nothing is installed.
                response = this.controller.getInstalledInfo().put("state", "installing");
            } else {
                response = this.controller.getDownloadState();
            }
            // JSONObject.put returns the same object, so id and ok are added to the response in
            // place.
            activity.runOnUiThread(new UiResultRunnable(this.controller, this.generation, this.callback,
                    response.put("id", clientRequestId).put("ok", true), appFile));
        } catch (Exception error) {
            activity.runOnUiThread(new UiErrorRunnable(this.controller, this.generation, this.callback, clientRequestId));
        }
    }
}
