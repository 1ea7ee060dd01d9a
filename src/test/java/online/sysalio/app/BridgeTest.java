/*
 * Robolectric tests of the request bridge between page and app: each test starts the app, posts
 * JSON requests with the inherited post helper and checks the code of the reply that arrives in
 * the returned list. The tests cover share, biometric register, unlock and remove, and cancel.
 * They check id and text validation, one open prompt at a time, keys bound to the account and the
 * page origin, and prompts ended by cancel or by pausing the activity. The last test lowers the
 * reported SDK level to run the older fingerprint path and restores it in a finally block.
 */
package online.sysalio.app;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BridgeTest extends AppTest {
    /**
     * Builds a biometric request for the shared test account; the action is appended after
     * "biometric.", so "register" becomes "biometric.register".
     */
    String bio(String id, String action) {
        return "{\"id\":\"" + id + "\",\"action\":\"biometric." + action + "\",\"account\":\"" + ACCOUNT + "\"}";
    }

    @Test
    public void requestsAreValidatedAndShareOpensTheChooser() throws Throwable {
        start();
        // An id that contains a space gets no reply at all, while the malformed requests below are
        // answered with INVALID_REQUEST.
        assertTrue(post("{\"id\":\"a b\",\"action\":\"share\",\"text\":\"x\"}").isEmpty());
        assertEquals("INVALID_REQUEST", code(post("{\"id\":\"1\",\"action\":\"nope\"}")));
        assertEquals("INVALID_REQUEST", code(post("{\"id\":\"2\",\"action\":\"share\",\"text\":\"\"}")));
        // 4097 characters is one over the limit; the next request with exactly 4096 succeeds, so
        // the bound is inclusive.
        assertEquals("INVALID_REQUEST", code(post("{\"id\":\"3\",\"action\":\"share\",\"text\":\"" + "x".repeat(4097) + "\"}")));
        List<JSONObject> replies = post("{\"id\":\"4\",\"action\":\"share\",\"text\":\"" + "x".repeat(4096) + "\"}");
        assertEquals("{\"id\":\"4\",\"ok\":true,\"code\":\"OK\"}", replies.get(0).toString());
        // A successful share starts a chooser that wraps a send intent carrying the full text
        // unchanged.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("x".repeat(4096), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void biometricKeysRegisterUnlockAndRemove() throws Throwable {
        start();
        List<JSONObject> register = post(bio("r", "register"));
        // A rejected touch does not answer the request: after idling, the reply list is still
        // empty until a matching touch arrives.
        assertTrue(FingerSensor.touch(false));
        idle();
        assertTrue(register.isEmpty());
        assertTrue(FingerSensor.touch(true));
        assertEquals("OK", code(register));
        // A second registration for the same account is refused while the first key exists.
        assertEquals("ALREADY_REGISTERED", code(post(bio("r2", "register"))));
        List<JSONObject> unlock = post(bio("u", "unlock"));
        // While the unlock prompt is open, another unlock gets BUSY at once instead of queuing.
        assertEquals("BUSY", code(post(bio("u2", "unlock"))));
        assertTrue(FingerSensor.touch(true));
        assertEquals("OK", code(unlock));
        // The key belongs to the account on this origin only.
        activity.webView.loadUrl("https://webapp.example/");
        assertEquals("KEY_INVALIDATED", code(post(bio("u3", "unlock"))));
        // Back on the test server's origin the key is usable again until remove deletes it, after
        // which unlock reports KEY_INVALIDATED.
        activity.webView.loadUrl(server.origin + "/");
        assertEquals("OK", code(post(bio("d", "remove"))));
        assertEquals("KEY_INVALIDATED", code(post(bio("u4", "unlock"))));
    }

    @Test
    public void cancelAndPauseEndAPendingPrompt() throws Throwable {
        start();
        List<JSONObject> register = post(bio("r", "register"));
        // A cancel that names another id is ignored: it gets no reply and the pending register
        // stays open.
        assertTrue(post("{\"id\":\"c\",\"action\":\"cancel\",\"cancelId\":\"other\"}").isEmpty());
        assertTrue(register.isEmpty());
        // Cancelling with the pending request's own id ends that request with CANCELLED.
        post("{\"id\":\"c2\",\"action\":\"cancel\",\"cancelId\":\"r\"}");
        assertEquals("CANCELLED", code(register));
        List<JSONObject> second = post(bio("r3", "register"));
        // Pausing the activity ends an open prompt in the same way as an explicit cancel.
        controller.pause();
        assertEquals("CANCELLED", code(second));
        controller.resume();
        // On resume the page is told through a tg-native-resume event, and a fresh registration
        // still succeeds, so the pause left no stuck prompt.
        assertEquals("window.dispatchEvent(new Event(\"tg-native-resume\"))", shadowOf(activity.webView).getLastEvaluatedJavascript());
        List<JSONObject> third = post(bio("r4", "register"));
        assertTrue(FingerSensor.touch(true));
        assertEquals("OK", code(third));
    }

    @Test
    public void beforeAndroidPTheFingerprintDialogRegistersAndUnlocks() throws Throwable {
        start();
        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        manager.setDefaultFingerprints(1);
        manager.setIsHardwareDetected(true);
        // Reporting O_MR1 makes the bridge take the pre-P FingerprintManager path; the shadow was
        // set up with one enrolled print and detected hardware so authentication can succeed.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            List<JSONObject> register = post(bio("r", "register"));
            manager.authenticationSucceeds();
            idle();
            assertEquals("OK", code(register));
            // The dialog reference is cleared once authentication has completed.
            assertNull(activity.bridge.dialog);
            List<JSONObject> unlock = post(bio("u", "unlock"));
            manager.authenticationSucceeds();
            idle();
            assertEquals("OK", code(unlock));
        } finally {
            // SDK_INT is a static field shared by every later test in the same JVM, so it is reset
            // even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
