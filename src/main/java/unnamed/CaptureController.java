/*
 * Serves the page's capture.* requests from the capture store on one background thread.
 * resetAll raises generation and sets cancelled, so replies of older requests are dropped.
 */
package unnamed;

import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import online.sysalio.app.MainActivity;

public final class CaptureController {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public final MainActivity activity;
    public final WebView webView;
    public final AppConfig config;
    public volatile int generation;
    public volatile boolean cancelled;

    public CaptureController(MainActivity activity, WebView webView, AppConfig config) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
    }
}
