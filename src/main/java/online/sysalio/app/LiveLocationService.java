/*
 * Runs a started-only foreground service that shares the device location for one session.
 * onStartCommand checks an incoming session (binding, expiry, origin), saves it to the
 * "live-location" preferences, then always reloads the session from those preferences, so a
 * redelivered or null restart intent resumes the same session. GPS and network updates only
 * refresh lastLocation; sendState picks a stop, update or ping action and hands a JSON body to a
 * single-thread executor through LocationUpdateTask. stopSharing wipes the preferences and the
 * static sharing flag, and getStatus reports the session from both.
 */
package online.sysalio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IndexedRunnable;
import unnamed.LocationUpdateTask;
import unnamed.ServiceForegroundHelper;
import unnamed.UrlSanitizer;

public final class LiveLocationService extends Service implements LocationListener {
	/**
	 * Static and volatile, so getStatus can read it from the activity without a service instance.
	 */
	public static volatile boolean sharing;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final IndexedRunnable tickRunnable = new IndexedRunnable(1, this);
	public SharedPreferences prefs;
	public LocationManager locationManager;
	public Location lastLocation;
	/**
	 * Both are SystemClock.elapsedRealtime milliseconds, not wall-clock time.
	 */
	public long nextRequestTime, lastPingTime;
	public int attempts;
	public String origin = "https://app.example", binding = "";
	public String notificationText = "Получение геопозиции…";
	/**
	 * requestPending allows one in-flight request at a time; stopping means the next request sends
	 * "stop" instead of a location.
	 */
	public boolean requestPending, stopping;

	public static void createNotificationChannel(ContextWrapper c) {
		var ch = new NotificationChannel("live-location", "Трансляция геопозиции", NotificationManager.IMPORTANCE_LOW);
		ch.setSound(null, null);
		ch.enableVibration(false);
		c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
	}

