/*
 * The page origin the bridge and services accept, by the one rule of OriginParser.
 */
package unnamed;

public final class UrlSanitizer {
    public static String sanitize(String url) {
        return OriginParser.parse(url);
    }

    public static String normalizeOrigin(String url) {
        return OriginParser.parse(url);
    }
}
