/*
 * WebView features as the provider reports them.
 */
package unnamed;

public enum WebViewFeature {
    WEB_MESSAGE_LISTENER,
    PROVIDER_CACHE;

    public final boolean isSupportedByWebView() {
        return FeatureFlags.isFeatureSupported(name()) || this == PROVIDER_CACHE;
    }
}
