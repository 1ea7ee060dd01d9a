/*
 * Provider adapters cached per WebView.
 */
package unnamed;

import java.util.WeakHashMap;

public final class WebViewCompatCache {
    public static boolean cacheEnabled = true;
    public static final WeakHashMap adapters = new WeakHashMap();
}
