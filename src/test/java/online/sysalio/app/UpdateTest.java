/*
 * Robolectric tests of the app's in-app update, run against the local test server. Each flow
 * publishes a release with releaseOnServer, starts the app, then plays the download manager's part
 * through finishDownload. finishDownload finds the queued request by the id the app keeps under
 * "download" in the "native-update" preferences. The first test walks the dialogs through to the
 * install intent, the second drives the same steps through bridge messages, and the third feeds
 * ApkUpdater.validateInfo hand-built manifests.
 */
package online.sysalio.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import unnamed.ApkUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {
    /**
     * Only the SHA-256 and length of these 14 bytes matter: the server's manifest is built from
     * them, while the package manager's view of the archive is set separately in finishDownload.
     */
    static final byte[] APK = "release 1.0.15".getBytes();
    /**
     * The same certificate is given to the installed package and to the downloaded archive, so the
     * two match in every test here.
     */
    final Signature signing = new Signature("5a1a");

    /** The device's side: this build's certificate, and what the package manager reads from the release. */
    void releaseOnServer(long code) throws Exception {
        server.release("1.0." + code, code, APK);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signing};
    }

    /** The download manager finishes the queued download with these bytes. */
    File finishDownload(byte[] bytes) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // The app stores its download id in these preferences, and -1 stands for none, so callers
        // must wait until an id is there.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(app.getSharedPreferences("native-update", 0).getLong("download", -1)));
        File file = new File(request.getDestination().getPath());
        Files.write(file.toPath(), bytes);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // The archive always claims version 1.0.15, code 15, whatever bytes were written, so a
        // mismatch can only come from the content hash.
        archive.versionName = "1.0.15";
        archive.setLongVersionCode(15);
        archive.signatures = new Signature[]{signing};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        return file;
    }

    AlertDialog dialog(String title) throws InterruptedException {
        // Polls up to 100 times, calling settle(50) after each miss, and returns the latest dialog
        // only once it shows the wanted title; getTitle gives a CharSequence, hence contentEquals.
        for (int i = 0; i < 100; i++, settle(50)) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle())) return dialog;
        }
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        releaseOnServer(15);
        start();
        dialog("Доступно обновление").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // finishDownload needs the stored id, so this waits until accepting the dialog has queued
        // a download.
        for (int i = 0; i < 100 && app.getSharedPreferences("native-update", 0).getLong("download", -1) == -1; i++) settle(50);
        finishDownload(APK);
        dialog("Обновление загружено").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        // Granting the install permission, then feeding back the activity result with request code
        // 15, lets the flow go on to the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onActivityResult(15, 0, null);
        settle(300);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("online.sysalio.app.updates", install.getData().getAuthority());
    }

    @Test
    public void theBridgeReportsCurrentDownloadingAndFailedVerification() throws Throwable {
        releaseOnServer(14);
        start();
        List<JSONObject> current = post("{\"id\":\"s0\",\"action\":\"update.start\"}");
        // If code reports anything, "current" is compared with null and fails, so this also
        // asserts that no error came back.
        assertEquals("current", (code(current) == null ? null : current.get(0).getString("state")));
        releaseOnServer(15);
        assertEquals("UPDATE_FAILED", code(post("{\"id\":\"i0\",\"action\":\"update.install\"}")));
        List<JSONObject> started = post("{\"id\":\"s1\",\"action\":\"update.start\"}");
        code(started);
        assertEquals("downloading", started.get(0).getString("state"));
        assertEquals(APK.length, started.get(0).getLong("total"));
        // These bytes have the same 14-byte length as APK but a different hash, so the finished
        // download must fail verification.
        finishDownload("release 1.0.16".getBytes());
        assertEquals("UPDATE_FAILED", code(post("{\"id\":\"s2\",\"action\":\"update.status\"}")));
    }

    @Test
    public void manifestsOutsideTheRulesAreRefused() throws Exception {
        String sha = "a".repeat(64);
        ApkUpdater.validateInfo(info("2.10.3", sha, 5, "/static/SysaLio-2.10.3.apk"));
        // Each refused manifest differs from an accepted one in one field: a two-part version,
        // upper-case hex, a zero size, an APK path not matching the version, or an added ftp
        // origin.
        for (JSONObject bad : new JSONObject[]{info("2.10", sha, 5, "/static/SysaLio-2.10.apk"), info("1.0.15", "A".repeat(64), 5, "/static/SysaLio-1.0.15.apk"),
                info("1.0.15", sha, 0, "/static/SysaLio-1.0.15.apk"), info("1.0.15", sha, 5, "/static/other.apk"),
                info("1.0.15", sha, 5, "/static/SysaLio-1.0.15.apk").put("origin", "ftp://webapp.example")})
            assertThrows(IllegalArgumentException.class, () -> ApkUpdater.validateInfo(bad));
    }

    static JSONObject info(String version, String sha, long size, String apk) throws Exception {
        return new JSONObject().put("version", version).put("version_code", 15).put("sha256", sha).put("size", size).put("apk", apk);
    }
}
