/*
 * A background step picked by kind. Kind 11 is the resume-time update check: it fetches the
 * origin's manifest and, for a release newer than the installed build that is not already
 * downloaded, holds it as pendingRelease and shows the prompt on the UI thread.
 */
package unnamed;

import org.json.JSONObject;

public final class PermissionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String origin;

    public PermissionRunnable(int kind, Object target, String origin) {
        this.kind = kind;
        this.target = target;
        this.origin = origin;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11: {
                ApkUpdater updater = (ApkUpdater) target;
                try {
                    JSONObject release = ApkUpdater.fetchRemoteInfo(origin);
                    if (release.getLong("version_code") <= updater.getInstalledInfo().getLong("version_code")
                            || ApkUpdater.isSameRelease(release, updater.getPendingRelease())) {
                        return;
                    }
                    updater.activity.runOnUiThread(() -> {
                        updater.pendingRelease = release;
                        updater.showUpdateDialog();
                    });
                } catch (Exception ignored) {}
                break;
            }
        }
    }
}
