/*
 * Checks for, downloads, verifies and installs newer builds of the app from an allowed web origin.
 * fetchRemoteInfo reads and validates a small JSON manifest. requestUpdate compares the manifest
 * with the installed build, queues the file with the system download manager, and stores the
 * release and download id in preferences under "release" and "download". getDownloadState reads
 * these back and reports idle, current, downloading, failed or ready; ready appears only after
 * verifyApk passes. Dialogs open only while canShowPrompt allows, and background work shares one
 * single-thread executor.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import online.sysalio.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkUpdater {
    /**
     * One worker thread is shared by all instances, so update tasks run one after another in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    public volatile int downloadStatus;
    public final DownloadManager downloadManager;
    public final SharedPreferences prefs;
    public final WebView webView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DismissRunnable dismissRunnable = new DismissRunnable(this, 0);
    public AlertDialog promptDialog;
    /**
     * Holds the release waiting to be offered in the prompt; it is cleared when the dialog opens.
     */
    public JSONObject pendingRelease;
    public volatile boolean stopped;
    public volatile boolean paused;
    public boolean awaitingInstallPermission;
    public AlertDialog readyDialog;
    public JSONObject pendingInfo;
    public boolean installing;
    /**
     * Incremented by the bridge's resetAll, which also sets cancelled; replies of older update
     * requests are dropped.
     */
    public volatile int generation;
    public volatile boolean cancelled;
    public AlertDialog progressDialog;
    /** A downloaded and verified release waiting for the ready dialog. */
    public JSONObject pendingInstall;
    public final Runnable pollTask = this::poll;
    public final Runnable checkRunnable = this::checkDownload;

    public ApkUpdater(MainActivity mainActivity, WebView webView) {
        this.activity = mainActivity;
        this.webView = webView;
        this.prefs = mainActivity.getSharedPreferences("native-update", MainActivity.MODE_PRIVATE);
        this.downloadManager = mainActivity.getSystemService(DownloadManager.class);
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // From API 28 the long version code is used, which also carries the major part; older
        // systems only have the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 keeps each byte unsigned, so byte -1 becomes "ff" rather than a
            // sign-extended value; the root locale keeps the output locale-independent.
            sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return sb.toString();
    }

    public static JSONObject fetchRemoteInfo(String origin) throws IOException, JSONException {
        // Only origins in the allow list are contacted; any other origin fails before a connection
        // is opened.
        if (!OriginParser.allowedOrigins.contains(origin)) {
            throw new IllegalArgumentException();
        }
        // The timestamp query and the no-cache header keep intermediate caches from returning an
        // older manifest.
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(origin + "/static/android-update.json?t=" + System.currentTimeMillis()).openConnection();
        // A redirect response is not followed; it is not a 200 and fails below. Connect and read
        // each wait at most 10 seconds.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(10000);
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache, no-store");
        try {
            if (httpURLConnection.getResponseCode() != 200) {
                throw new IllegalStateException();
            }
            try (InputStream inputStream = httpURLConnection.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // The update manifest is small; refuse anything larger
                    if (outputStream.size() + read > 16384) {
                        // The check runs before writing, so with 16000 bytes held, a further read
                        // of 500 fails here.
                        throw new IllegalStateException();
                    }
                    outputStream.write(buffer, 0, read);
                }
                // The origin is added before validation so that validateInfo normalizes it and
                // stores the normalized form back.
                JSONObject info = new JSONObject(outputStream.toString(StandardCharsets.UTF_8.name())).put("origin", origin);
                validateInfo(info);
                return info;
            }
        } finally {
            httpURLConnection.disconnect();
        }
    }

    public static boolean isSameRelease(JSONObject release, JSONObject other) throws JSONException {
        // Two releases match only when both version code and hash agree; a null second release
        // never matches.
        return other != null && release.getLong("version_code") == other.getLong("version_code") && release.getString("sha256").equals(other.getString("sha256"));
    }

    public static HashSet signatureHashes(Signature[] signatures) throws NoSuchAlgorithmException {
        // Missing signatures are an error rather than an empty set, so two packages without
        // signatures cannot compare equal.
        if (signatures == null || signatures.length == 0) {
            throw new IllegalStateException();
        }
        HashSet hashSet = new HashSet();
        for (Signature signature : signatures) {
            // Each signature gets a fresh digest; the set ignores order and duplicates when
            // compared.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            hashSet.add(toHex(messageDigest.digest(signature.toByteArray())));
        }
        return hashSet;
    }

    public static void validateInfo(JSONObject info) throws JSONException {
        String version = info.getString("version");
        String sha256 = info.getString("sha256");
        long size = info.getLong("size");
        long versionCode = info.getLong("version_code");
        String apk = info.getString("apk");
        // The version must be three dot-separated groups of one to three digits, so "2.10.3"
        // passes and "2.10" fails. The hash must be 64 lowercase hex digits, the size 1 byte to
        // 128 MiB, and the version code a positive int. The apk path must equal the fixed static
        // name built from the version.
        if (version == null || sha256 == null || !version.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") || !sha256.matches("[a-f0-9]{64}") || size <= 0 || size > 134217728 || versionCode <= 0 || versionCode > Integer.MAX_VALUE || !("/static/SysaLio-" + version + ".apk").equals(apk)) {
            throw new IllegalArgumentException();
        }
        // A missing origin gets a fixed default; a null result from normalization rejects the
        // manifest, and otherwise the normalized origin replaces the stored one.
        String origin = OriginParser.normalize(info.optString("origin", "https://webapp.example"));
        if (origin == null) {
            throw new IllegalArgumentException();
        }
        info.put("origin", origin);
    }

    public final void clearDownloadState() throws JSONException {
        SharedPreferences sharedPreferences = this.prefs;
        // -1 marks that no download is stored; removing a download from the download manager also
        // removes its file.
        long downloadId = sharedPreferences.getLong("download", -1L);
        if (downloadId != -1) {
            this.downloadManager.remove(downloadId);
        }
        JSONObject pendingRelease = getPendingRelease();
        if (pendingRelease != null) {
            getApkFile(pendingRelease).delete();
        }
        // commit writes synchronously and clear drops every key in this file, so the next step
        // reads an empty state.
        sharedPreferences.edit().clear().commit();
    }

    public final JSONObject getInstalledInfo() throws PackageManager.NameNotFoundException, JSONException {
        MainActivity mainActivity = this.activity;
        PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
        return new JSONObject().put("version", packageInfo.versionName).put("version_code", getVersionCode(packageInfo));
    }

    public final void installApk(File file) {
        MainActivity mainActivity = this.activity;
        try {
            // Without permission to install packages, the settings screen for this package is
            // opened with request code 15, and the flag records that an install is waiting;
            // nothing is installed in this call.
            if (!mainActivity.getPackageManager().canRequestPackageInstalls()) {
                this.awaitingInstallPermission = true;
                mainActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())), 15);
                return;
            }
            // The file is shared through a content URI under the package name plus ".updates";
            // the read grant travels to the installer with the clip data.
            Uri uri = FileProviderUtil.getUriForFile(mainActivity, mainActivity.getPackageName() + ".updates", file);
            Intent installIntent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setClipData(ClipData.newRawUri("APK", uri));
            mainActivity.startActivity(installIntent);
        } catch (Exception ignored) {
            Toast.makeText(mainActivity, "Не удалось открыть установщик Android. Попробуйте ещё раз.", Toast.LENGTH_LONG).show();
        }
    }

    public final void showUpdateDialog() {
        boolean canShow = canShowPrompt();
        JSONObject release = this.pendingRelease;
        // Nothing is shown while dialogs are not allowed or no release is pending; the release
        // then stays pending.
        if (!canShow || release == null) {
            return;
        }
        // Cleared before showing, so a later call does not open a second dialog for the same
        // release.
        this.pendingRelease = null;
        AlertDialog alertDialog = new AlertDialog.Builder(this.activity).setTitle("Доступно обновление").setMessage("Обнаружена новая версия TG Online " + release.optString("version") + ".").setNegativeButton("Позже", null).setPositiveButton("Установить", new InstallClickListener(this, release)).show();
        this.promptDialog = alertDialog;
        alertDialog.setOnDismissListener(new DismissListener(this));
    }

    public final void downloadUpdate(boolean fromUser) {
        AlertDialog alertDialog = this.readyDialog;
        // Requires the ready dialog to exist, the activity to be able to show it, and no install
        // already under way.
        if (alertDialog == null || !canShowPrompt() || this.installing) {
            return;
        }
        JSONObject info = this.pendingInfo;
        // The scheduled dismissal is cancelled so the dialog stays open while the task runs.
        // installing is set before the task is queued, so repeated taps return early.
        this.handler.removeCallbacks(this.dismissRunnable);
        this.installing = true;
        executor.execute(new UpdateTask(this, fromUser, info, alertDialog));
    }

    public final JSONObject getPendingRelease() throws JSONException {
        String string = this.prefs.getString("release", "");
        // An empty stored value means no release is saved; a stored one is validated again before
        // use.
        if (string.isEmpty()) {
            return null;
        }
        JSONObject release = new JSONObject(string);
        validateInfo(release);
        return release;
    }

    public final JSONObject requestUpdate(JSONObject release) throws PackageManager.NameNotFoundException, JSONException {
        String origin = release.getString("origin");
        JSONObject installedInfo = getInstalledInfo();
        // A release no newer than the installed build is reported as current: code 41 against an
        // installed 41 stops here, while 42 goes on to the download.
        if (release.getLong("version_code") <= installedInfo.getLong("version_code")) {
            return installedInfo.put("state", "current");
        }
        try {
            // An existing download of the same release is reused if it is ready, or if it is still
            // downloading from the same origin. Any error during this check falls through to a
            // fresh download.
            JSONObject downloadState = getDownloadState();
            JSONObject currentRelease = downloadState.optJSONObject("release");
            if (isSameRelease(release, currentRelease)) {
                if (downloadState.optString("state").equals("ready")) {
                    return downloadState;
                }
                if (downloadState.optString("state").equals("downloading") && origin.equals(currentRelease.optString("origin", "https://webapp.example"))) {
                    return downloadState;
                }
            }
        } catch (Exception ignored) {
        }
        // Clears the old download, its file and the stored keys before a new download is queued.
        clearDownloadState();
        MainActivity mainActivity = this.activity;
        File externalFilesDir = mainActivity.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            throw new IllegalStateException();
        }
        File file = new File(externalFilesDir, "updates");
        // The updates directory must exist or be creatable, and a leftover file at the target path
        // must be deletable, because the download is written to that exact path.
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IllegalStateException();
        }
        File apkFile = getApkFile(release);
        if (apkFile.exists() && !apkFile.delete()) {
            throw new IllegalStateException();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.getString("origin") + release.getString("apk"))).setTitle("Обновление SysaLio " + release.getString("version")).setMimeType("application/vnd.android.package-archive").setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationUri(Uri.fromFile(apkFile));
        DownloadManager downloadManager = this.downloadManager;
        long downloadId = downloadManager.enqueue(request);
        // If the release and id cannot be committed, the download is removed so that no queued
        // file is left without a stored record.
        if (!this.prefs.edit().putString("release", release.toString()).putLong("download", downloadId).commit()) {
            downloadManager.remove(downloadId);
            throw new IllegalStateException();
        }
        return installedInfo.put("state", "downloading").put("release", release).put("bytes", 0).put("total", release.getLong("size"));
    }

    public final JSONObject getDownloadState() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        JSONObject installedInfo = getInstalledInfo();
        JSONObject pendingRelease = getPendingRelease();
        if (pendingRelease == null) {
            return installedInfo.put("state", "idle");
        }
        // A stored release no newer than the installed build is cleared from storage.
        if (pendingRelease.getLong("version_code") <= installedInfo.getLong("version_code")) {
            clearDownloadState();
            return installedInfo.put("state", "current");
        }
        installedInfo.put("release", pendingRelease);
        long downloadId = this.prefs.getLong("download", -1L);
        Cursor cursor = this.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    // Any status other than success or failure is reported as downloading, with
                    // the bytes received so far.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        if (status == DownloadManager.STATUS_FAILED) {
                            JSONObject failedState = installedInfo.put("state", "failed");
                            cursor.close();
                            return failedState;
                        }
                        JSONObject downloadingState = installedInfo.put("state", "downloading").put("bytes", cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"))).put("total", pendingRelease.getLong("size"));
                        cursor.close();
                        return downloadingState;
                    }
                    // A finished download is reported ready only if verification passes; a failed
                    // check throws out of this method after the cursor is closed.
                    verifyApk(pendingRelease);
                    JSONObject readyState = installedInfo.put("state", "ready");
                    cursor.close();
                    return readyState;
                }
            } catch (Throwable e) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                }
                throw e;
            }
        }
        // A null cursor, or no row for the stored id, is reported as failed.
        JSONObject failedState = installedInfo.put("state", "failed");
        if (cursor == null) {
            return failedState;
        }
        cursor.close();
        return failedState;
    }

    public final File getApkFile(JSONObject release) throws JSONException {
        File externalFilesDir = this.activity.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            throw new IllegalStateException();
        }
        File file = new File(externalFilesDir, "updates");
        // The name combines version code and hash, so different releases get different files; the
        // directory itself is not created here.
        String fileName = "SysaLio-" + release.getLong("version_code") + "-" + release.getString("sha256") + ".apk";
        return new File(file, fileName);
    }

    public final File verifyApk(JSONObject release) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException, JSONException {
        File apkFile = getApkFile(release);
        // The size check runs before hashing, so a partial or wrongly sized file fails without
        // being read.
        if (!apkFile.isFile() || apkFile.length() != release.getLong("size")) {
            throw new IllegalStateException();
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fileInputStream = new FileInputStream(apkFile)) {
            // The file is hashed in 32 KiB chunks rather than loaded whole.
            byte[] buffer = new byte[32768];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                messageDigest.update(buffer, 0, read);
            }
        }
        if (!toHex(messageDigest.digest()).equals(release.getString("sha256"))) {
            throw new IllegalStateException();
        }
        MainActivity mainActivity = this.activity;
        PackageInfo packageArchiveInfo = mainActivity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive must have this app's package name, a version code equal to the manifest's
        // and higher than the installed one, the same version name, and exactly the installed
        // app's set of signing certificate hashes.
        if (packageArchiveInfo != null && mainActivity.getPackageName().equals(packageArchiveInfo.packageName) && getVersionCode(packageArchiveInfo) == release.getLong("version_code") && getVersionCode(packageArchiveInfo) > getVersionCode(packageInfo) && release.getString("version").equals(packageArchiveInfo.versionName) && signatureHashes(packageArchiveInfo.signatures).equals(signatureHashes(packageInfo.signatures))) {
            return apkFile;
        }
        throw new IllegalStateException();
    }

    public final void scheduleCheck() {
        this.handler.removeCallbacks(this.checkRunnable);
        this.handler.postDelayed(this.checkRunnable, 1000L);
    }

    /** Looks at a stored download again once the activity is back. */
    public final void checkDownload() {
        if (this.prefs.getLong("download", -1L) != -1L) {
            poll();
        }
    }

    /** Reads the download state off the UI thread; polls again while it downloads. */
    public final void poll() {
        executor.execute(() -> {
            JSONObject state;
            try {
                state = getDownloadState();
            } catch (Exception error) {
                state = new JSONObject();
            }
            JSONObject result = state;
            this.activity.runOnUiThread(() -> {
                if ("downloading".equals(result.optString("state"))) {
                    this.handler.postDelayed(this.pollTask, 1000L);
                    return;
                }
                if (this.progressDialog != null) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
                if ("ready".equals(result.optString("state"))) {
                    this.pendingInstall = result.optJSONObject("release");
                    offerInstall(false);
                }
            });
        });
    }

    /** Shows the ready dialog for pendingInstall when prompts are allowed; else it stays pending. */
    public final void offerInstall(boolean fromUser) {
        if (!canShowPrompt() || this.pendingInstall == null) {
            return;
        }
        this.pendingInfo = this.pendingInstall;
        this.pendingInstall = null;
        this.readyDialog = new AlertDialog.Builder(this.activity).setTitle("Обновление загружено").setMessage("Версия " + this.pendingInfo.optString("version") + " готова к установке.").setNegativeButton("Позже", null).setPositiveButton("Установить", (dialog, which) -> downloadUpdate(fromUser)).show();
        this.handler.postDelayed(this.dismissRunnable, 600000L);
    }

    public final boolean canShowPrompt() {
        // Prompts are allowed only while the updater is neither stopped nor paused and the
        // activity is neither finishing nor destroyed.
        return !(this.stopped || this.paused || this.activity.isFinishing() || this.activity.isDestroyed());
    }
}
