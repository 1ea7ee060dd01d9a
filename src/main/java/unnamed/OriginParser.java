/*
 * One origin rule: an http(s) URL's scheme://host[:port] when it is one of the allowed origins,
 * else null. The allowed origins are the web app's hosts and the one origin the
 * "sysalio.origin" system property names for this machine.
 */
package unnamed;

import android.net.Uri;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class OriginParser {
    public static final LinkedHashSet<String> allowedOrigins = new LinkedHashSet<>();

    static {
        allowedOrigins.add("https://webapp.example");
        allowedOrigins.add("https://webapp-reserve.example");
        String local = normalize(System.getProperty("sysalio.origin"));
        if (local != null) allowedOrigins.add(local);
    }

    /** scheme://host[:port] of an http(s) URL, or null. */
    public static String normalize(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme(), host = uri.getHost();
        if (scheme == null || host == null || host.isEmpty()) return null;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) return null;
        return scheme + "://" + host.toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }

    /** The URL's origin when it is allowed, else null. */
    public static String parse(String url) {
        String origin = normalize(url);
        return origin != null && allowedOrigins.contains(origin) ? origin : null;
    }

    public static String normalizeOrigin(String url) {
        return parse(url);
    }
}
