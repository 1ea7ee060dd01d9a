/*
 * Tests the activity that hosts the web app in a WebView. They cover the start URL and user agent
 * marker, the registered SysaLioNative bridge and its allowed origins, deep links, and the
 * reserve-host fallback and offline view when loads fail. They also cover link and popup routing,
 * the order of back handling, page permission requests, downloads and window insets. Each test
 * starts the activity through the inherited helpers and inspects the Robolectric shadows of the
 * app, activity and WebView. Where the activity waits for the page, the test takes the callback of
 * the last evaluated script and supplies the page's reply by hand.
 */
package online.sysalio.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.chromium.support_lib_boundary.WebViewProviderFactory;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTest {
    /**
     * A load failure with code -2 and description "offline", passed to onReceivedError.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "offline"; }
    };

    /**
     * The next activity started through the app context, or null when none is left.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensTheStoredOriginWithMarkerAndBridge() throws Throwable {
        start();
        // With no deep link, the stored origin (the test server) is loaded at its root.
        assertEquals(server.origin + "/", shadowOf(activity.webView).getLastLoadedUrl());
        // The default user agent is kept, with " SysaLioAndroid/1.0.14" appended as a marker.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" SysaLioAndroid/1.0.14"));
        // The last registration is the bridge. It accepts the main, reserve and test server
        // origins and returns false for a post from an unlisted origin.
        WebViewProviderFactory.Registration bridge = WebViewProviderFactory.registrations.get(WebViewProviderFactory.registrations.size() - 1);
        assertEquals("SysaLioNative", bridge.name);
        assertTrue(bridge.originRules.containsAll(List.of("https://webapp.example", "https://webapp-reserve.example", server.origin)));
        assertFalse(bridge.post("https://evil.example", "{}", reply -> { }));
    }

    @Test
    public void deepLinksOpenOrAreOfferedToThePage() {
        // A deep link on an allowed host is loaded directly at start.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/chat/5")));
        assertEquals("https://webapp.example/chat/5", shadowOf(activity.webView).getLastLoadedUrl());
        ShadowWebView web = shadowOf(activity.webView);
        // Later intents are offered to the page rather than loaded: a foreign host is not offered,
        // and an allowed URL is passed to the page handler as a JSON-quoted string.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x")));
        assertFalse(web.getLastEvaluatedJavascript().contains("evil"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/chat/6")));
        assertTrue(web.getLastEvaluatedJavascript().contains("telegramHandleNativeIntent?.(\"https:\\/\\/webapp.example\\/chat\\/6\")"));
        // Not taken yet: offered again on resume; refused by the page: loaded instead.
        controller.pause().resume();
        assertTrue(web.getLastEvaluatedJavascript().contains("chat\\/6"));
        // When the page answers false, the activity loads the URL itself and clears the pending
        // link.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("https://webapp.example/chat/6", web.getLastLoadedUrl());
        assertNull(activity.pendingIntentUrl);
    }

    @Test
    public void failedLoadsTryTheOtherHostOnceThenShowTheOfflineView() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.example/")));
        WebView web = activity.webView;
        // A failed subresource (not the main frame) leaves the loaded URL unchanged.
        shadowOf(web).getWebViewClient().onReceivedError(web, Launcher.request("https://webapp.example/x.png", false), ERROR);
        assertEquals("https://webapp.example/", shadowOf(web).getLastLoadedUrl());
        // A failed main frame on the main host switches to the reserve host with a toast. A
        // failure there switches back, and only a second failure on the main host shows the
        // offline view.
        shadowOf(web).getWebViewClient().onReceivedError(web, Launcher.request("https://webapp.example/", true), ERROR);
        assertEquals("https://webapp-reserve.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Открываем резервный адрес TG Online", ShadowToast.getTextOfLatestToast());
        shadowOf(web).getWebViewClient().onReceivedError(web, Launcher.request("https://webapp-reserve.example/", true), ERROR);
        assertEquals("https://webapp.example/", shadowOf(web).getLastLoadedUrl());
        assertNull(activity.offlineLayout);
        shadowOf(web).getWebViewClient().onReceivedError(web, Launcher.request("https://webapp.example/", true), ERROR);
        LinearLayout offline = activity.offlineLayout;
        // The retry button is the offline layout's second child. Clicking it removes the layout
        // and reloads the main host, even though the WebView was left on about:blank.
        Button retry = (Button) offline.getChildAt(1);
        assertEquals("Повторить", retry.getText().toString());
        web.loadUrl("about:blank");
        retry.performClick();
        assertNull(activity.offlineLayout);
        assertEquals("https://webapp.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksStayOrGoOutAndPopupsGoOut() {
        start();
        WebView web = activity.webView;
        // A same-host link stays in the WebView (false); every other URL in this list is taken
        // over (true).
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request("https://webapp.example/a", true)));
        for (String url : new String[]{"https://example.org/", "tg://resolve?domain=x", "mailto:a@b.c", "javascript:alert(1)", "file:///etc/passwd"})
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request(url, true)));
        List<String> opened = new ArrayList<>();
        // Only https, tg and mailto produce BROWSABLE view intents; the javascript: and file:
        // links are overridden but open nothing.
        for (Intent intent; (intent = started()) != null; ) {
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
            opened.add(intent.getData().getScheme());
        }
        assertEquals(java.util.Set.of("https", "tg", "mailto"), new java.util.HashSet<>(opened));

        // A window request without a user gesture is refused; with a gesture, the client returns a
        // new WebView through the transport message.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
        Message message = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, web.new WebViewTransport());
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // The popup's first navigation goes to an external activity, and the popup WebView is then
        // destroyed.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Launcher.request("https://example.org/p", true)));
        assertEquals("https://example.org/p", started().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void backClosesFullScreenThenOfflineThenAsksThePage() {
        start();
        ShadowWebView web = shadowOf(activity.webView);
        View video = new View(activity), second = new View(activity);
        boolean[] hidden = new boolean[2];
        web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        web.getWebChromeClient().onShowCustomView(second, () -> hidden[1] = true);
        // A second full-screen view while one is already shown is dismissed at once through its
        // own hide callback, and the WebView stays hidden.
        assertTrue(hidden[1]);
        assertEquals(View.GONE, activity.webView.getVisibility());
        // Back closes the full-screen view first, then the offline view, and only then asks the
        // page.
        activity.showErrorView();
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        activity.onBackPressed();
        assertNull(activity.offlineLayout);
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("telegramHandleNativeBack"));
        // A page answer of true consumes back. With false, the WebView goes back if it has
        // history; otherwise the activity finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagePermissionsNeedAnAllowedOriginAndTheAndroidPermission() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        ShadowWebView web = shadowOf(activity.webView);
        List<String> granted = new ArrayList<>();
        // The page asks for microphone and camera from the server origin. Only camera was granted
        // to the app, so audio goes to a runtime request (code 11) that is denied, and only video
        // is granted to the page.
        web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(server.origin); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.addAll(Arrays.asList(resources)); }
            public void deny() { granted.add("denied"); }
        });
        idle();
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
        List<String> geo = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> geo.add(origin + " " + allow);
        // Geolocation is refused for an unlisted origin and allowed for the server origin.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.example", callback);
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(server.origin, callback);
        assertEquals(List.of("https://evil.example false", server.origin + " true"), geo);
    }

    @Test
    public void downloadsOfAllowedUrlsAreQueued() {
        start();
        // An allowed URL is queued with DownloadManager and a toast is shown; an unlisted host is
        // not queued but opened in another app.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(server.origin + "/files/a.pdf", "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("Файл скачивается", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.org/b.pdf", "UA", null, "application/pdf", 10);
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("https://example.org/b.pdf", started().getDataString());
    }

    @Test
    public void insetsPadTheContent() {
        start();
        // System bar insets of 1, 2, 3 and 4 (left, top, right, bottom) become the root layout's
        // padding on the same sides.
        WindowInsets insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        activity.rootLayout.dispatchApplyWindowInsets(insets);
        assertEquals(List.of(1, 2, 3, 4), List.of(activity.rootLayout.getPaddingLeft(), activity.rootLayout.getPaddingTop(),
                activity.rootLayout.getPaddingRight(), activity.rootLayout.getPaddingBottom()));
    }
}
