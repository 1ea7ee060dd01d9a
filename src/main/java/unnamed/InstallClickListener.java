/*
 * The prompt's install button: queues the release's download on the updater executor, shows the
 * progress dialog and starts polling the download.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONObject;

public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final ApkUpdater updater;
    public final JSONObject release;

    public InstallClickListener(ApkUpdater updater, JSONObject release) {
        this.updater = updater;
        this.release = release;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ApkUpdater updater = this.updater;
        updater.progressDialog = new AlertDialog.Builder(updater.activity)
                .setMessage("Загрузка обновления " + release.optString("version") + "…").show();
        ApkUpdater.executor.execute(() -> {
            try {
                updater.requestUpdate(release);
            } catch (Exception ignored) {}
            updater.handler.post(updater.pollTask);
        });
    }
}
