/*
 * Tests live location sharing through location.* bridge requests and LiveLocationService, against
 * the test server, which records positions and stopped bindings. Robolectric does not run started
 * services by itself, so runServices feeds every queued service intent to one ServiceController.
 * The tests cover the permission flow of location.prepare, parameter checks, position upload, a
 * status tied to the page origin, and the delayed stop after the last update. They also cover a
 * binding the server has ended and a session started while device location was off.
 */
package online.sysalio.app;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {
    /**
     * Built from the first started intent and then reused, so later intents reach the same service
     * instance.
     */
    ServiceController<LiveLocationService> service;

    String share(String id, String action, String binding, String chat) {
        // Expiry is one hour ahead in Unix seconds; the message number is fixed at 7.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        return "{\"id\":\"" + id + "\",\"action\":\"location." + action + "\",\"binding\":\"" + binding + "\",\"account\":\""
                + ACCOUNT + "\",\"chat\":\"" + chat + "\",\"message\":7,\"expires\":" + expires + "}";
    }

    /** The system starts each service intent the app sent. */
    void runServices() throws InterruptedException {
        // Drains the queue of started service intents, delivering each with flags 0 and startId 1,
        // then settles for 300 ms.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(LiveLocationService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        settle(300);
    }

    /**
     * Injects one GPS fix with 5 m accuracy, stamped with the current wall clock and
     * elapsed-realtime clock, through the shadow LocationManager.
     */
    void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * Returns the first reply to a location.status request.
     */
    JSONObject status() throws Throwable {
        return post("{\"id\":\"s\",\"action\":\"location.status\"}").get(0);
    }

    @Test
    public void startsShareWhenPermittedAndChecksItsParameters() throws Throwable {
        start();
        // Without permissions, start answers LOCATION_DENIED. prepare asks for permissions under
        // code 14, and a second prepare in the meantime gets BUSY.
        assertEquals("LOCATION_DENIED", code(post(share("1", "start", BINDING, "-100"))));
        List<JSONObject> prepare = post("{\"id\":\"p\",\"action\":\"location.prepare\"}");
        assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("BUSY", code(post("{\"id\":\"p2\",\"action\":\"location.prepare\"}")));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Every requested permission is reported as granted (three results), after which prepare
        // answers OK.
        activity.onRequestPermissionsResult(14, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        assertEquals("OK", code(prepare));
        // A binding as short as "short" is rejected, and so are a non-numeric chat and an unknown
        // location action.
        assertEquals("INVALID_REQUEST", code(post(share("2", "start", "short", "-100"))));
        assertEquals("INVALID_REQUEST", code(post(share("3", "start", BINDING, "chat"))));
        assertEquals("INVALID_REQUEST", code(post("{\"id\":\"4\",\"action\":\"location.go\"}")));
    }

    @Test
    public void sharesPositionsWithTheServerUntilStopped() throws Throwable {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        // A 43-character binding different from BINDING, so that the BUSY check below uses another
        // binding.
        String binding = "s".repeat(43);
        List<JSONObject> started = post(share("1", "start", binding, "-100"));
        runServices();
        assertEquals("OK", code(started));
        // The start reply arrives only after the service has run, and it reports running true.
        assertTrue(started.get(0).getBoolean("running"));
        assertEquals("BUSY", code(post(share("2", "start", BINDING, "-100"))));
        fix(55.75, 37.61);
        settle(1500);
        // The server keeps the latest position per binding as "lat,lon".
        assertEquals("55.75,37.61", server.positions.get(binding));
        assertTrue(status().getBoolean("running"));
        // Asked from another origin, status reports running false, so a page sees only the session
        // started on its own origin.
        activity.webView.loadUrl("https://webapp.example/");
        assertFalse(status().getBoolean("running"));
        activity.webView.loadUrl(server.origin + "/");
        // A stop whose chat differs from the started one is rejected.
        assertEquals("INVALID_REQUEST", code(post(share("3", "stop", binding, "-200"))));
        assertEquals("OK", code(post(share("4", "stop", binding, "-100"))));
        runServices();
        // The stop goes out once the 10 s after the last accepted update have passed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        settle(1500);
        // Once the delay has passed the server lists the binding as stopped; a repeated stop still
        // answers OK.
        assertTrue(server.stopped.contains(binding));
        assertFalse(status().getBoolean("running"));
        assertEquals("OK", code(post(share("5", "stop", binding, "-100"))));

        // The server has ended this binding: its 410 ends the new share too.
        List<JSONObject> again = post(share("6", "start", binding, "-100"));
        runServices();
        // The reply code is read without being checked; the assertions below show that the
        // server's answer ended the share and removed the binding from the live-location
        // preferences.
        code(again);
        settle(1500);
        assertFalse(status().getBoolean("running"));
        assertFalse(app.getSharedPreferences("live-location", 0).contains("binding"));
    }

    @Test
    public void aSessionStartedWhileLocationIsOffSharesOnceItIsOnAndKeepsOthersOut() throws Throwable {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        String binding = "l".repeat(43);
        List<JSONObject> started = post(share("1", "start", binding, "-100"));
        // The user turns location off before the service starts, and on again later.
        shadowOf(manager).setLocationEnabled(false);
        runServices();
        // start still answers OK while device location is off.
        assertEquals("OK", code(started));
        shadowOf(manager).setLocationEnabled(true);
        // Once location is back on, the next fix is uploaded without a new start request.
        fix(55.75, 37.61);
        settle(1500);
        assertEquals("55.75,37.61", server.positions.get(binding));
        // Another session is refused, and not kept to be redelivered after a restart.
        Intent other = new Intent(app, LiveLocationService.class).putExtra("origin", server.origin)
                .putExtra("binding", BINDING).putExtra("expires", System.currentTimeMillis() / 1000 + 3600);
        // The second session uses the shared BINDING and startId 2, sent directly to the running
        // service.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(other, 0, 2));
        // The persisted binding remains the first session's binding.
        assertEquals(binding, app.getSharedPreferences("live-location", 0).getString("binding", ""));
    }
}
