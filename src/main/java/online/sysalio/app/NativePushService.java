/*
 * Turns each accepted push message into a generic new-message notification that opens MainActivity
 * on a deep link to the chat. A message is dropped unless push is enabled in the native-push
 * preferences and notifications are allowed. The payload is then checked, deduplicated per account
 * and chat in a second preferences file, and posted on one of the two channels created here. A
 * token change sets a flag and queues PushTokenWorker.
 */
package online.sysalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.PushMessage;
import unnamed.DataMap;
import unnamed.OriginParser;
import unnamed.PushData;

public final class NativePushService extends FirebaseMessagingService {
	/**
	 * Called from MainActivity.onCreate and before each notification; creating a channel whose id
	 * already exists does not create a second one.
	 */
	public static void createChannels(ContextWrapper context) {
		context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
			"messages",
			"Сообщения",
			NotificationManager.IMPORTANCE_DEFAULT
		));
		NotificationChannel quiet = new NotificationChannel(
			"messages-quiet",
			"Тихие сообщения",
			NotificationManager.IMPORTANCE_LOW
		);
		// The quiet channel has low importance, no sound and no vibration.
		quiet.setSound(null, null);
		quiet.enableVibration(false);
		context.getSystemService(NotificationManager.class).createNotificationChannel(quiet);
	}

	@Override
	public final void onMessageReceived(PushMessage message) {
		if (!getSharedPreferences("native-push", MODE_PRIVATE).getBoolean("enabled", false)) return;
		NotificationManager notifications = getSystemService(NotificationManager.class);
		if (!notifications.areNotificationsEnabled())
			return;
		// The data map is built once from the bundle, keeping string values and skipping GCM and
		// Firebase bookkeeping keys.
		if (message.data == null) {
			PushData data = new PushData(0);
			BaseBundle bundle = message.bundle;
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String
					&& !key.startsWith("google.") && !key.startsWith("gcm.")
					&& !key.equals("from") && !key.equals("message_type")
					&& !key.equals("collapse_key"))
					data.put(key, (String) value);
			}
			message.data = data;
		}
		DataMap data = message.data;
		String id = data.get("id");
		String chat = data.get("chat");
		// The id must be at most 256 chars, and chat 1 to 30 digits with an optional minus, so
		// -100123 passes and abc is rejected.
		if (id == null || id.length() > 256 || chat == null || !chat.matches("-?[0-9]{1,30}"))
			return;
		createChannels(this);
		String account = data.get("account");
		// The account must be exactly 48 lowercase hex digits.
		if (account == null || !account.matches("[a-f0-9]{48}"))
			return;
		// Skip a message id already shown for this account and chat
		String deduplicationKey = account + ":" + chat;
		SharedPreferences seen = getSharedPreferences("native-push-seen", MODE_PRIVATE);
		// Only the last id per account and chat is stored, so a repeat is skipped only when
		// nothing newer came in between.
		if (id.equals(seen.getString(deduplicationKey, null))) return;
		SharedPreferences.Editor seenEditor = seen.edit();
		// Once 128 keys are stored, the whole store is cleared before the new key is added, so the
		// store stays at most 128 keys.
		if (seen.getAll().size() >= 128) seenEditor.clear();
		seenEditor.putString(deduplicationKey, id).apply();
		String origin = OriginParser.parse(getSharedPreferences("native-push", MODE_PRIVATE).getString("origin", "https://webapp.example"));
		if (origin == null) return;
		Uri uri = Uri.parse(origin + "/client").buildUpon()
			.appendQueryParameter("chat", chat)
			.appendQueryParameter("account", account)
			.build();
		Intent opening = new Intent(this, MainActivity.class)
			.setData(uri)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code comes from the id hash, so different ids usually get separate
		// PendingIntents.
		PendingIntent pendingOpening = PendingIntent.getActivity(
			this,
			id.hashCode(),
			opening,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		// A silent value of exactly "1" selects the quiet channel.
		Notification.Builder notification = new Notification.Builder(this, "1".equals(data.get("silent")) ? "messages-quiet" : "messages")
			.setSmallIcon(R.drawable.ic_notification)
			.setContentTitle("SysaLio")
			.setContentText("Новое сообщение")
			.setContentIntent(pendingOpening)
			.setAutoCancel(true)
			.setOnlyAlertOnce(false)
			.setCategory(Notification.CATEGORY_MESSAGE);
		// The tag is per account and chat, so a newer message replaces the earlier notification
		// for that chat.
		String notificationTag = account + ":" + chat;
		try {
			// If notify throws SecurityException, the notification is dropped.
			notifications.notify(notificationTag, notificationTag.hashCode(), notification.build());
		} catch (SecurityException ignored) {}
	}

	@Override
	public final void onNewToken() {
		getSharedPreferences("native-push", MODE_PRIVATE).edit().putBoolean("tokenChanged", true).apply();
		PushTokenWorker.enqueueRefresh(this);
	}
}
