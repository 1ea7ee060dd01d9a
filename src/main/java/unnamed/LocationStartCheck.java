/*
 * Runs shortly after location.start and answers it from the service status: OK with the status
 * while the share runs, LOCATION_DENIED when the service did not take it.
 */
package unnamed;

import online.sysalio.app.LiveLocationService;

import org.json.JSONObject;

public final class LocationStartCheck implements Runnable {
    public final LocationController location;
    public final JsReplyCallback callback;
    public final String id;

    public LocationStartCheck(LocationController location, JsReplyCallback callback, String id) {
        this.location = location;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            JSONObject status = LiveLocationService.getStatus(location.activity);
            boolean running = status.optBoolean("running");
            LocationController.sendReply(callback, id, running, running ? "OK" : "LOCATION_DENIED", status);
        } catch (Exception error) {
            LocationController.sendReply(callback, id, false, "LOCATION_DENIED", null);
        }
    }
}
