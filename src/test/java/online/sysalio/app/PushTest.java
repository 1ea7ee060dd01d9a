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
    String commit(String id, String ticket) {
        return "{\"id\":\"" + id + "\",\"action\":\"push.commit\",\"binding\":\"" + BINDING + "\",\"ticket\":\"" + ticket + "\"}";
    }

    @Test
    public void tokenTicketCommitRegistersWithTheServer() throws Throwable {
        start();
        assertEquals("CANCELLED", code(post("{\"id\":\"t0\",\"action\":\"push.token\"}")));
        List<JSONObject> token = post("{\"id\":\"t\",\"action\":\"push.token\",\"ask\":true}");
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals("OK", code(token));
        String ticket = token.get(0).getString("ticket");
        assertEquals("CANCELLED", code(post(commit("c0", ticket + "x"))));
        assertEquals("OK", code(post(commit("c1", ticket))));
        assertEquals("CANCELLED", code(post(commit("c2", ticket))));
        for (int i = 0; i < 100 && !server.pushTokens.containsKey(BINDING); i++) settle(50);
        assertEquals(token.get(0).getString("token"), server.pushTokens.get(BINDING));
        assertEquals("OK", code(post("{\"id\":\"d\",\"action\":\"push.disable\"}")));
        assertFalse(app.getSharedPreferences("native-push", 0).getBoolean("enabled", true));
        assertFalse(app.getSharedPreferences("native-push", 0).contains("binding"));
    }

    void deliver(String id, String chat, String account) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("chat", chat);
        data.putString("account", account);
        Robolectric.setupService(NativePushService.class).c(new PushMessage(data));
    }

    @Test
    public void messagesNotifyOnceAndATapOpensTheirChat() throws Exception {
        start();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        deliver("m1", "-100", ACCOUNT);
        assertEquals(0, notifications.size());
        app.getSharedPreferences("native-push", 0).edit().putBoolean("enabled", true).putString("origin", server.origin).commit();
        deliver("m1", "-100", "nothex");
        deliver("m1", "abc", ACCOUNT);
        assertEquals(0, notifications.size());
        deliver("m1", "-100", ACCOUNT);
        assertEquals(1, notifications.size());
        app.getSystemService(NotificationManager.class).cancelAll();
        deliver("m1", "-100", ACCOUNT);
        assertEquals(0, notifications.size());
        deliver("m2", "-100", ACCOUNT);
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Новое сообщение", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        String link = server.origin + "/client?chat=-100&account=" + ACCOUNT;
        assertEquals(link, tap.getDataString());
        controller.newIntent(tap);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(org.json.JSONObject.quote(link)));
    }
}
