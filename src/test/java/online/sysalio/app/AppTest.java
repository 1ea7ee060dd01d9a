/*
 * Base for Robolectric tests that start MainActivity the way the launcher does, against a local
 * web app server whose origin the app is told to allow. Before each test, the static state that a
 * fresh process would clear is reset, and the stored network origin is pointed at that server.
 * Tests post JSON as the loaded page through the last registered message listener and collect the
 * replies. Waiting helpers pump the main looper so replies posted from background threads get
 * delivered.
 */
package online.sysalio.app;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.chromium.support_lib_boundary.WebViewProviderFactory;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.security.Security;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import devicekeys.AndroidKeyStore;
import unnamed.PushWorkManager;
import webappserver.WebAppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boots the app as the launcher does, against the stand-in server, and posts as the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerSensor.class)
public abstract class AppTest {
    static final WebAppServer server;

    static {
        // Runs once per JVM; the property must be set before OriginParser's static block first
        // reads it, or the server origin would not be allowed.
        try {
            server = new WebAppServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("sysalio.origin", server.origin);
    }

    /**
     * Fixed values 48 and 43 characters long for tests to use.
     */
    static final String ACCOUNT = "ab".repeat(24);
    static final String BINDING = "b".repeat(43);

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void boot() {
        // A fresh process: the app's singletons start empty.
        PushWorkManager.instance = null;
        FirebaseMessaging.instance = null;
        LiveLocationService.sharing = false;
        // Removing before adding gives each test a new key store provider instance.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity reads this origin on start.
        app.getSharedPreferences("native-network", 0).edit().putString("origin", server.origin).commit();
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Posts a request from the current page; replies land in the returned list. */
    List<JSONObject> post(String json) throws Throwable {
        List<JSONObject> replies = new CopyOnWriteArrayList<>();
        // The last registration belongs to the most recently created WebView, the one the activity
        // now shows.
        WebViewProviderFactory.Registration bridge = WebViewProviderFactory.registrations.get(WebViewProviderFactory.registrations.size() - 1);
        String url = activity.webView.getUrl();
        assertTrue(bridge.post(url.substring(0, url.indexOf('/', 8)), json, reply -> {
            try {
                replies.add(new JSONObject(reply));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        // Runs the main-thread work the request queued, so replies produced synchronously are
        // already in the list.
        idle();
        return replies;
    }

    /** The reply's code, waiting up to 5 s for background work. */
    static String code(List<JSONObject> replies) throws InterruptedException {
        // Up to 100 waits of 50 ms each, about 5 s in all, stopping at the first reply.
        for (int i = 0; i < 100 && replies.isEmpty(); i++) settle(50);
        return replies.isEmpty() ? null : replies.get(0).optString("code");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads run for ms while the main thread keeps working. */
    static void settle(long ms) throws InterruptedException {
        // Each pass sleeps 25 ms of real time for background threads, then advances the main
        // looper's clock by 25 ms so delayed posts fire.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        idle();
    }
}
