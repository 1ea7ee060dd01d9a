/*
 * Routes the embedded page's browser-level requests to the main activity: popup windows,
 * geolocation prompts, media permission requests, fullscreen views and file choosing. Geolocation
 * and file choosing proceed only for trusted origins; otherwise their callbacks get a negative
 * answer at once. The activity holds the shared state, such as the single pending geolocation
 * callback and the current fullscreen view. This client reads and replaces that state.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import online.sysalio.app.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // Only windows opened by a user gesture get a new view; returning false tells the web view
        // that no window was created.
        if (!isUserGesture) {
            return false;
        }
        WebView popupWebView = new WebView(this.activity);
        popupWebView.setWebViewClient(new PopupWebViewClient(this, popupWebView));
        ((WebView.WebViewTransport) message.obj).setWebView(popupWebView);
        message.sendToTarget();
        return true;
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        MainActivity mainActivity = this.activity;
        mainActivity.pendingGeoCallback = null;
        mainActivity.pendingGeoOrigin = null;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        MainActivity mainActivity = this.activity;
        if (!MainActivity.isAllowedUri(Uri.parse(origin))) {
            callback.invoke(origin, false, false);
            return;
        }
        // Only one geolocation prompt is kept, so an older pending callback is denied before it is
        // replaced and still gets an answer.
        GeolocationPermissions.Callback previousCallback = mainActivity.pendingGeoCallback;
        if (previousCallback != null) {
            previousCallback.invoke(mainActivity.pendingGeoOrigin, false, false);
        }
        mainActivity.pendingGeoOrigin = origin;
        mainActivity.pendingGeoCallback = callback;
        // Coarse location already granted is handled at once; otherwise both location permissions
        // are requested under request code 12.
        if (mainActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            mainActivity.answerGeoPermission();
        } else {
            mainActivity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 12);
        }
    }

    @Override
    public final void onHideCustomView() {
        this.activity.hideCustomView();
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        // The request is handled by a runnable on the UI thread rather than inside this callback.
        this.activity.runOnUiThread(new FirebaseTaskRunnable(9, this, permissionRequest));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.pendingPermissionRequest == permissionRequest) {
            mainActivity.pendingPermissionRequest = null;
        }
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        MainActivity mainActivity = this.activity;
        // Only one custom view may be shown; a second one is refused by telling its callback that
        // it is already hidden.
        if (mainActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        // The view fills the container, the normal content is set to gone, and the screen is kept
        // on while the view is shown.
        mainActivity.rootLayout.addView(view,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mainActivity.webView.setVisibility(View.GONE);
        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        String url = webView.getUrl();
        // A page without a URL is checked against a fixed default address instead.
        if (url == null) {
            url = "https://webapp.example/";
        }
        if (!MainActivity.isAllowedUri(Uri.parse(url))) {
            // Passing null cancels the chooser; returning true marks the callback as taken over by
            // this client.
            valueCallback.onReceiveValue(null);
            return true;
        }
        if (fileChooserParams.isCaptureEnabled()) {
            String origin = OriginParser.normalize(webView.getUrl());
            webView.evaluateJavascript("JSON.stringify(window.telegramAttachmentCaptureContext?.()||null)", new CaptureCallback(this, webView, origin, valueCallback, fileChooserParams));
            return true;
        }
        this.activity.fileChooser.showChooser(valueCallback, fileChooserParams);
        return true;
    }
}
