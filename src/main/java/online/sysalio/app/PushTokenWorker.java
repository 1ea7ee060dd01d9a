/*
 * Keeps a push messaging token registered with a server, with both methods reading the
 * "native-push" shared preferences. enqueueRefresh schedules this worker only when pushes are
 * enabled and a binding is stored, as a single uniquely named request that needs a network
 * connection. When the work runs, it checks the preferences again, fetches the Firebase Messaging
 * token and posts the binding and token as JSON to the stored origin's refresh path. The response
 * code picks success, retry or failure, and may clear the "tokenChanged" flag or the stored
 * binding.
 */
package online.sysalio.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import unnamed.AppContextHolder;
import unnamed.BackoffMode;
import unnamed.CollectionUtils;
import unnamed.ExistingPolicy;
import unnamed.FailureOutcome;
import unnamed.FirebaseTaskRunnable;
import unnamed.ListUtils;
import unnamed.NetworkRequestHolder;
import unnamed.NetworkRequirement;
import unnamed.OneTimeRequest;
import unnamed.OriginParser;
import unnamed.Preconditions;
import unnamed.PushWorkManager;
import unnamed.RangeUtils;
import unnamed.RetryOutcome;
import unnamed.SuccessOutcome;
import unnamed.TaskCompleter;
import unnamed.WorkChain;
import unnamed.WorkConstraints;
import unnamed.WorkOutcome;
import unnamed.WorkRequestBuilder;
import unnamed.WorkSpecData;

public final class PushTokenWorker extends Worker {
    private static final String PREFS = "native-push";

    public PushTokenWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void enqueueRefresh(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Nothing is scheduled unless "enabled" is true and "binding" is non-empty; the binding's
        // format is only checked later, when the work runs.
        if (!prefs.getBoolean("enabled", false) || prefs.getString("binding", "").isEmpty()) {
            return;
        }
        WorkRequestBuilder builder = new WorkRequestBuilder(PushTokenWorker.class);
        // Only run while a network connection is available.
        LinkedHashSet triggers = new LinkedHashSet<>();
        NetworkRequestHolder networkRequest = new NetworkRequestHolder(null);
        Set requiredTriggers = CollectionUtils.toSet(triggers);
        WorkConstraints constraints = new WorkConstraints(networkRequest, NetworkRequirement.CONNECTED,
            false, false, false, false, -1L, -1L, requiredTriggers);
        builder.spec.constraints = constraints;
        // Retry with exponential backoff starting at 30 seconds.
        builder.backoffSet = true;
        WorkSpecData spec = builder.spec;
        spec.backoffPolicy = BackoffMode.EXPONENTIAL;
        spec.backoffDelayMillis = RangeUtils.clamp(30000L, 10000L, 18000000L);
        OneTimeRequest request = builder.build();
        PushWorkManager manager = PushWorkManager.getInstance(wrapper);
        List requests = ListUtils.listOf(request);
        // The request is enqueued under a fixed unique name with ExistingPolicy.REPLACE, so each
        // call targets the same named chain rather than adding an independent one.
        new WorkChain(
            manager,
            "sysalio-push-token",
            ExistingPolicy.REPLACE,
            requests
        ).enqueue();
    }

    @Override
    public final WorkOutcome doWork() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String binding = prefs.getString("binding", "");
        // A missing, disabled or malformed binding ends with a success outcome and no request; a
        // valid binding is exactly 43 characters from letters, digits, '_' and '-'.
        if (!prefs.getBoolean("enabled", false) || !binding.matches("[A-Za-z0-9_-]{43}")) {
            return new SuccessOutcome();
        }
        HttpURLConnection connection = null;
        try {
            FirebaseMessaging messaging;
            synchronized (FirebaseMessaging.class) {
                messaging = FirebaseMessaging.getInstance(AppContextHolder.defaultApp());
            }
            // Fetch the messaging token on its executor and wait for the result.
            TaskCompleter completer = new TaskCompleter();
            messaging.initExecutor.execute(new FirebaseTaskRunnable(6, messaging, completer));
            // Any exception from fetching or waiting for the token lands in the catch block below.
            String token = (String) Preconditions.await(completer.task, 10L);
            // -256 means the worker has not been stopped.
            if (getStopReason() != -256 || !prefs.getBoolean("enabled", false) || !binding.equals(prefs.getString("binding", ""))) {
                return new SuccessOutcome();
            }
            byte[] body = new JSONObject()
                .put("binding", binding)
                .put("token", token)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            // A null result from normalizeOrigin ends in failure before any connection is opened.
            String origin = OriginParser.normalizeOrigin(prefs.getString("origin", "https://push.example"));
            if (origin == null) {
                return new FailureOutcome();
            }
            connection = (HttpURLConnection) new URL(origin + "/telegram/push/native/refresh").openConnection();
            // With redirects off, a 3xx reply reaches the final branch and counts as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                prefs.edit().remove("tokenChanged").apply();
                return new SuccessOutcome();
            }
            if (code == 401 || code == 403) {
                // The binding is removed only if it still matches the one sent, so a binding
                // stored during the request survives the 401 or 403.
                if (binding.equals(prefs.getString("binding", ""))) {
                    prefs.edit().remove("binding").apply();
                }
                return new FailureOutcome();
            }
            // Only 429 and 5xx may retry, and only while the run attempt count is below 5: a 503 on
            // attempt 2 retries, on attempt 5 it fails; any other code, such as 404, fails at once.
            return code == 429 || code >= 500
                ? (getRunAttemptCount() < 5 ? new RetryOutcome() : new FailureOutcome())
                : new FailureOutcome();
        } catch (Exception error) {
            // Exceptions from the token fetch, timeouts, the network or JSON building follow the
            // same rule of retrying only while the run attempt count is below 5.
            return getRunAttemptCount() < 5 ? new RetryOutcome() : new FailureOutcome();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
