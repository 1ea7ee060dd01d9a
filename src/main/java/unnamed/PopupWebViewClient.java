/*
 * Client of a popup window: its first URL goes to openExternal and the popup is dropped.
 */
package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PopupWebViewClient extends WebViewClient {
    public final MainWebChromeClient client;
    public final WebView popup;

    public PopupWebViewClient(MainWebChromeClient client, WebView popup) {
        this.client = client;
        this.popup = popup;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        client.activity.openExternal(request.getUrl());
        popup.destroy();
        return true;
    }
}