	public static boolean hasLocationPermission(ContextWrapper c) {
		return c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Reports running only when the service flag is set and the stored expiry, in epoch seconds,
	 * is still in the future; otherwise the result holds just running=false.
	 */
	public static JSONObject getStatus(MainActivity activity) throws JSONException {
		var prefs = activity.getSharedPreferences("live-location", MODE_PRIVATE);
		var running = sharing && prefs.getLong("expires", 0) > System.currentTimeMillis() / 1000;
		var out = new JSONObject().put("running", running);
		if (running) {
			out.put("account", prefs.getString("account", ""))
					.put("chat", prefs.getString("chat", ""))
					.put("message", prefs.getInt("message", 0))
					.put("expires", prefs.getLong("expires", 0))
					.put("stopping", prefs.getBoolean("stopping", false));
		}
		return out;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		// Returning null makes the service start-only.
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("live-location", MODE_PRIVATE);
		locationManager = getSystemService(LocationManager.class);
		createNotificationChannel(this);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Without coarse or fine permission the session ends and its saved state is cleared.
			if (!hasLocationPermission(this)) {
				stopSharing();
				return START_NOT_STICKY;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ServiceForegroundHelper.start(this, buildNotification());
			} else {
				//noinspection deprecation
				startForeground(4206, buildNotification());
			}
			// Only intents carrying "binding" open a session; the notification's STOP intent and
			// null restart intents fall through to the saved state.
			if (intent != null && intent.hasExtra("binding")) {
				var requestedBinding = intent.getStringExtra("binding");
				var requestedExpires = intent.getLongExtra("expires", 0);
				// A missing origin falls back to the default; a null result from normalizeOrigin
				// rejects the request.
				var requestedOrigin = UrlSanitizer.normalizeOrigin(
						intent.getStringExtra("origin") == null
								? "https://app.example"
								: intent.getStringExtra("origin"));
				if (requestedOrigin == null) {
					stopSharing();
					return START_NOT_STICKY;
				}
				// Needs a 43-character binding and an expiry at most 8 h 60 s ahead, e.g. now=1000
				// s allows 1001 to 29860.
				if (requestedBinding == null || !requestedBinding.matches("[A-Za-z0-9_-]{43}") ||
						requestedExpires <= System.currentTimeMillis() / 1000 ||
						requestedExpires > System.currentTimeMillis() / 1000 + 8 * 3600 + 60) {
					stopSharing();
					return START_NOT_STICKY;
				}
				// A different session already running is left untouched and the new request is not
				// saved, nor kept to be redelivered after a restart that has no session to refuse it.
				if (sharing && (!binding.equals(requestedBinding) || !origin.equals(requestedOrigin)))
					return START_NOT_STICKY;
				// commit is synchronous, so the reads below see these values; a failed write goes
				// through the catch and ends sharing.
				if (!prefs.edit()
						.putString("origin", requestedOrigin)
						.putString("binding", requestedBinding)
						.putString("account", intent.getStringExtra("account"))
						.putString("chat", intent.getStringExtra("chat"))
						.putInt("message", intent.getIntExtra("message", 0))
						.putLong("expires", requestedExpires)
						.putBoolean("stopping", false)
						.commit())
					throw new IllegalStateException("Location state could not be saved");
			}
			binding = prefs.getString("binding", "");
			stopping = prefs.getBoolean("stopping", false);
			origin = UrlSanitizer.normalizeOrigin(prefs.getString("origin", "https://app.example"));
			if (origin == null) {
				stopSharing();
				return START_NOT_STICKY;
			}
			// Repeats the checks on stored state, which is all a null restart intent provides.
			if (!binding.matches("[A-Za-z0-9_-]{43}") || prefs.getLong("expires", 0) <= System.currentTimeMillis() / 1000) {
				stopSharing();
				return START_NOT_STICKY;
			}
			sharing = true;
			// Rebuilt because origin may have changed the notification's open link.
			getSystemService(NotificationManager.class).notify(4206, buildNotification());
			// Stopping is persisted and location updates end, but the tick keeps running so a
			// "stop" request can still be sent.
			if (intent != null && "online.sysalio.app.STOP_LOCATION".equals(intent.getAction())) {
				stopping = true;
				prefs.edit().putBoolean("stopping", true).apply();
				locationManager.removeUpdates(this);
				updateNotificationText("Остановка трансляции…");
			} else if (!stopping) {
				for (var provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
					try {
						if (locationManager.isProviderEnabled(provider) || !locationManager.isLocationEnabled()) {
							// Asks for updates at most every 10000 ms or 5 m; a disabled or
							// missing provider is skipped, unless location is off altogether: the
							// providers then send once it is turned on.
							locationManager.requestLocationUpdates(provider, 10000, 5, this);
							var last = locationManager.getLastKnownLocation(provider);
							// A cached fix is adopted only if it is under 60 s old.
							if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() < 60_000_000_000L)
								lastLocation = last;
						}
					} catch (SecurityException | IllegalArgumentException ignored) {}
				}
			}
			// Removing before posting keeps a single pending tick.
			mainHandler.removeCallbacks(tickRunnable);
			mainHandler.post(tickRunnable);
			return START_REDELIVER_INTENT;
		} catch (Exception e) {
			stopSharing();
			return START_NOT_STICKY;
		}
	}

	public final void stopSharing() {
		sharing = false;
		mainHandler.removeCallbacksAndMessages(null);
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception ignored) {}
		}
		// Clearing the preferences makes getStatus report not running and makes a later restart
		// fail the binding check.
		if (prefs != null)
			prefs.edit().clear().apply();
		stopForeground(STOP_FOREGROUND_REMOVE);
		stopSelf();
	}

	public final Notification buildNotification() {
		// FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
		var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
				.setData(Uri.parse(origin + "/client")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		var stop = PendingIntent.getService(this, 0, new Intent(this, LiveLocationService.class)
						.setAction("online.sysalio.app.STOP_LOCATION"),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new Notification.Builder(this, "live-location")
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("SysaLio · Геопозиция")
				.setContentText(notificationText)
				.setContentIntent(open)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.addAction(new Notification.Action.Builder(null, "Остановить", stop).build())
				.build();
	}

	public final void updateNotificationText(String text) {
		// Skips the notify call when the text is unchanged.
		if (text.equals(notificationText)) return;
		notificationText = text;
		getSystemService(NotificationManager.class).notify(4206, buildNotification());
	}

	@Override
	public final void onLocationChanged(Location location) {
		// Only stored; sending happens on the next sendState.
		lastLocation = location;
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public final void onProviderEnabled(String provider) {}

	@Override
	public final void onProviderDisabled(String provider) {
		if (sharing && !stopping)
			updateNotificationText("Геопозиция отключена · ожидаем включения");
	}

	public final void sendState() {
		if (!sharing) return;
		// Expiry ends the session outright, even while a stop is pending.
		if (prefs.getLong("expires", 0) <= System.currentTimeMillis() / 1000) {
			stopSharing();
			return;
		}
		// Revoked permission turns the session into stopping, so the next request sends "stop".
		if (!hasLocationPermission(this) && !stopping) {
			stopping = true;
			prefs.edit().putBoolean("stopping", true).apply();
			locationManager.removeUpdates(this);
			updateNotificationText("Геопозиция отключена · останавливаем трансляцию");
		}
		// Waits while a request is in flight or until elapsedRealtime reaches nextRequestTime.
		if (requestPending || SystemClock.elapsedRealtime() < nextRequestTime) return;
		var locationRecent = lastLocation != null &&
				SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos() < 120_000_000_000L;
		// Stop takes priority, then a fix under 120 s old; e.g. a 90 s-old fix gives "update", a
		// 130 s-old one gives "ping".
		var action = stopping ? "stop" : locationRecent ? "update" : "ping";
		// Pings go out at most once per 60 s.
		if (action.equals("ping") && SystemClock.elapsedRealtime() - lastPingTime < 60_000) return;
		if (action.equals("ping")) {
			lastPingTime = SystemClock.elapsedRealtime();
			updateNotificationText("Ожидание геопозиции…");
		}
		// Copies taken now so the background task uses the values of this call, even if
		// onStartCommand changes the fields later.
		var currentBinding = binding;
		var currentOrigin = origin;
		var currentStopping = stopping;
		var body = new JSONObject();
		// JSONObject.put throws on NaN or infinite coordinates; the tick is then skipped.
		try {
			body.put("binding", currentBinding).put("action", action);
			if (action.equals("update"))
				body.put("latitude", lastLocation.getLatitude()).put("longitude", lastLocation.getLongitude());
		} catch (Exception ignored) {
			return;
		}
		requestPending = true;
		executor.execute(new LocationUpdateTask(this, body, currentOrigin, currentBinding, currentStopping, action));
	}

	@Override
	public final void onDestroy() {
		// Unlike stopSharing, the preferences are kept, so a restart can resume the session;
		// shutdownNow interrupts any running request.
		sharing = false;
		mainHandler.removeCallbacksAndMessages(null);
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(this);
			} catch (Exception ignored) {}
		}
		executor.shutdownNow();
		super.onDestroy();
	}

}
