/*
 * Holds the one pending location.prepare request of the bridge and answers location requests.
 * Replies carry id, ok and code, plus the keys of an optional extra object such as the status.
 */
package unnamed;

import android.location.LocationManager;
import android.webkit.WebView;

import java.util.Iterator;

import online.sysalio.app.LiveLocationService;
import online.sysalio.app.MainActivity;

import org.json.JSONObject;

public final class LocationController {
    public MainActivity activity;
    public WebView webView;
    public JsReplyCallback pendingCallback;
    public String pendingId;

    public static void sendReply(JsReplyCallback callback, String id, boolean ok, String code, JSONObject extra) {
        if (!FeatureFlags.isEnabled("WEB_MESSAGE_LISTENER")) {
            return;
        }
        try {
            JSONObject reply = new JSONObject().put("id", id).put("ok", ok).put("code", code);
            if (extra != null) {
                for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, extra.get(key));
                }
            }
            callback.post(reply.toString());
        } catch (Exception ignored) {}
    }

    public final boolean isLocationEnabled() {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        return manager != null && manager.isLocationEnabled();
    }

    public final boolean isLocationReady() {
        return LiveLocationService.hasLocationPermission(activity) && isLocationEnabled();
    }
}
