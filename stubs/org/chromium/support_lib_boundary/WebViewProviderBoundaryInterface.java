/*
 * Stand-in for the WebView provider's support-library glue: it records each web message listener
 * with its object name and origin rules, so the host can post messages to it.
 */
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);
}
