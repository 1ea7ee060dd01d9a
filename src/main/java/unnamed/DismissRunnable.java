/*
 * Kind 0 closes the ready dialog when nobody answered it. Kind 1 runs on the updater executor
 * after the install permission was granted: it verifies the stored release again and installs it.
 */
package unnamed;

import java.io.File;

public final class DismissRunnable implements Runnable {
    public final ApkUpdater updater;
    public final int kind;

    public DismissRunnable(ApkUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }

    @Override
    public void run() {
        ApkUpdater updater = this.updater;
        if (kind == 0) {
            if (updater.readyDialog != null && !updater.installing) {
                updater.readyDialog.dismiss();
                updater.readyDialog = null;
            }
            return;
        }
        try {
            File file = updater.verifyApk(updater.getPendingRelease());
            updater.activity.runOnUiThread(() -> updater.installApk(file));
        } catch (Exception ignored) {}
    }
}
