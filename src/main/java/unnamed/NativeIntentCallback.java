/*
 * The page's answer to a deep link: true clears pendingIntentUrl when it is unchanged; false loads
 * the URL in the WebView.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import online.sysalio.app.MainActivity;

public final class NativeIntentCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView target;
    public final String url;

    public NativeIntentCallback(MainActivity activity, WebView target, String url) {
        this.activity = activity;
        this.target = target;
        this.url = url;
    }

    @Override
    public void onReceiveValue(String value) {
        if (url.equals(activity.pendingIntentUrl)) activity.pendingIntentUrl = null;
        if (!"true".equals(value)) target.loadUrl(url);
    }
}
