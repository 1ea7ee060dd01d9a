/*
 * Receives the page's capture context (JSON with account, chat and topic) before a camera file
 * input opens, tags the next capture record with it and the page origin, then opens the chooser.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

public final class CaptureCallback implements ValueCallback<String> {
    public final MainWebChromeClient chromeClient;
    public final WebView webView;
    public final String origin;
    public final ValueCallback valueCallback;
    public final WebChromeClient.FileChooserParams params;

    public CaptureCallback(MainWebChromeClient chromeClient, WebView webView, String origin,
            ValueCallback valueCallback, WebChromeClient.FileChooserParams params) {
        this.chromeClient = chromeClient;
        this.webView = webView;
        this.origin = origin;
        this.valueCallback = valueCallback;
        this.params = params;
    }

    @Override
    public void onReceiveValue(String value) {
        FileChooserHandler chooser = chromeClient.activity.fileChooser;
        chooser.sourceId = null;
        chooser.sourceName = null;
        chooser.sourceType = null;
        chooser.sourceSize = 0;
        try {
            // evaluateJavascript hands back the JSON text of the string that the page built.
            Object parsed = new org.json.JSONTokener(value).nextValue();
            JSONObject context = parsed instanceof String ? new JSONObject((String) parsed) : null;
            if (context != null && context.optString("account").matches("[a-f0-9]{48}")
                    && context.optString("chat").matches("-?[0-9]{1,20}")) {
                chooser.sourceId = context.optString("account");
                chooser.sourceName = context.optString("chat");
                chooser.sourceType = origin;
                chooser.sourceSize = context.optInt("topic");
            }
        } catch (Exception ignored) {}
        chooser.showChooser(valueCallback, params);
    }
}
