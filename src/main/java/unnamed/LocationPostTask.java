/*
 * Takes the HTTP status of one location post back on the service's main thread. A 2xx keeps the
 * share (and ends it after a "stop"); 401, 403, 404 and 410 end it; anything else, including no
 * answer, retries later with a growing delay. Results of an older session are ignored.
 */
package unnamed;

import android.os.SystemClock;

import online.sysalio.app.LiveLocationService;

public final class LocationPostTask implements Runnable {
    public final LiveLocationService service;
    public final String sessionId;
    public final int responseCode;
    public final boolean stopSharing;
    public final String action;

    public LocationPostTask(LiveLocationService service, String sessionId, int responseCode, boolean stopSharing, String action) {
        this.service = service;
        this.sessionId = sessionId;
        this.responseCode = responseCode;
        this.stopSharing = stopSharing;
        this.action = action;
    }

    @Override
    public void run() {
        LiveLocationService service = this.service;
        service.requestPending = false;
        if (!LiveLocationService.sharing || !sessionId.equals(service.binding)) {
            return;
        }
        if (responseCode >= 200 && responseCode < 300) {
            service.attempts = 0;
            if (stopSharing || "stop".equals(action)) {
                service.stopSharing();
                return;
            }
            service.nextRequestTime = SystemClock.elapsedRealtime() + 10000L;
            if ("update".equals(action)) {
                service.updateNotificationText("Трансляция геопозиции включена");
            }
        } else if (responseCode == 401 || responseCode == 403 || responseCode == 404 || responseCode == 410) {
            service.stopSharing();
        } else {
            service.attempts++;
            service.nextRequestTime = SystemClock.elapsedRealtime() + Math.min(60000L, 5000L * service.attempts);
        }
    }
}
