/*
 * Hosts one full-screen WebView that loads the web client and connects it to native features: a
 * message-listener bridge, a file chooser with camera capture, media and geolocation prompts, back
 * handling and an APK updater reached through the bridge. onCreate builds the root FrameLayout,
 * config and file chooser, then setupWebView sets up the WebView, registers the bridge and
 * clients, and picks the first URL from saved state, the launch intent or a stored origin. The
 * lifecycle callbacks keep a shared paused flag in step with the bridge and updater. Activity and
 * permission results are routed by request code to the pending callback they answer.
 */
package online.sysalio.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

import unnamed.BackResultCallback;
import unnamed.DownloadStartListener;
import unnamed.ChatConfig;
import unnamed.FileChooserHandler;
import unnamed.RetryClickListener;
import unnamed.JsReplyCallback;
import unnamed.AppConfig;
import unnamed.MainWebViewClient;
import unnamed.WebViewFeature;
import unnamed.WebViewFactoryHolder;
import unnamed.WebViewCompatCache;
import unnamed.DismissRunnable;
import unnamed.MainWebChromeClient;
import unnamed.ApkUpdater;
import unnamed.WebViewAdapter;
import unnamed.ListenerAdapter;
import unnamed.PermissionRunnable;
import unnamed.OriginParser;
import unnamed.LocationController;
import unnamed.FeatureFlags;
import unnamed.BackCompat;
import unnamed.OnBackCallback;
import unnamed.MessageListener;
import unnamed.InsetsListener;
import unnamed.WebNativeBridge;
import unnamed.NativeIntentCallback;

public class MainActivity extends Activity {
	public WebView webView;
	public FrameLayout rootLayout;
	public LinearLayout offlineLayout;
	public View customView;
	public WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Replaced by tryReservedAddress when the activity switches to the other host.
	 */
	public String homeUrl = "https://webapp.example/";
	/**
	 * Guards the one-time PermissionRunnable in onResume, so it runs on the first resume only.
	 */
	public boolean initialLoadDone;
	/**
	 * Deep link waiting to be handed to the page; set by onNewIntent and sent again by
	 * dispatchNativeIntent on every resume.
	 */
	public String pendingIntentUrl;
	/**
	 * Fallback origins already used, so each fallback host is tried at most once per activity
	 * instance.
	 */
	public final HashSet<String> reservedUrls = new HashSet<>();
	/**
	 * Held while the matching runtime permission is requested; answered in
	 * onRequestPermissionsResult or denied in onDestroy.
	 */
	public PermissionRequest pendingPermissionRequest;
	public GeolocationPermissions.Callback pendingGeoCallback;
	public String pendingGeoOrigin;
	public WebNativeBridge bridge;
	public FileChooserHandler fileChooser;
	public AppConfig appConfig;
	/**
	 * True while a back query waits for the page's answer; further back presses are ignored until
	 * then.
	 */
	public boolean backPending;
	/**
	 * Mirrors the activity lifecycle so setupWebView can put a newly built bridge into the paused
	 * state.
	 */
	public boolean paused;
	public long lastActionTime;
	public int actionCount;

