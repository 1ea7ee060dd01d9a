/*
 * Support-library features this build has: the web message listener.
 */
package unnamed;

public final class FeatureFlags {
    public static boolean isFeatureSupported(String feature) {
        return "WEB_MESSAGE_LISTENER".equals(feature);
    }

    public static boolean isEnabled(String feature) {
        return isFeatureSupported(feature);
    }
}
