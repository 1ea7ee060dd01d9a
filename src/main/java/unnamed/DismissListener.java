/*
 * Forgets the update prompt once it is closed.
 */
package unnamed;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final ApkUpdater updater;

    public DismissListener(ApkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        updater.promptDialog = null;
    }
}
