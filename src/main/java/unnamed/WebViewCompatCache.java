/*
 * Provider adapters cached per WebView.
 */
package unnamed;

import android.webkit.WebView;

import java.util.WeakHashMap;

public final class WebViewCompatCache {
    /**
     * A public switch that other code can turn off to bypass the adapter map.
     */
    public static boolean cacheEnabled = true;
    /**
     * Weak keys let an entry go once its WebView is no longer strongly reachable, so cached
     * adapters never keep a WebView alive.
     */
    public static final WeakHashMap<WebView, WebViewAdapter> adapters = new WeakHashMap<>();
}
