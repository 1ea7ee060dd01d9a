/*
 * Keeps allowed URLs in the WebView and hands others to openExternal; a failed main-frame load
 * shows the offline view and tries the reserve host.
 */
package unnamed;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import online.sysalio.app.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (MainActivity.isAllowedUri(request.getUrl())) return false;
        activity.openExternal(request.getUrl());
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) return;
        if (!MainActivity.tryReservedAddress(activity)) activity.showErrorView();
    }
}
