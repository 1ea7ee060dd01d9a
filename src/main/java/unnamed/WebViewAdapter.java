/*
 * Wraps the provider glue of one WebView.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewAdapter {
    public final WebViewProviderBoundaryInterface provider;

    public WebViewAdapter(WebViewProviderBoundaryInterface provider) {
        this.provider = provider;
    }
}
