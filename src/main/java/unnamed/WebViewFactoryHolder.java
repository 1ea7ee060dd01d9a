/*
 * Holds the factory that makes the provider glue of a WebView.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderFactory;

public final class WebViewFactoryHolder {
    public static final WebViewProviderFactory factory = new WebViewProviderFactory();
}
