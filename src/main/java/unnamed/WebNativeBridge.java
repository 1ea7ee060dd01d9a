/*
 * Routes JSON requests from the page to native features and answers each through the request's
 * callback. Capture and update requests go to their controllers' executors, and location requests
 * drive a foreground service. Share, push and biometric requests are handled in this class.
 * handleRequest validates the request id, then picks a branch by action prefix or name. Replies
 * built here are JSON objects with id, ok and code. Only one biometric request and one push-token
 * request can be outstanding at a time; each is held in the pending fields until a reply, a cancel
 * or resetAll clears it. The generation counter is captured into asynchronous callbacks when a
 * request starts, and resetAll increments it.
 */
package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import online.sysalio.app.LiveLocationService;
import online.sysalio.app.MainActivity;
import online.sysalio.app.PushTokenWorker;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebNativeBridge {
    public static final byte[] BIOMETRIC_KEY_SALT =
            "webchat-local-biometric-v1".getBytes(StandardCharsets.UTF_8);
    public final MainActivity activity;
    public final WebView webView;
    public final android.content.SharedPreferences prefs;
    /**
     * Id and callback of the one outstanding biometric request. While pendingId is set, new
     * register or unlock requests get BUSY, and cancelPendingRequests answers this callback with
     * CANCELLED before clearing both.
     */
    public String pendingId;
    public JsReplyCallback pendingCallback;
    /**
     * Fingerprint dialog shown on releases before Android P; cancelPendingRequests dismisses it
     * and clears the field.
     */
    public AlertDialog dialog;
    /**
     * Cancellation for the BiometricPrompt path from Android P on; the fingerprint path uses
     * cancelToken instead.
     */
    public CancellationSignal cancelSignal;
    /**
     * Within this class, its cancelled flag and signal are read and written only under the token's
     * own lock.
     */
    public CancelToken cancelToken;
    /**
     * Incremented by resetAll; its value at request time is passed to BiometricCryptoCallback and
     * PushTokenListener.
     */
    public int generation;

    public final LocationController locationController;

    public final ApkUpdater updateController;
    public final CaptureController captureController;
    /**
     * push.commit succeeds only when its ticket equals pendingTicket. A new push.token request, a
     * successful commit and cancelPendingPush each set it back to null, so a given ticket is
     * committed at most once.
     */
    public String pendingTicket, pendingPushId;
    public JsReplyCallback pendingPushCallback;
    /**
     * awaitingPermission is set just before push.token requests the notification permission with
     * code 13.
     */
    public boolean ready, awaitingPermission;
    /** Mirrors the activity lifecycle; set by MainActivity. */
    public boolean paused;
    public WebNativeBridge(MainActivity activity, WebView webView, AppConfig config) {
        this.activity = activity;
        this.webView = webView;
        // Biometric registrations are tracked in their own private preferences file, keyed by
        // keystore alias.
        prefs = activity.getSharedPreferences("native-biometric", MainActivity.MODE_PRIVATE);
        // The location controller is built without arguments; its activity and web view are
        // assigned directly before it is stored.
        LocationController location = new LocationController();
        location.activity = activity;
        location.webView = webView;
        this.locationController = location;
        this.updateController = new ApkUpdater(activity, webView);
        this.captureController = new CaptureController(activity, webView, config);
    }

    /**
     * Posts a JSON string with the keys id, ok and code to the callback; for example, id a1, ok
     * false and code BUSY. Nothing is posted while the WEB_MESSAGE_LISTENER flag is off. Any
     * exception from building or posting is swallowed, so callers never see a failure.
     */
    public static void sendReply(
            JsReplyCallback callback, String id, boolean ok, String code) {
        if (!FeatureFlags.isEnabled("WEB_MESSAGE_LISTENER")) {
            return;
        }
        try {
            JSONObject reply = new JSONObject()
                    .put("id", id)
                    .put("ok", ok)
                    .put("code", code);
            callback.post(reply.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Ends the outstanding biometric request. The caller is told CANCELLED first, because the id
     * and callback are cleared below. Both cancellation mechanisms are then fired, the fields
     * reset and the fingerprint dialog closed. With nothing pending, it only resets fields that
     * are already null.
     */
    public final void cancelPendingRequests() {
        if (pendingId != null && pendingCallback != null) {
            sendReply(pendingCallback, pendingId, false, "CANCELLED");
        }
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        // Read into a local so that clearing the field later cannot change the object being locked
        // and notified.
        CancelToken token = cancelToken;
        if (token != null) {
            CancellationSignal signal = null;
            boolean alreadyCancelled;
            // Checking and setting the flag under the lock means only the first caller cancels the
            // signal. A signal created later in handleRequest sees the flag and is cancelled as
            // soon as it is made.
            synchronized (token) {
                alreadyCancelled = token.cancelled;
                if (!alreadyCancelled) {
                    token.cancelled = true;
                    signal = token.signal;
                }
            }
            if (!alreadyCancelled) {
                try {
                    if (signal != null) {
                        CancelSignalHelper.cancel(signal);
                    }
                } finally {
                    synchronized (token) {
                        token.notifyAll();
                    }
                }
            }
        }
        cancelToken = null;
        cancelSignal = null;
        pendingId = null;
        pendingCallback = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Answers an outstanding push.token request with CANCELLED, then clears its id, its callback
     * and the commit ticket.
     */
    public final void cancelPendingPush() {
        if (pendingPushCallback != null) sendReply(pendingPushCallback, pendingPushId, false, "CANCELLED");
        pendingPushCallback = null; pendingPushId = pendingTicket = null;
    }

    /**
     * Abandons all native work in flight. The bridge, capture and updater generations are
     * incremented and their cancelled flags set. The updater's poll task and dialogs are removed.
     * Pending location, push and biometric requests each receive CANCELLED.
     */
    public final void resetAll() {
        generation++;
        CaptureController capture = captureController;
        capture.cancelled = true;
        capture.generation++;
        ApkUpdater updater = updateController;
        updater.cancelled = true;
        updater.generation++;
        updater.handler.removeCallbacks(updater.pollTask);
        Dialog progressDialog = updater.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Dialog promptDialog = updater.promptDialog;
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        LocationController location = locationController;
        JsReplyCallback locationCallback = location.pendingCallback;
        if (locationCallback != null) {
            LocationController.sendReply(locationCallback, location.pendingId, false, "CANCELLED", null);
        }
        location.pendingCallback = null;
        location.pendingId = null;
        cancelPendingPush();
        cancelPendingRequests();
    }

    public final void handleRequest(JSONObject request, JsReplyCallback callback)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        String id = request.optString("id");
        // A request whose id is not 1 to 80 letters, digits, underscores or hyphens is dropped
        // without any reply.
        if (!id.matches("[A-Za-z0-9_-]{1,80}")) return;
        String action = request.optString("action");
        CaptureController capture = captureController;
        // Capture actions run on the capture executor with the generation read now. A request with
        // no usable page origin, or whose account is not exactly 48 lowercase hex characters, gets
        // no reply.
        if (action.startsWith("capture.")) {
            String captureAccount = request.optString("account");
            String captureOrigin = UrlSanitizer.sanitize(capture.webView.getUrl());
            int captureGeneration = capture.generation;
            if (captureOrigin != null && captureAccount.matches("[a-f0-9]{48}")) {
                CaptureController.EXECUTOR.execute(new CaptureTask(capture, action, captureAccount,
                        captureOrigin, request, id, captureGeneration, callback));
            }
            return;
        }
        LocationController location = locationController;
        MainActivity locationActivity = location.activity;
        if (action.startsWith("location.")) {
            // Only permissions still missing are requested: both location permissions together,
            // plus notifications on Android 13 and later. With nothing missing, it answers at
            // once, with ok taken from isLocationReady.
            if (action.equals("location.prepare")) {
                if (location.pendingCallback != null) {
                    LocationController.sendReply(callback, id, false, "BUSY", null);
                    return;
                }
                LiveLocationService.createNotificationChannel(locationActivity);
                ArrayList<String> permissions = new ArrayList<>();
                if (!LiveLocationService.hasLocationPermission(locationActivity)) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        locationActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                if (permissions.isEmpty()) {
                    LocationController.sendReply(callback, id, location.isLocationReady(),
                            location.isLocationReady() ? "OK" : "LOCATION_DENIED", null);
                    return;
                }
                // Otherwise the request is kept pending and permissions are requested with code
                // 14; a second prepare meanwhile gets BUSY.
                location.pendingId = id;
                location.pendingCallback = callback;
                locationActivity.requestPermissions(permissions.toArray(new String[0]), 14);
                return;
            }
            String locationOrigin = UrlSanitizer.sanitize(location.webView.getUrl());
            if (locationOrigin == null) {
                LocationController.sendReply(callback, id, false, "INVALID_REQUEST", null);
                return;
            }
            // This is the origin stored with the running share; the literal default is used when
            // none was stored.
            String savedOrigin = locationActivity.getSharedPreferences("live-location", MainActivity.MODE_PRIVATE)
                    .getString("origin", "https://app.example");
            if (action.equals("location.status")) {
                // A page from another origin sees running false instead of the real status.
                LocationController.sendReply(callback, id, true, "OK",
                        locationOrigin.equals(savedOrigin) ? LiveLocationService.getStatus(locationActivity)
                                : new JSONObject().put("running", false));
                return;
            }
            JSONObject status = LiveLocationService.getStatus(locationActivity);
            // Stopping when nothing runs still replies OK, so stop can be repeated.
            if (action.equals("location.stop")) {
                if (status.optBoolean("running") && !locationOrigin.equals(savedOrigin)) {
                    LocationController.sendReply(callback, id, false, "INVALID_REQUEST", null);
                    return;
                }
                // A running share may only be stopped by the request that matches it.
                if (status.optBoolean("running") && (!status.optString("account")
                        .equals(request.optString("account"))
                        || status.optInt("message") != request.optInt("message")
                        || !status.optString("chat").equals(request.optString("chat")))) {
                    LocationController.sendReply(callback, id, false, "INVALID_REQUEST", null);
                    return;
                }
                if (status.optBoolean("running")) {
                    locationActivity.startService(new Intent(locationActivity, LiveLocationService.class)
                            .setAction("online.sysalio.app.STOP_LOCATION"));
                }
                LocationController.sendReply(callback, id, true, "OK", null);
                return;
            }
            if (!action.equals("location.start")) {
                LocationController.sendReply(callback, id, false, "INVALID_REQUEST", null);
                return;
            }
            String locationBinding = request.optString("binding");
            String locationAccount = request.optString("account");
            String chat = request.optString("chat");
            int message = request.optInt("message");
            long expires = request.optLong("expires");
            // Checks the share parameters. Binding must be exactly 43 characters and account 48
            // lowercase hex. Chat is an optional minus and 1 to 20 digits, and message must be
            // positive. Expires is a Unix time in seconds, after now and at most 28860 seconds
            // later; with now at 1000, expires must fall in 1001 to 29860.
            if (locationBinding.matches("[A-Za-z0-9_-]{43}") && locationAccount.matches("[a-f0-9]{48}")
                    && chat.matches("-?[0-9]{1,20}") && message > 0
                    && expires > System.currentTimeMillis() / 1000L
                    && expires <= System.currentTimeMillis() / 1000L + 28860L) {
                // Only one share can run at a time, whatever its origin or chat.
                if (status.optBoolean("running")) {
                    LocationController.sendReply(callback, id, false, "BUSY", null);
                    return;
                }
                if (LiveLocationService.hasLocationPermission(locationActivity) && location.isLocationReady()) {
                    try {
                        // On success no reply is sent here; LocationStartCheck is posted to run
                        // 500 ms later on the main thread with this callback. A start that throws
                        // is reported as LOCATION_DENIED.
                        locationActivity.startForegroundService(new Intent(locationActivity, LiveLocationService.class)
                                .putExtra("origin", locationOrigin).putExtra("binding", locationBinding)
                                .putExtra("account", locationAccount).putExtra("chat", chat)
                                .putExtra("message", message).putExtra("expires", expires));
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new LocationStartCheck(location, callback, id), 500L);
                        return;
                    } catch (Exception error) {
                        LocationController.sendReply(callback, id, false, "LOCATION_DENIED", null);
                        return;
                    }
                }
                LocationController.sendReply(callback, id, false, "LOCATION_DENIED", null);
                return;
            }
            LocationController.sendReply(callback, id, false, "INVALID_REQUEST", null);
            return;
        }
        ApkUpdater updater = updateController;
        // getString cannot fail here, because the id was already checked to be non-empty.
        String requestId = request.getString("id");
        if (action.startsWith("update.")) {
            // Only these four update actions reach the updater's executor; other update actions,
            // and any with no usable origin, get no reply.
            if (Arrays.asList(new String[]{"update.info", "update.status", "update.start", "update.install"})
                    .contains(action)) {
                int updateGeneration = updater.generation;
                String updateOrigin = UrlSanitizer.sanitize(updater.webView.getUrl());
                if (updateOrigin != null) {
                    ApkUpdater.executor.execute(new UpdateTask(updater, action, updateOrigin,
                            requestId, updateGeneration, callback));
                }
            }
            return;
        }
        // Cancels whichever pending request has the given id; with nothing pending, equals(null)
        // is false, so nothing happens. The cancel request itself gets no reply.
        if (action.equals("cancel")) {
            if (request.optString("cancelId").equals(pendingId)) cancelPendingRequests();
            if (request.optString("cancelId").equals(pendingPushId)) cancelPendingPush();
            return;
        }
        // Text must be 1 to 4096 characters. OK is sent once the chooser is launched, not after
        // anything is shared.
        if (action.equals("share")) {
            String text = request.optString("text");
            if (text.isEmpty() || text.length() > 4096) {
                sendReply(callback, id, false, "INVALID_REQUEST");
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            try {
                activity.startActivity(Intent.createChooser(share, "Поделиться"));
                sendReply(callback, id, true, "OK");
            } catch (ActivityNotFoundException error) {
                sendReply(callback, id, false, "UNAVAILABLE");
            }
            return;
        }
        if (action.startsWith("push.")) {
            // Disabling drops any pending token request and clears the stored binding. It then
            // cancels the named push-token work through the work manager's serial executor and
            // removes all shown notifications before replying OK.
            if (action.equals("push.disable")) {
                cancelPendingPush();
                activity.getSharedPreferences("native-push", MainActivity.MODE_PRIVATE)
                        .edit().putBoolean("enabled", false).remove("binding").apply();
                PushWorkManager workManager = PushWorkManager.getInstance(activity);
                OperationTracer tracer = workManager.configuration.tracer;
                String label = "CancelWorkByName_".concat("sysalio-push-token");
                SerialTaskExecutor serialExecutor = workManager.taskExecutor.serialExecutor;
                OperationLauncher.launch(tracer, label, serialExecutor, new WorkTask(workManager, 0));
                activity.getSystemService(NotificationManager.class).cancelAll();
                sendReply(callback, id, true, "OK");
                return;
            }
            if (action.equals("push.commit")) {
                String binding = request.optString("binding");
                // Commit needs the ticket held from the current token flow, a 43-character
                // binding, and notifications still enabled. Any failure is reported as CANCELLED
                // and leaves the ticket in place.
                if (pendingTicket == null || !pendingTicket.equals(request.optString("ticket")) ||
                        !binding.matches("[A-Za-z0-9_-]{43}") || !notificationsEnabled()) {
                    sendReply(callback, id, false, "CANCELLED");
                    return;
                }
                String origin = UrlSanitizer.sanitize(webView.getUrl());
                if (origin == null) {
                    sendReply(callback, id, false, "INVALID_REQUEST");
                    return;
                }
                // The ticket is cleared before storing, so it commits only once; the binding and
                // origin are then saved and a token refresh is queued.
                pendingTicket = null;
                activity.getSharedPreferences("native-push", MainActivity.MODE_PRIVATE)
                        .edit().putBoolean("enabled", true).putString("binding", binding).putString(
                                "origin", origin).apply();
                PushTokenWorker.enqueueRefresh(activity);
                sendReply(callback, id, true, "OK");
                return;
            }
            if (!action.equals("push.token")) {
                sendReply(callback, id, false, "INVALID_REQUEST");
                return;
            }
            if (pendingPushId != null) {
                sendReply(callback, id, false, "BUSY");
                return;
            }
            // Starting a token request voids any earlier ticket, so only a ticket issued after
            // this point can be committed.
            pendingTicket = null;
            pendingPushId = id;
            pendingPushCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) {
                // Without the notification permission and without ask set, cancelPendingPush
                // answers the just-stored callback with CANCELLED. With ask set, permission is
                // requested with code 13 and the request stays pending.
                if (!request.optBoolean("ask")) { cancelPendingPush(); return; }
                awaitingPermission = true;
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 13);
            } else requestPushToken();
            return;
        }
        // Biometric actions need an account of 1 to 128 letters, digits, underscores or hyphens.
        String account = request.optString("account");
        if (!account.matches("[A-Za-z0-9_-]{1,128}")) {
            sendReply(callback, id, false, "INVALID_REQUEST");
            return;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String origin = UrlSanitizer.sanitize(webView.getUrl());
        // Without a usable origin the request is only logged and gets no reply.
        if (origin == null) {
            DebugLog.log("Untrusted origin");
            return;
        }
        // The keystore alias is a hash of the account, bound to the page origin.
        String boundAccount = "https://app.example".equals(origin)
                ? account : origin + ":" + account;
        // The digest is written as lowercase hex, two digits per byte. part & 255 turns a signed
        // byte such as -1 into 255, printed ff. SHA-256 gives 32 bytes, so the alias is the fixed
        // prefix followed by 64 hex digits.
        StringBuilder alias = new StringBuilder("sysalio.bio.");
        for (byte part : digest.digest(boundAccount.getBytes(StandardCharsets.UTF_8))) {
            alias.append(String.format(Locale.ROOT, "%02x", part & 255));
        }
        // Removal first cancels any running prompt, then deletes both the keystore key and its
        // preferences entry, and replies OK.
        if (action.equals("biometric.remove")) {
            cancelPendingRequests();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias.toString());
            prefs.edit().remove(alias.toString()).apply();
            sendReply(callback, id, true, "OK");
            return;
        }
        if (!action.equals("biometric.register") && !action.equals("biometric.unlock")) {
            sendReply(callback, id, false, "INVALID_REQUEST");
            return;
        }
        // Only one register or unlock may run at a time; another one gets BUSY while the first is
        // pending.
        if (pendingId != null) {
            sendReply(callback, id, false, "BUSY");
            return;
        }
        // Before Android P there is no BiometricPrompt, so a fingerprint dialog is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            boolean registering = action.equals("biometric.register");
            try {
                // Fingerprint use needs a manager, at least one enrolled fingerprint and detected
                // hardware; otherwise the reply is UNAVAILABLE.
                FingerprintManager manager = FingerprintHelper.getManager(activity);
                FingerprintManager checkedManager;
                if (manager == null || !FingerprintHelper.hasEnrolled(manager) ||
                        (checkedManager = FingerprintHelper.getManager(activity)) == null ||
                        !FingerprintHelper.isHardwareDetected(checkedManager)) {
                    sendReply(callback, id, false, "UNAVAILABLE");
                    return;
                }
                // Registration is refused while the preferences already hold an entry for this
                // alias.
                if (registering && prefs.contains(alias.toString())) {
                    sendReply(callback, id, false, "ALREADY_REGISTERED");
                    return;
                }
                // The new AES key works only in GCM mode without padding and needs user
                // authentication for every use, since validity is -1. It is invalidated when a new
                // biometric is enrolled.
                if (registering) {
                    KeyGenerator keyGen = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
                    keyGen.init(new KeyGenParameterSpec.Builder(alias.toString(), KeyProperties
                            .PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setUserAuthenticationRequired(true)
                            .setUserAuthenticationValidityDurationSeconds(-1)
                            .setInvalidatedByBiometricEnrollment(true).build());
                    keyGen.generateKey();
                }
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(alias.toString(), null);
                // A missing key, for example an unlock with no registration, is reported as
                // KEY_INVALIDATED.
                if (key == null) { sendReply(callback, id, false, "KEY_INVALIDATED"); return; }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Unlock reads the stored JSON for this alias and rebuilds the GCM parameters from
                // its Base64 iv with a 128-bit tag. With no entry, the default {} has no iv, so
                // getString throws and the catch replies KEY_INVALIDATED. Encryption lets the
                // cipher choose its own iv.
                JSONObject stored = registering ? null : new JSONObject(
                        prefs.getString(alias.toString(), "{}"));
                if (registering) cipher.init(Cipher.ENCRYPT_MODE, key);
                else cipher.init(Cipher.DECRYPT_MODE, key,
                        new GCMParameterSpec(128, Base64.decode(stored.getString("iv"),
                                Base64.NO_WRAP)));
                // The pending state is set before the dialog appears. Either the dialog's button
                // or cancelling the dialog then ends the request through cancelPendingRequests,
                // which replies CANCELLED.
                cancelToken = new CancelToken();
                pendingId = id;
                pendingCallback = callback;
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("WebChat · Отпечаток пальца")
                        .setMessage("Приложите палец к датчику")
                        .setNegativeButton("Использовать PIN", (dialogA, button) ->
                                cancelPendingRequests())
                        .create();
                dialog.setOnCancelListener(canceled -> cancelPendingRequests());
                dialog.show();
                // The button is looked up after show, once the dialog has created its buttons.
                android.widget.Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextSize(14);
                negativeButton.setAllCaps(false);
                CryptoWrapper cryptoWrapper = new CryptoWrapper(cipher);
                // The token is read into a local before authentication starts.
                CancelToken token = cancelToken;
                Handler handler = new Handler(Looper.getMainLooper());
                FingerprintManager fingerprintManager = FingerprintHelper.getManager(activity);
                if (fingerprintManager != null) {
                    CancellationSignal signal;
                    // The signal is created lazily under the token's lock. If
                    // cancelPendingRequests has already marked the token cancelled, the new signal
                    // is cancelled at once, so the authentication is cancelled from the start.
                    if (token != null) {
                        synchronized (token) {
                            if (token.signal == null) {
                                CancellationSignal created = token.signal = CancelSignalHelper.create();
                                if (token.cancelled) {
                                    CancelSignalHelper.cancel(created);
                                }
                            }
                            signal = token.signal;
                        }
                    } else {
                        signal = null;
                    }
                    FingerprintHelper.authenticate(fingerprintManager, FingerprintHelper.toCryptoObject(cryptoWrapper),
                            signal, 0, new FingerprintAuthCallback(this, generation, id, callback, registering,
                                    alias.toString(), stored), handler);
                }
            } catch (Exception error) {
                cancelPendingRequests();
                sendReply(callback, id, false, "KEY_INVALIDATED");
            }
            return;
        }
        boolean registering = action.equals("biometric.register");
        android.content.SharedPreferences preferences = prefs;
        MainActivity activityRef = activity;
        // Preferences, activity and generation are captured here for the prompt and its callback.
        int currentGeneration = generation;
        try {
            // From Android Q the system is asked whether biometric authentication can succeed,
            // through BiometricCompat from R on. On P no such check is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager biometricManager =
                        activityRef.getSystemService(BiometricManager.class);
                int biometricStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? BiometricCompat.canAuthenticate(biometricManager)
                        : biometricManager.canAuthenticate();
                if (biometricStatus != BiometricManager.BIOMETRIC_SUCCESS) {
                    sendReply(callback, id, false, "UNAVAILABLE");
                    return;
                }
            }
            if (registering && preferences.contains(alias.toString())) {
                sendReply(callback, id, false, "ALREADY_REGISTERED");
                return;
            }
            if (registering) {
                KeyGenerator keyGen = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias.toString(), KeyProperties
                        .PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true);
                // From R the helper sets the allowed authenticators on the key; before R, validity
                // -1 requires authentication for every use.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    BiometricCompat.configureAuthenticators(builder);
                } else {
                    builder.setUserAuthenticationValidityDurationSeconds(-1);
                }
                KeyGenParameterSpec spec = builder.build();
                keyGen.init(spec);
                keyGen.generateKey();
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(alias.toString(), null);
            if (key == null) {
                sendReply(callback, id, false, "KEY_INVALIDATED");
                return;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            JSONObject stored = registering ? null : new JSONObject(
                    preferences.getString(alias.toString(), "{}"));
            if (registering) cipher.init(Cipher.ENCRYPT_MODE, key);
            else cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Base64.decode(stored.getString("iv"),
                            Base64.NO_WRAP)));
            // A fresh cancellation signal and the pending id and callback are set just before the
            // prompt is shown, so cancelPendingRequests can stop it.
            cancelSignal = new CancellationSignal();
            pendingId = id;
            pendingCallback = callback;
            // The negative button cancels the prompt and clears the pending request itself,
            // replying FALLBACK instead of CANCELLED. Results go to BiometricCryptoCallback with
            // the generation, the alias and the stored JSON.
            new BiometricPrompt.Builder(activityRef)
                    .setTitle(registering ? "Включить биометрию WebChat" :
                            "Разблокировать WebChat")
                    .setSubtitle("Подтвердите отпечатком или защищённой биометрией")
                    .setNegativeButton("Использовать PIN клиента", activityRef.getMainExecutor(), (dialogA, receipt) -> {
                        cancelSignal.cancel();
                        pendingId = null;
                        pendingCallback = null;
                        sendReply(callback, id, false, "FALLBACK");
                    }).build().authenticate(new BiometricPrompt.CryptoObject(cipher), cancelSignal, activityRef.getMainExecutor(),
                            new BiometricCryptoCallback(this, currentGeneration, id,
                                    callback, registering, alias.toString(), stored));
        } catch (Exception error) {
            // On any setup failure the pending fields are cleared without cancelling anything, and
            // KEY_INVALIDATED is sent.
            cancelSignal = null;
            pendingId = null;
            pendingCallback = null;
            sendReply(callback, id, false, "KEY_INVALIDATED");
        }
    }

    /** Ends a running biometric prompt when the activity goes to the background. */
    public final void suspendSessions() {
        cancelPendingRequests();
    }

    /** Stores the current page's origin, which the next start opens first. */
    public final void persistState() {
        String origin = UrlSanitizer.sanitize(webView.getUrl());
        if (origin != null) {
            activity.getSharedPreferences("native-network", MainActivity.MODE_PRIVATE).edit()
                    .putString("origin", origin).apply();
        }
    }

    /** Drops all pending work and stops the updater's prompts for good. */
    public final void onDestroy() {
        updateController.stopped = true;
        resetAll();
    }

    /**
     * True only when the app's notifications are enabled and the messages channel is either
     * missing or not set to importance none.
     */
    public final boolean notificationsEnabled() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("messages");
        return manager.areNotificationsEnabled() && (channel == null ||
                channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Fetches a token for the pending push request. If notifications are off, the request is
     * cleared and answered NOTIFICATIONS_DENIED. Otherwise a DispatchTask on the messaging
     * instance's executor completes tokenSource. PushTokenListener then receives the result on a
     * main-thread executor, together with the generation captured now.
     */
    public final void requestPushToken() {
        String id = pendingPushId; JsReplyCallback callback = pendingPushCallback;
        int currentGeneration = generation;
        if (!notificationsEnabled()) {
            pendingPushCallback = null; pendingPushId = null;
            sendReply(callback, id, false, "NOTIFICATIONS_DENIED");
            return;
        }
        FirebaseMessaging messaging;
        // The instance is obtained under the FirebaseMessaging class lock.
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(FirebaseApps.getDefault());
        }
        CompletionSource tokenSource = new CompletionSource();
        messaging.initExecutor.execute(new DispatchTask(6, messaging, tokenSource));
        tokenSource.task.addListener(new MainThreadExecutor(this),
                new PushTokenListener(this, currentGeneration, id, callback));
    }
}
