/*
 * Stand-in for the WebView provider's factory: makes for each WebView a provider glue that
 * records its web message listeners, so the host can post to them from a page origin.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class WebViewProviderFactory {
    /** One registered listener: object name, origin rules and handler. */
    public static final class Registration {
        public final String name;
        public final List<String> originRules;
        public final InvocationHandler handler;

        Registration(String name, String[] originRules, InvocationHandler handler) {
            this.name = name;
            this.originRules = Arrays.asList(originRules);
            this.handler = handler;
        }

        /** Posts a message as a frame of the origin would; returns false when the rules refuse it. */
        public boolean post(String origin, String message, Consumer<String> reply) throws Throwable {
            if (!originRules.contains(origin)) return false;
            handler.invoke(null, null, new Object[]{message, origin, reply});
            return true;
        }
    }

    public static final List<Registration> registrations = new ArrayList<>();

    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (name, rules, handler) -> registrations.add(new Registration(name, rules, handler));
    }
}
