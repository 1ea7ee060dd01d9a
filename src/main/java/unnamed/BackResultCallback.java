/*
 * The page's answer to a back query: true means the page handled it; otherwise the WebView goes
 * back in history or the activity finishes.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import online.sysalio.app.MainActivity;

public final class BackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView target;

    public BackResultCallback(MainActivity activity, WebView target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onReceiveValue(String value) {
        activity.backPending = false;
        if ("true".equals(value) || activity.webView != target) return;
        if (target.canGoBack()) target.goBack();
        else activity.finish();
    }
}