	// Switches to the other host once per origin when the current one fails
	public static boolean tryReservedAddress(MainActivity activity) {
		HashSet<String> reservedUrls = activity.reservedUrls;
		if (activity.webView == null)
			return false;
		// A null WebView URL or an origin the parser rejects gives no fallback, and the method
		// returns false.
		String current = OriginParser.parse(activity.webView.getUrl());
		// An origin equal to the primary host maps to the reserve host, and any other origin maps
		// to the primary, each with a trailing slash.
		String fallback = current == null ? null
				: ("https://webapp.example".equals(current) ? "https://webapp-reserve.example" : "https://webapp.example")
				+ "/";
		// Each fallback origin is added once used, so after primary to reserve and reserve to
		// primary both are blocked; at most two switches happen.
		if (fallback == null || reservedUrls.contains(OriginParser.parse(fallback)))
			return false;
		reservedUrls.add(OriginParser.parse(fallback));
		activity.homeUrl = fallback;
		activity.webView.loadUrl(fallback);
		Toast.makeText(activity, "Открываем резервный адрес TG Online", Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * A URI counts as allowed only when OriginParser accepts its string; null is rejected before
	 * parsing.
	 */
	public static boolean isAllowedUri(Uri uri) {
		return uri != null && OriginParser.parse(uri.toString()) != null;
	}

	/**
	 * Ends the full-screen custom view: it removes the view, shows the WebView again, drops
	 * keep-screen-on and only then tells the WebChromeClient callback.
	 */
	public final void hideCustomView() {
		if (customView == null)
			return;
		rootLayout.removeView(customView);
		customView = null;
		webView.setVisibility(View.VISIBLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The field is cleared before the callback runs, so the callback is taken and notified
		// once.
		WebChromeClient.CustomViewCallback callback = customViewCallback;
		customViewCallback = null;
		if (callback != null)
			callback.onCustomViewHidden();
	}

	/**
	 * Needs rootLayout and appConfig to exist first; onCreate sets both before calling this.
	 */
	public final void setupWebView(Bundle state, Uri launchUri) {
		webView = new WebView(this);
		rootLayout.addView(webView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Same colour as the root layout and the offline view.
		webView.setBackgroundColor(Color.rgb(22, 34, 49));

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// file URLs are blocked while content URIs stay readable.
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// Lets media play without a user tap.
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setGeolocationEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		// Window-open requests from the page reach the WebChromeClient instead of replacing the
		// current page.
		settings.setSupportMultipleWindows(true);
		// Adds a marker token to the default user agent rather than replacing it.
		settings.setUserAgentString(settings.getUserAgentString() + " SysaLioAndroid/1.0.14");

		// Built before the listener registration below, because the MessageListener wraps this
		// bridge.
		bridge = new WebNativeBridge(this, webView, appConfig);
		if (FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
			// Exposes the native bridge to pages from the allowed origins
			Set<?> origins = OriginParser.allowedOrigins;
			MessageListener listener = new MessageListener(1, bridge);
			if (!WebViewFeature.WEB_MESSAGE_LISTENER.isSupportedByWebView())
				throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
			WebViewAdapter adapter;
			// Adapters are cached per WebView in a WeakHashMap, so an entry can go away once its
			// WebView is collected.
			if (WebViewFeature.PROVIDER_CACHE.isSupportedByWebView() && WebViewCompatCache.cacheEnabled) {
				WeakHashMap<WebView, WebViewAdapter> adapters = WebViewCompatCache.adapters;
				adapter = adapters.get(webView);
				if (adapter == null) {
					adapter = new WebViewAdapter(WebViewFactoryHolder.factory.createWebView(webView));
					adapters.put(webView, adapter);
				}
			} else
				adapter = new WebViewAdapter(WebViewFactoryHolder.factory.createWebView(webView));
			// Only frames whose origin matches these rules can post to the injected native object.
			String[] originRules = origins.toArray(new String[0]);
			adapter.provider.addWebMessageListener("SysaLioNative", originRules, new ListenerAdapter(new AppConfig(listener)));
		}
		CookieManager.getInstance().setAcceptCookie(true);
		// Third-party cookies are refused for this WebView, while first-party cookies stay
		// accepted.
		CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
		webView.setWebViewClient(new MainWebViewClient(this));
		webView.setWebChromeClient(new MainWebChromeClient(this));
		webView.setDownloadListener(new DownloadStartListener(this));
		// Repeats the suspend steps from onPause, so a WebView built while paused starts suspended
		// too.
		if (paused) {
			bridge.paused = true;
			ApkUpdater updater = bridge.updateController;
			updater.paused = true;
			updater.handler.removeCallbacks(updater.checkRunnable);
			if (!bridge.awaitingPermission)
				bridge.suspendSessions();
			bridge.persistState();
			webView.onPause();
		}
		// A non-null result from restoreState means the history was restored, so no URL is loaded.
		if (state != null && webView.restoreState(state) != null)
			return;
		String url;
		// An allowed launch URI wins; otherwise the origin stored in native-network preferences is
		// used, with the primary host as the default and as the fallback when the stored value
		// does not parse.
		if (isAllowedUri(launchUri))
			url = launchUri.toString();
		else {
			String origin = OriginParser.parse(getSharedPreferences("native-network", MODE_PRIVATE).getString("origin",
					"https://webapp.example/"));
			url = (origin == null ? "https://webapp.example" : origin) + "/";
		}
		webView.loadUrl(url);
	}

	/**
	 * Offers the pending deep link to the page's handler; the script yields true only when the
	 * handler exists and returns true, and false when it is missing or throws.
	 */
	public final void dispatchNativeIntent() {
		if (webView == null || pendingIntentUrl == null)
			return;
		// Keeps the WebView and URL as they are at call time for NativeIntentCallback, even if the
		// fields change before the reply.
		WebView target = webView;
		String url = pendingIntentUrl;
		target.evaluateJavascript("(()=>{try{return window.telegramHandleNativeIntent?.(" + JSONObject.quote(url)
						+ ")==true;}catch{return false;}})()",
				new NativeIntentCallback(this, target, url));
	}

	public final void openExternal(Uri uri) {
		if (uri == null)
			return;
		String scheme = uri.getScheme();
		// Any scheme outside this list, including a null scheme, is dropped silently.
		if (!Arrays.asList("https", "http", "tg", "mailto", "tel", "geo").contains(scheme))
			return;
		try {
			// The BROWSABLE category limits the target to activities that accept browsable links;
			// if none exists, a toast is shown.
			startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Нет приложения для этой ссылки", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Grants only if the activity is not finishing, the current page has an allowed origin and
	 * coarse location is held; a null page URL is checked as the primary home URL.
	 */
	public final void answerGeoPermission() {
		GeolocationPermissions.Callback callback = pendingGeoCallback;
		if (callback == null)
			return;
		boolean granted = !isFinishing()
				&& isAllowedUri(Uri.parse(webView.getUrl() == null ? "https://webapp.example/" : webView.getUrl()))
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// The third argument is false, so the decision is not retained and the page is asked again
		// next time.
		callback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * The pending field is cleared first, so a request is answered at most once.
	 */
	public final void answerMediaPermission() {
		PermissionRequest request = pendingPermissionRequest;
		pendingPermissionRequest = null;
		if (request == null)
			return;
		Uri origin = Uri.parse(webView.getUrl() == null ? "https://webapp.example/" : webView.getUrl());
		if (!isAllowedUri(origin)) {
			request.deny();
			return;
		}
		ArrayList<String> grant = new ArrayList<>();
		// Each resource is granted only when its Android permission is held; with audio and video
		// requested and only the microphone granted, just audio is granted.
		for (String resource : request.getResources())
			if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
					&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
					|| resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
					&& checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				grant.add(resource);
		// Nothing left to grant means a full deny instead of an empty grant.
		if (grant.isEmpty()) {
			request.deny();
			return;
		}
		request.grant(grant.toArray(new String[0]));
	}

	/**
	 * Back handling goes in order: close the custom view, then the offline view, then finish if
	 * there is no WebView; only after these is the page asked.
	 */
	public final void handleBack() {
		if (customView != null) {
			hideCustomView();
			return;
		}
		if (offlineLayout != null) {
			rootLayout.removeView(offlineLayout);
			offlineLayout = null;
			return;
		}
		if (webView == null) {
			finish();
			return;
		}
		if (backPending)
			return;
		backPending = true;
		WebView target = webView;
		target.evaluateJavascript("(()=>{try{return window.telegramHandleNativeBack?.()===true;}catch{return false;}})()",
				new BackResultCallback(this, target));
	}

	/**
	 * Does nothing if the overlay already exists; otherwise it is added last, so it covers the
	 * WebView.
	 */
	public final void showErrorView() {
		if (offlineLayout != null)
			return;
		offlineLayout = new LinearLayout(this);
		offlineLayout.setOrientation(LinearLayout.VERTICAL);
		offlineLayout.setGravity(Gravity.CENTER);
		offlineLayout.setPadding(32, 32, 32, 32);
		offlineLayout.setBackgroundColor(Color.rgb(22, 34, 49));

		TextView title = new TextView(this);
		title.setText("Не удалось подключиться. Проверьте интернет.");
		title.setTextColor(Color.WHITE);

		android.widget.Button retry = new android.widget.Button(this);
		retry.setText("Повторить");
		retry.setOnClickListener(new RetryClickListener(this));

		offlineLayout.addView(title);
		offlineLayout.addView(retry);
		rootLayout.addView(offlineLayout,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The updater check runs for every request code; only code 10, the file chooser result, goes
	 * on past it.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (bridge != null) {
			ApkUpdater updater = bridge.updateController;
			Context context = updater.activity;
			// Returning from the "install unknown apps" settings screen
			if (requestCode == 15 && updater.awaitingInstallPermission) {
				updater.awaitingInstallPermission = false;
				// If install permission is still missing, a long toast is shown; otherwise a
				// DismissRunnable runs on the updater executor.
				if (!context.getPackageManager().canRequestPackageInstalls())
					Toast.makeText(context,
							"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u043d\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0430. \u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f \u0441\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u043c.",
							Toast.LENGTH_LONG).show();
				else
					ApkUpdater.executor.execute(new DismissRunnable(updater, 1));
			}
		}
		if (requestCode != 10)
			return;
		FileChooserHandler chooser = fileChooser;
		AppConfig config = chooser.store;
		// Breaking out leaves filePathCallback and the capture fields as they are and goes
		// straight to the capture-ready event.
		handled: {
			// With no page callback, the capture is committed only when the result is OK and the
			// file is not empty; otherwise it is released. IOException is ignored, and the fields
			// are cleared either way.
			if (chooser.filePathCallback == null) {
				if (chooser.pendingRecord != null) {
					try {
						if (resultCode == RESULT_OK) {
							File capture = chooser.captureFile;
							if (capture != null && capture.length() > 0L)
								config.commitCapture(chooser.pendingRecord);
							else
								config.release(chooser.pendingRecord, true);
						} else
							config.release(chooser.pendingRecord, true);
					} catch (IOException ignored) {
					}
				}
				chooser.pendingRecord = null;
				chooser.captureFile = null;
				chooser.captureUri = null;
			} else {
				ArrayList<Uri> results = new ArrayList<>();
				// A non-empty camera file takes precedence over intent data; after that
				// multi-select ClipData is used, then a single data URI.
				if (resultCode == RESULT_OK) {
					File capture = chooser.captureFile;
					if (capture != null && capture.length() > 0L) {
						try (ParcelFileDescriptor descriptor = chooser.activity.getContentResolver()
								.openFileDescriptor(chooser.captureUri, "r")) {
							// Reopening the capture through the ContentResolver catches a null
							// descriptor or a zero stat size even when the file length looked
							// positive.
							if (descriptor == null || descriptor.getStatSize() == 0L)
								throw new IOException("empty capture");
							results.add(chooser.captureUri);
						} catch (IOException | RuntimeException e) {
							chooser.fail("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u043d\u0438\u043c\u043e\u043a. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u044f\u0442\u044c \u0444\u043e\u0442\u043e \u0435\u0449\u0451 \u0440\u0430\u0437.");
							break handled;
						}
					} else if (data != null) {
						if (data.getClipData() != null) {
							for (int index = 0; index < data.getClipData().getItemCount(); index++)
								results.add(data.getClipData().getItemAt(index).getUri());
						} else if (data.getData() != null)
							results.add(data.getData());
					}
				}
				// An unused capture file is deleted when nothing is returned.
				if (chooser.captureFile != null && results.isEmpty())
					chooser.captureFile.delete();
				ChatConfig pending = chooser.pendingRecord;
				if (pending != null) {
					try {
						// The second argument is true when nothing was returned to the page.
						config.release(pending, results.isEmpty());
					} catch (IOException ignored) {
					}
				}
				chooser.pendingRecord = null;
				chooser.captureFile = null;
				chooser.captureUri = null;
				ValueCallback<Uri[]> callback = chooser.filePathCallback;
				chooser.filePathCallback = null;
				// An empty result is sent as null, which WebView treats as a cancelled chooser.
				callback.onReceiveValue(results.isEmpty() ? null : results.toArray(new Uri[0]));
			}
		}
		// The page is told about the capture only when its origin is allowed.
		if (webView != null && OriginParser.parse(webView.getUrl()) != null)
			webView.evaluateJavascript("window.dispatchEvent(new Event('tg-native-capture-ready'))", null);
	}

	@Override
	public final void onBackPressed() {
		handleBack();
	}

	/**
	 * Order matters here: appConfig and fileChooser must exist before setupWebView, which passes
	 * appConfig to the bridge.
	 */
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		NativePushService.createChannels(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			BackCompat.register(getOnBackInvokedDispatcher(), new OnBackCallback(this));
		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.rgb(22, 34, 49));
		setContentView(rootLayout);
		rootLayout.setOnApplyWindowInsetsListener(new InsetsListener());
		rootLayout.requestApplyInsets();
		File cacheDir = getCacheDir();
		AppConfig config = new AppConfig();
		// Captures are kept in a subfolder of the app cache.
		config.captureDir = new File(cacheDir, "captures");
		appConfig = config;
		fileChooser = new FileChooserHandler(this, config);
		setupWebView(state, getIntent().getData());
	}

	/**
	 * Settles every outstanding WebView callback before the WebView is destroyed: media is denied,
	 * the chooser gets cleared or receives null, and geolocation is refused.
	 */
	@Override
	public final void onDestroy() {
		backPending = false;
		if (bridge != null)
			bridge.onDestroy();
		if (pendingPermissionRequest != null)
			pendingPermissionRequest.deny();
		if (fileChooser != null) {
			// cancel runs only when finishing; otherwise only the page callback gets null
			// and the capture state is kept.
			if (isFinishing())
				fileChooser.cancel();
			else {
				ValueCallback<Uri[]> callback = fileChooser.filePathCallback;
				fileChooser.filePathCallback = null;
				if (callback != null)
					callback.onReceiveValue(null);
			}
		}
		if (pendingGeoCallback != null)
			pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		hideCustomView();
		if (webView != null) {
			// The WebView is removed from the layout before destroy.
			rootLayout.removeView(webView);
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent; only allowed data URIs are stored
		// and dispatched.
		setIntent(intent);
		if (isAllowedUri(intent.getData())) {
			pendingIntentUrl = intent.getData().toString();
			dispatchNativeIntent();
		}
	}

	@Override
	public final void onPause() {
		paused = true;
		// The bridge is set together with webView in setupWebView, so it is non-null here.
		if (webView != null) {
			bridge.paused = true;
			ApkUpdater updater = bridge.updateController;
			updater.paused = true;
			updater.handler.removeCallbacks(updater.checkRunnable);
			// Sessions stay open while a bridge permission request is pending.
			if (!bridge.awaitingPermission)
				bridge.suspendSessions();
			bridge.persistState();
			webView.onPause();
		}
		// Flushes cookies to storage on every pause.
		CookieManager.getInstance().flush();
		super.onPause();
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Camera permission asked by the file chooser
		if (requestCode == 16) {
			FileChooserHandler chooser = fileChooser;
			if (chooser.filePathCallback != null)
				if (chooser.activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					chooser.openCamera();
				else
					chooser.fail("Разрешите доступ к камере, чтобы сделать фото");
			return;
		}
		if (bridge != null) {
			LocationController location = bridge.locationController;
			if (requestCode == 14) {
				JsReplyCallback reply = location.pendingCallback;
				if (reply != null) {
					String requestId = location.pendingId;
					// The pending fields are cleared before replying, so the reply is sent once.
					location.pendingCallback = null;
					location.pendingId = null;
					// Success needs both the location permission and location turned on; otherwise
					// LOCATION_DENIED is reported.
					boolean granted = LiveLocationService.hasLocationPermission(location.activity)
							&& location.isLocationEnabled();
					LocationController.sendReply(reply, requestId, granted, granted ? "OK" : "LOCATION_DENIED", null);
				}
			}
			if (requestCode == 13) {
				// The flag is cleared before the pending push request goes on, which also lets
				// onPause suspend sessions again.
				bridge.awaitingPermission = false;
				if (bridge.pendingPushId != null)
					bridge.requestPushToken();
			}
		}
		if (requestCode == 11)
			answerMediaPermission();
		if (requestCode == 12)
			answerGeoPermission();
	}

	/**
	 * Resumes the bridge and updater, reschedules the update check, offers any pending install,
	 * then resumes the WebView.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		paused = false;
		if (webView == null)
			return;
		bridge.paused = false;
		ApkUpdater updater = bridge.updateController;
		updater.paused = false;
		updater.scheduleCheck();
		if (updater.pendingInstall != null)
			updater.offerInstall(false);
		webView.onResume();
		if (!initialLoadDone) {
			initialLoadDone = true;
			// The origin is taken from the current page, then from the stored origin, then the
			// primary host.
			String origin = OriginParser.parse(webView.getUrl());
			if (origin == null)
				origin = OriginParser.parse(getSharedPreferences("native-network", MODE_PRIVATE).getString("origin",
						"https://webapp.example/"));
			if (origin == null)
				origin = "https://webapp.example";
			ApkUpdater.executor.execute(new PermissionRunnable(11, bridge.updateController, origin));
		}
		// The page is told about every resume, then gets another chance to take a pending deep
		// link.
		webView.evaluateJavascript("window.dispatchEvent(new Event(\"tg-native-resume\"))", null);
		dispatchNativeIntent();
	}

	@Override
	public final void onSaveInstanceState(Bundle state) {
		// The WebView state is written into the bundle that setupWebView later passes to
		// restoreState.
		if (webView != null)
			webView.saveState(state);
		super.onSaveInstanceState(state);
	}
}
