/*
 * Sends one location payload as a JSON POST to the server on a background thread, then hands the
 * HTTP status back to the service's main-thread handler. The fields are captured at construction
 * and only read in run. Each task therefore carries its own session, action and stop flag through
 * to the follow-up task.
 */
package unnamed;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import online.sysalio.app.LiveLocationService;

import org.json.JSONObject;

public final class LocationUpdateTask implements Runnable {
    public final boolean stopSharing;
    public final String action;
    public final String serverUrl;
    public final LiveLocationService service;
    public final String sessionId;
    public final JSONObject payload;

    public LocationUpdateTask(LiveLocationService liveLocationService, JSONObject payload, String serverUrl, String sessionId, boolean stopSharing, String action) {
        this.service = liveLocationService;
        this.payload = payload;
        this.serverUrl = serverUrl;
        this.sessionId = sessionId;
        this.stopSharing = stopSharing;
        this.action = action;
    }

    @Override
    public final void run() {
        LiveLocationService liveLocationService = this.service;
        JSONObject payload = this.payload;
        String serverUrl = this.serverUrl;
        String sessionId = this.sessionId;
        boolean stopSharing = this.stopSharing;
        String action = this.action;
        int responseCode = 0;
        HttpURLConnection httpURLConnection = null;
        try {
            try {
                // The body is encoded once so that its exact byte length can be declared for
                // fixed-length streaming before the stream opens.
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                httpURLConnection = (HttpURLConnection) new URL(serverUrl + "/telegram/location/native/update").openConnection();
                // Redirects are not followed, and connect and read waits are each capped at 8
                // seconds, which bounds how long this thread waits.
                httpURLConnection.setInstanceFollowRedirects(false);
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setFixedLengthStreamingMode(bytes.length);
                OutputStream outputStream = httpURLConnection.getOutputStream();
                try {
                    outputStream.write(bytes);
                } catch (Throwable e) {
                    // On a write failure the stream is closed and any close error is attached as
                    // suppressed, so the original exception is the one rethrown.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    }
                    throw e;
                }
                outputStream.close();
                responseCode = httpURLConnection.getResponseCode();
            } catch (Exception ignored) {
                // A failed request is reported with response code 0
            }
        } finally {
            // The connection is released whether or not the request succeeded, and before the
            // result is posted.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        // Posting after the try blocks means that caught failures still reach the service on its
        // main thread, together with the stop flag and action.
        liveLocationService.mainHandler.post(new LocationPostTask(liveLocationService, sessionId, responseCode, stopSharing, action));
    }
}
