/*
 * Starts a service in the foreground with the location type (Android Q and later).
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ServiceForegroundHelper {
    public static void start(Service service, Notification notification) {
        service.startForeground(4206, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
