/*
 * Starts the app on this machine: the stand-in web app server on a free port, the app's origin
 * pointed at it, and MainActivity booted under Robolectric. Commands typed on stdin play the page,
 * the user and the device; after each one it prints what the app showed or sent.
 */
package online.sysalio.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.chromium.support_lib_boundary.WebViewProviderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.time.Duration;
import java.util.Map;

import devicekeys.AndroidKeyStore;
import unnamed.OriginParser;
import unnamed.PushMessage;
import webappserver.WebAppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the interactive session as a JUnit test so that RobolectricTestRunner builds the Android
 * sandbox first. The fields remember what was last printed, so show() reports only what changed
 * after each command.
 */
public final class Launcher {
    /**
     * The process exits with 0 only when the Session test passes. The trace of every failure is
     * printed before exiting.
     */
    public static void main(String[] args) {
        // Going through JUnitCore is what makes the Robolectric runner and the FingerSensor shadow
        // apply. Calling start() straight from main would run with no Android environment at all.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The whole run, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = FingerSensor.class)
    public static final class Session {
        /**
         * This is the only test. Any exception that escapes start() becomes a JUnit failure, which
         * main prints.
         */
        @Test
        public void run() throws Throwable {
            // A fresh Launcher is made inside the sandboxed test, so all of its state belongs to
            // this one run.
            new Launcher().start();
        }
    }

    private WebAppServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Built lazily in show() the first time the app starts LiveLocationService, then reused for
     * every later start.
     */
    private org.robolectric.android.controller.ServiceController<LiveLocationService> locationService;
    private MainActivity activity;
    /**
     * The last URL and the last JavaScript already printed. A value is printed again only when it
     * differs from these.
     */
    private String shownUrl, shownJs;
    /**
     * How many toasts, notifications and queued downloads have already been printed. Only entries
     * past these counts are reported.
     */
    private int shownToasts, shownNotifications, shownDownloads;
    /**
     * The last dialog printed. It is also the one the click command searches for buttons.
     */
    private AlertDialog shownDialog;
    private File keystore;
    /**
     * The bytes of the most recent release build. A finished download counts as that release only
     * when its bytes match these exactly.
     */
    private byte[] releaseApk;
    private PackageInfo releaseInfo;
    /**
     * The top-level fields of the page replies, as strings. A later reply overwrites an earlier
     * value under the same key.
     */
    private final Map<String, String> replyFields = new java.util.HashMap<>();
    /**
     * The identity of the permission request last printed, so the same request object is not
     * reported twice.
     */
    private Object shownRequest;
    private boolean shownFinish, shownOffline, shownFullScreen;
    /**
     * Set by show() when the activity asks for permissions. It is cleared once grant or deny
     * answers it.
     */
    private String[] requestedPermissions;
    private int requestedCode;

    /**
     * The order matters. The server must run, and its origin must be written to both the system
     * property and the preferences, before setup() builds MainActivity, so the activity is created
     * already seeing this server.
     */
    void start() throws Throwable {
        server = new WebAppServer();
        System.setProperty("sysalio.origin", server.origin);
        // Registers the AndroidKeyStore provider with the JCA for this JVM, so lookups by that
        // provider name resolve.
        Security.addProvider(new AndroidKeyStore());
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the origin is on disk before the activity is built.
        app.getSharedPreferences("native-network", 0).edit().putString("origin", server.origin).commit();
        ((org.robolectric.shadows.ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Enables the GPS provider so that location requests and the fix command's simulated
        // locations reach the app.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A throwaway signing key for this run: the installed build and the releases built here are
        // signed with it.
        keystore = new File(Files.createTempDirectory("sysalio").toFile(), "release.p12");
        // The keytool output goes to this console through inheritIO. Passing -dname keeps keytool
        // from asking questions on stdin.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "throwaway",
                "-alias", "release", "-keyalg", "RSA", "-dname", "CN=SysaLio throwaway").inheritIO().start();
        // waitFor blocks until keytool ends. A nonzero exit stops the whole run.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        // The PKCS12 store is loaded back only to read the certificate under the release alias.
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream stream = new java.io.FileInputStream(keystore)) {
            keys.load(stream, "throwaway".toCharArray());
        }
        // The installed package is given the same certificate that later release builds are signed
        // with. Their signatures therefore match when the app compares them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate("release").getEncoded())};
        System.out.println("server: " + server.origin);
        // setup() drives the activity through create, start and resume before any command is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Prints whatever the app did during startup, before the first command arrives.
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads commands until stdin ends or quit is typed. Blank lines and lines starting with #
        // are skipped.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                // Splits at the first space. For example, the line page {"a": 1} gives the name
                // page and the argument {"a": 1}. A line with no space gets an empty argument.
                command(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1].trim() : "");
            } catch (Exception e) {
                // A failing command only prints its error, and the loop goes on with the next
                // line.
                System.out.println("error: " + e);
            }
            // Runs the main looper for about 200 ms so posted tasks and background answers land
            // before show() reports.
            idle(200);
            show();
        }
        // Takes the activity through pause, stop and destroy before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Dispatches one command by name. An unknown name prints the list of commands.
     */
    private void command(String name, String arg) throws Exception {
        WebView webView = activity.webView;
        switch (name) {
            case "page": {
                // Posted as a frame of the page's origin would post it to SysaLioNative.
                String origin = OriginParser.normalize(webView.getUrl());
                // Takes the last entry in the registration list, the bridge registered most
                // recently.
                WebViewProviderFactory.Registration bridge = WebViewProviderFactory.registrations.get(WebViewProviderFactory.registrations.size() - 1);
                // $name stands for the field of that name in an earlier reply, as the page would
                // pass a ticket or token on.
                for (Map.Entry<String, String> field : replyFields.entrySet())
                    arg = arg.replace("$" + field.getKey(), field.getValue());
                try {
                    // A false result means the bridge refused this origin. Answers come back
                    // through reply().
                    if (!bridge.post(origin, arg, this::reply))
                        System.out.println("refused: " + origin + " may not post to " + bridge.name);
                } catch (Throwable e) {
                    // Wraps any Throwable so the catch in start() prints it as a command error.
                    throw new Exception(e);
                }
                break;
            }
            case "wait":
                idle(Long.parseLong(arg));
                break;
            case "js":
                // Answers the WebView's most recent evaluateJavascript call with the argument as
                // its result string.
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(arg);
                break;
            case "open":
                // The app's WebViewClient is asked first, as a real WebView would ask it. The URL
                // is loaded only when the client does not take over the navigation.
                if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(arg, true)))
                    webView.loadUrl(arg);
                break;
            case "fail":
                // Reports a main-frame load error for the current URL. The code -2 is
                // WebViewClient's host-lookup error, matching the description.
                shadowOf(webView).getWebViewClient().onReceivedError(webView, request(webView.getUrl(), true), new WebResourceError() {
                    public int getErrorCode() { return -2; }
                    public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
                break;
            case "retry":
                // Clicks the offline view's second child, the same child that show() prints as its
                // button.
                activity.offlineLayout.getChildAt(1).performClick();
                break;
            case "ask": {
                // The page asks for camera, microphone or location; the answer is printed.
                String origin = OriginParser.normalize(webView.getUrl()), what = arg;
                if (arg.equals("location")) {
                    // The callback prints the app's answer instead of passing it to a page.
                    shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                            (from, allow, retain) -> System.out.println("page location: " + (allow ? "granted" : "denied")));
                    break;
                }
                // Location has already been handled above. Camera maps to video capture, and every
                // other word, microphone included, maps to audio capture.
                String resource = arg.equals("camera") ? android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE : android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
                // The request carries the page's origin and one resource. grant and deny only
                // print which way the app answered.
                shadowOf(webView).getWebChromeClient().onPermissionRequest(new android.webkit.PermissionRequest() {
                    public Uri getOrigin() { return Uri.parse(origin); }
                    public String[] getResources() { return new String[]{resource}; }
                    public void grant(String[] resources) { System.out.println("page " + what + ": granted"); }
                    public void deny() { System.out.println("page " + what + ": denied"); }
                });
                break;
            }
            case "fullscreen":
                // A video on the page goes full screen.
                shadowOf(webView).getWebChromeClient().onShowCustomView(new android.view.View(activity), () -> System.out.println("full screen closed"));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "recreate":
                // The system destroys and rebuilds the activity, as while the camera is in front.
                activity = controller.recreate().get();
                break;
            case "intent":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)));
                break;
            case "grant":
            case "deny":
                // There must be a pending request first, so grant or deny cannot answer twice.
                if (requestedPermissions == null) throw new IllegalStateException("no permission was asked for");
                // The new array is all zeros, which is PERMISSION_GRANTED. Deny fills it with -1,
                // PERMISSION_DENIED. For two permissions, grant gives [0, 0] and deny gives [-1,
                // -1].
                int[] results = new int[requestedPermissions.length];
                // Granting also records the permissions on the application, so later permission
                // checks pass.
                if (name.equals("grant")) shadowOf(app).grantPermissions(requestedPermissions);
                else java.util.Arrays.fill(results, -1);
                String[] asked = requestedPermissions;
                // Cleared before dispatching, so a second grant fails until show() sees a new
                // request.
                requestedPermissions = null;
                // Answered as the permission screen answers, so the activity may ask again later.
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // Calls Activity's hidden dispatch method by reflection, passing the original
                // request code and the permission names and results packed into an intent.
                ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                        ReflectionHelpers.ClassParameter.from(int.class, requestedCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
                break;
            case "input": {
                // The page's file input: input <accept types> [capture] [multiple].
                String options = arg, accept = arg.split(" ")[0];
                // The callback prints the URIs the app hands back, or nothing when it passes null.
                shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, files -> System.out.println("file input got: "
                        + (files == null ? "nothing" : java.util.Arrays.toString((Object[]) files))), new WebChromeClient.FileChooserParams() {
                    public int getMode() { return options.contains("multiple") ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
                    public String[] getAcceptTypes() { return accept.split(","); }
                    public boolean isCaptureEnabled() { return options.contains("capture"); }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
                break;
            }
            case "allow":
                // The user allows installs from this app on the settings screen and comes back.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                // Returns to the activity with request code 15, result code 0 and no data. The
                // newly allowed installs are the only change the activity can observe.
                activity.onActivityResult(15, 0, null);
                break;
            case "choose":
                // The picker's answer: one file, several, or none (cancelled).
                if (arg.isEmpty()) {
                    // Result code 0 is RESULT_CANCELED, and there is no data, as when the picker
                    // is dismissed.
                    activity.onActivityResult(10, 0, null);
                    break;
                }
                // Splits on runs of spaces. With more than one file, the first file becomes the
                // data and the clip data holds every file in order. For example, a.jpg b.jpg gives
                // the data a.jpg and the clip [a.jpg, b.jpg].
                String[] files = arg.split(" +");
                Intent picked = new Intent().setData(Uri.fromFile(new File(files[0])));
                if (files.length > 1) {
                    picked.setClipData(android.content.ClipData.newRawUri("files", Uri.fromFile(new File(files[0]))));
                    for (int i = 1; i < files.length; i++)
                        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(new File(files[i]))));
                }
                // Result code -1 is RESULT_OK.
                activity.onActivityResult(10, -1, picked);
                break;
            case "photo":
                // The camera writes the picture file given here to the output the app named.
                Files.copy(new File(arg).toPath(), activity.fileChooser.captureFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                activity.onActivityResult(10, -1, null);
                break;
            case "finger":
                // Only the word fail rejects the finger. Anything else, an empty argument
                // included, is accepted.
                if (!FingerSensor.touch(!arg.equals("fail"))) System.out.println("no prompt is showing");
                break;
            case "fix": {
                // Expects the latitude then the longitude. The accuracy is 10 m, and both
                // timestamps are current, so the fix does not look stale.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(arg.split(" ")[0]));
                location.setLongitude(Double.parseDouble(arg.split(" ")[1]));
                location.setAccuracy(10);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                // Delivers the location to the listeners registered with the LocationManager.
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                break;
            }
            case "push": {
                Bundle bundle = new Bundle();
                // Every top-level key of the JSON object is copied into the bundle as a string
                // value.
                JSONObject data = new JSONObject(arg);
                for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, data.getString(key));
                }
                // A new NativePushService is set up for each push and then given the message.
                Robolectric.setupService(NativePushService.class).onMessageReceived(new PushMessage(bundle));
                break;
            }
            case "tap": {
                // Takes the newest notification in the list. With no notifications the index is
                // out of range, and the error is printed.
                Notification[] all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
                all[all.length - 1].contentIntent.send();
                break;
            }
            case "click":
                // Looks at the positive, negative and neutral buttons of the last shown dialog, in
                // that order. The first button whose text matches exactly is clicked.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = shownDialog == null ? null : shownDialog.getButton(which);
                    if (button != null && arg.contentEquals(button.getText())) {
                        button.performClick();
                        return;
                    }
                }
                throw new IllegalStateException("no button " + arg);
            case "download": {
                // The device finishes the last queued download: the file comes from the server.
                ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
                // The app keeps its download id in the native-update preferences under download.
                // The default is -1 when the app has none.
                long id = app.getSharedPreferences("native-update", 0).getLong("download", -1);
                ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(id));
                if (arg.equals("fail")) {
                    // A failed download only changes the status. No file is written.
                    request.setStatus(DownloadManager.STATUS_FAILED);
                    break;
                }
                // Fetches the requested URI from the server into the destination path. The sizes
                // and a successful status are set only after the copy finishes.
                try (InputStream stream = new URL(request.getUri().toString()).openStream()) {
                    File file = new File(request.getDestination().getPath());
                    Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    request.setBytesSoFar(file.length());
                    request.setTotalSize(file.length());
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    // Robolectric reads no APK: the package manager learns what the file holds
                    // when it is a release built here.
                    if (java.util.Arrays.equals(Files.readAllBytes(file.toPath()), releaseApk))
                        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), releaseInfo);
                }
                break;
            }
            case "save": {
                // The page starts a download: save <url> [<mime>].
                String url = arg.split(" ")[0], mime = arg.contains(" ") ? arg.split(" ")[1] : null;
                shadowOf(webView).getDownloadListener().onDownloadStart(url, webView.getSettings().getUserAgentString(),
                        "attachment; filename=\"" + Uri.parse(url).getLastPathSegment() + "\"", mime, 0);
                break;
            }
            case "popup": {
                // A target=_blank link tapped: the app's new window gets its first navigation.
                String url = arg;
                // Runs when the app sends back the message after putting its new WebView into the
                // transport. That popup then navigates the way open does.
                android.os.Handler opened = new android.os.Handler(Looper.getMainLooper(), message -> {
                    WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
                    if (!shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true))) popup.loadUrl(url);
                    return true;
                });
                // The window is not a dialog and comes from a user gesture. A false return means
                // the app declined to open a window.
                if (!shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, opened.obtainMessage(0, webView.new WebViewTransport())))
                    System.out.println("no window opened");
                break;
            }
            case "insets": {
                // The system's status and navigation bars, and the keyboard when its height is given.
                String[] sizes = arg.split(" ");
                android.view.WindowInsets.Builder insets = new android.view.WindowInsets.Builder()
                        .setInsets(android.view.WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, Integer.parseInt(sizes[0]), 0, 0))
                        .setInsets(android.view.WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, Integer.parseInt(sizes[1])));
                if (sizes.length > 2)
                    insets.setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, Integer.parseInt(sizes[2])));
                // The insets go to the root layout, and its padding is printed so the result of
                // the app's handling shows.
                activity.rootLayout.dispatchApplyWindowInsets(insets.build());
                android.view.View root = activity.rootLayout;
                System.out.println("padding: " + root.getPaddingLeft() + "," + root.getPaddingTop() + "," + root.getPaddingRight() + "," + root.getPaddingBottom());
                break;
            }
            case "server":
                // server push <code>: the server refuses token refreshes with that code (0: accepts).
                server.pushRefusal = Integer.parseInt(arg.split(" ")[1]);
                break;
            case "release": {
                // A newer build of this app on the server: aapt packs the manifest with the given
                // version name and code.
                String version = arg.split(" ")[0], code = arg.split(" ")[1];
                File apk = File.createTempFile("release", ".apk");
                Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                        "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-name", version, "--version-code", code,
                        "-F", apk.getPath()).inheritIO().start();
                if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
                // Signed with this run's throwaway key; the package manager reads the certificate back.
                Process jarsigner = new ProcessBuilder("jarsigner", "-keystore", keystore.getPath(), "-storepass", "throwaway",
                        apk.getPath(), "release").inheritIO().start();
                if (jarsigner.waitFor() != 0) throw new IllegalStateException("jarsigner failed");
                releaseApk = Files.readAllBytes(apk.toPath());
                releaseInfo = new PackageInfo();
                releaseInfo.packageName = app.getPackageName();
                releaseInfo.versionName = version;
                releaseInfo.setLongVersionCode(Long.parseLong(code));
                // The certificate is read back from the signed APK itself rather than from the
                // keystore.
                releaseInfo.signatures = new Signature[]{certificate(apk)};
                // Publishes the version and the APK bytes on the server, which the download
                // command later fetches.
                server.release(version, Long.parseLong(code), releaseApk);
                break;
            }
            default:
                System.out.println("commands: page <json>, wait <ms>, js <result>, open <url>, fail, retry, ask <camera|microphone|location>, fullscreen, back, intent <uri>, grant, deny, server push <code>, "
                        + "allow, recreate, input <accept> [capture] [multiple], choose [<file>...], photo <file>, finger [ok|fail], fix <lat> <lon>, push <json>, tap, click <button>, download [done|fail], release <version> <code>, save <url> [<mime>], popup <url>, insets <top> <bottom> [<keyboard>], quit");
        }
    }

    /**
     * Every reply is printed. Only replies that parse as a JSON object add fields for $
     * substitution, and any other reply is left at the printed line.
     */
    private void reply(String reply) {
        System.out.println("reply: " + reply);
        try {
            JSONObject fields = new JSONObject(reply);
            for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                replyFields.put(key, fields.get(key).toString());
            }
        } catch (Exception ignored) {
        }
    }

    /** The signing certificate of a signed APK, read as the package manager reads it. */
    private static Signature certificate(File apk) throws Exception {
        // Opens the jar with verification on. JarEntry gives its code signers only after the entry
        // has been read to the end, which is why the manifest entry is read fully before asking.
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(apk, true)) {
            java.util.jar.JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            // Uses the first certificate of the first signer's chain.
            return new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
        }
    }

    /** A page request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request built here is a GET made with a user gesture, with no redirect and no
        // headers. Only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Runs the main thread for ms of real and clock time, so background work can answer. */
    private void idle(long ms) throws InterruptedException {
        // The do-while always makes at least one pass, so idle(0) only drains the tasks already
        // due, without sleeping. Each pass with ms above zero sleeps 50 ms of real time and
        // advances the looper clock by 50 ms, so idle(200) makes about four passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (ms > 0) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Prints what changed since the last command. */
    private void show() throws Exception {
        // Printed once, when the activity first starts finishing.
        if (activity.isFinishing() && !shownFinish) System.out.println("activity finishing");
        shownFinish = activity.isFinishing();
        // Prints when the offline view appears or goes away. Child 0 gives the message text and
        // child 1 the button label.
        if ((activity.offlineLayout != null) != shownOffline)
            System.out.println((shownOffline = activity.offlineLayout != null)
                    ? "offline view: " + ((android.widget.TextView) activity.offlineLayout.getChildAt(0)).getText() + " [" + ((Button) activity.offlineLayout.getChildAt(1)).getText() + "]"
                    : "offline view closed");
        if ((activity.customView != null) != shownFullScreen)
            System.out.println((shownFullScreen = activity.customView != null) ? "full screen shown" : "full screen hidden");
        ShadowWebView web = shadowOf(activity.webView);
        // A URL is printed only when it differs from the last one printed, so loading the same URL
        // twice prints once.
        if (web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(shownUrl))
            System.out.println("loaded: " + (shownUrl = web.getLastLoadedUrl()));
        if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(shownJs))
            System.out.println("js: " + (shownJs = web.getLastEvaluatedJavascript()));
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each new dialog instance is printed once, and only while it is showing. Buttons with
        // empty text are left out.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            StringBuilder buttons = new StringBuilder();
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
                if (dialog.getButton(which) != null && dialog.getButton(which).getText().length() > 0)
                    buttons.append(" [").append(dialog.getButton(which).getText()).append("]");
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " — " + shadowOf(dialog).getMessage() + buttons);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Permission requests are skipped here and reported below from the activity's recorded
            // request.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) continue;
            // A wrapped intent, as a chooser carries one, also has its extras printed.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("intent: " + intent + (intent.getData() == null ? "" : " " + intent.getDataString()) + (intent.getExtras() == null ? "" : " " + intent.getExtras())
                    + (inner == null || inner.getExtras() == null ? "" : " " + inner.getExtras()));
            // A notification tap comes back to this activity.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName()))
                controller.newIntent(intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service: " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
            // The system starts the service the app asked for.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LiveLocationService.class.getName()))
                (locationService == null ? locationService = Robolectric.buildService(LiveLocationService.class, intent).create()
                        : locationService.withIntent(intent)).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; )
            System.out.println("stopped service: " + intent);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity, so only a new request object is printed and recorded for grant or
        // deny.
        if (asked != null && asked != shownRequest) {
            shownRequest = asked;
            requestedPermissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            requestedCode = shadowOf(activity).getLastRequestedPermission().requestCode;
            System.out.println("permissions asked: " + String.join(", ", requestedPermissions) + " (code " + requestedCode + ")");
        }
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // shownDownloads keeps its value between calls, so each queued download is printed exactly
        // once.
        for (; shownDownloads < downloads.getRequestCount(); shownDownloads++) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(downloads.getRequest(shownDownloads));
            System.out.println("queued: " + request.getUri() + " -> " + request.getDestination().getPath());
        }
        java.util.List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (; shownNotifications < notifications.size(); shownNotifications++) {
            Bundle extras = notifications.get(shownNotifications).extras;
            System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
