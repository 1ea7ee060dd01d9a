/*
 * Tests native push. A token is obtained through push.token and confirmed with a one-use ticket
 * through push.commit, which sends it to the test server; push can also be disabled. Other tests
 * cover how the background worker reacts to server refusals and how NativePushService turns
 * incoming messages into notifications. State between these parts is kept in the native-push
 * shared preferences: the enabled flag, the origin and the binding. A message is shown only when
 * push is enabled with an origin and the account and chat are valid, and a message id is shown
 * only once.
 */
package online.sysalio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import unnamed.PushMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * Builds a push.commit request for the shared BINDING with the given ticket.
     */
    String commit(String id, String ticket) {
        return "{\"id\":\"" + id + "\",\"action\":\"push.commit\",\"binding\":\"" + BINDING + "\",\"ticket\":\"" + ticket + "\"}";
    }

    @Test
    public void tokenTicketCommitRegistersWithTheServer() throws Throwable {
        start();
        // Without ask, a missing notification permission ends push.token with CANCELLED; with ask
        // true, the permission is requested under code 13.
        assertEquals("CANCELLED", code(post("{\"id\":\"t0\",\"action\":\"push.token\"}")));
        List<JSONObject> token = post("{\"id\":\"t\",\"action\":\"push.token\",\"ask\":true}");
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("OK", code(token));
        // The OK reply carries both the token and a ticket that push.commit must echo back.
        String ticket = token.get(0).getString("ticket");
        // A wrong ticket is refused with CANCELLED, the right one is accepted once, and reusing it
        // is refused again.
        assertEquals("CANCELLED", code(post(commit("c0", ticket + "x"))));
        assertEquals("OK", code(post(commit("c1", ticket))));
        assertEquals("CANCELLED", code(post(commit("c2", ticket))));
        // The upload to the server happens in the background, so this polls up to 100 times,
        // settling 50 ms each time.
        for (int i = 0; i < 100 && !server.pushTokens.containsKey(BINDING); i++) settle(50);
        assertEquals(token.get(0).getString("token"), server.pushTokens.get(BINDING));
        // The default of true makes a missing enabled key fail the check, so disable must store
        // false; it also removes the stored binding.
        assertEquals("OK", code(post("{\"id\":\"d\",\"action\":\"push.disable\"}")));
        assertFalse(app.getSharedPreferences("native-push", 0).getBoolean("enabled", true));
        assertFalse(app.getSharedPreferences("native-push", 0).contains("binding"));
    }

    @Test
    public void theWorkerDropsARefusedBindingAndRetriesAnOverloadedServer() throws Throwable {
        grant(Manifest.permission.POST_NOTIFICATIONS);
        start();
        try {
            // With the server answering 503, the binding must stay stored and a retry must be
            // scheduled; finally resets the refusal for later tests.
            server.pushRefusal = 503;
            List<JSONObject> token = post("{\"id\":\"t\",\"action\":\"push.token\"}");
            assertEquals("OK", code(token));
            assertEquals("OK", code(post(commit("c", token.get(0).getString("ticket")))));
            java.util.concurrent.Future<?> work = null;
            // Polls until the work named sysalio-push-token is a pending ScheduledFuture with at
            // least 20 s left, meaning a scheduled retry rather than the first immediate run.
            for (int i = 0; i < 100 && (work == null || work.isDone() || ((java.util.concurrent.ScheduledFuture<?>) work).getDelay(java.util.concurrent.TimeUnit.SECONDS) < 20); i++) {
                settle(50);
                work = unnamed.PushWorkManager.instance.named.get("sysalio-push-token");
            }
            assertTrue(((java.util.concurrent.ScheduledFuture<?>) work).getDelay(java.util.concurrent.TimeUnit.SECONDS) >= 20);
            assertEquals(BINDING, app.getSharedPreferences("native-push", 0).getString("binding", ""));

            // A 401 instead makes the worker drop the binding from the preferences.
            server.pushRefusal = 401;
            token = post("{\"id\":\"t2\",\"action\":\"push.token\"}");
            assertEquals("OK", code(token));
            assertEquals("OK", code(post(commit("c2", token.get(0).getString("ticket")))));
            for (int i = 0; i < 100 && app.getSharedPreferences("native-push", 0).contains("binding"); i++) settle(50);
            assertFalse(app.getSharedPreferences("native-push", 0).contains("binding"));
        } finally {
            server.pushRefusal = 0;
        }
    }

    /**
     * Hands one push message carrying id, chat and account to a freshly set-up NativePushService.
     */
    void deliver(String id, String chat, String account) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("chat", chat);
        data.putString("account", account);
        Robolectric.setupService(NativePushService.class).onMessageReceived(new PushMessage(data));
    }

    @Test
    public void messagesNotifyOnceAndATapOpensTheirChat() throws Exception {
        start();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        deliver("m1", "-100", ACCOUNT);
        // Push is not enabled yet, so nothing is shown.
        assertEquals(0, notifications.size());
        app.getSharedPreferences("native-push", 0).edit().putBoolean("enabled", true).putString("origin", server.origin).commit();
        // With push enabled for the server origin, a non-hex account and a non-numeric chat are
        // both ignored.
        deliver("m1", "-100", "nothex");
        deliver("m1", "abc", ACCOUNT);
        assertEquals(0, notifications.size());
        deliver("m1", "-100", ACCOUNT);
        assertEquals(1, notifications.size());
        // After the user clears all notifications, redelivering m1 still shows nothing, so
        // duplicates are dropped by id and not by what is currently visible.
        app.getSystemService(NotificationManager.class).cancelAll();
        deliver("m1", "-100", ACCOUNT);
        assertEquals(0, notifications.size());
        deliver("m2", "-100", ACCOUNT);
        Notification shown = notifications.getAllNotifications().get(0);
        // An ordinary message uses the messages channel and a fixed notification text.
        assertEquals("Новое сообщение", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("messages", shown.getChannelId());
        Bundle quiet = new Bundle();
        for (String[] field : new String[][]{{"id", "q1"}, {"chat", "-300"}, {"account", ACCOUNT}, {"silent", "1"}})
            quiet.putString(field[0], field[1]);
        // silent set to 1 routes the message to the messages-quiet channel; the different chat
        // -300 gives a second notification.
        Robolectric.setupService(NativePushService.class).onMessageReceived(new PushMessage(quiet));
        assertEquals(2, notifications.size());
        assertTrue(notifications.getAllNotifications().stream().anyMatch(n -> n.getChannelId().equals("messages-quiet")));

        // Tapping opens a view intent for /client on the server origin with chat and account.
        // Delivered to the running activity, it passes the JSON-quoted link into page script.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        String link = server.origin + "/client?chat=-100&account=" + ACCOUNT;
        assertEquals(link, tap.getDataString());
        controller.newIntent(tap);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(org.json.JSONObject.quote(link)));
    }
}
