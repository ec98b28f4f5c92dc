// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.List;

/** A device-level alert (connection lost / restored after a threshold) with the apps it alerts. */
public class AylaDeviceNotification {
    public enum NotificationType {
        ConnectionLost("on_connection_lost"), ConnectionRestore("on_connection_restore");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    Integer key;
    private NotificationType notificationType;
    private String message;
    private final List<AylaDeviceNotificationApp> apps = new ArrayList<>();

    public NotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(NotificationType type) { this.notificationType = type; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    /** Nothing reads the threshold back: the cloud here sends no alert. */
    public void setThreshold(int threshold) { }

    /**
     * In this stub, apps live only in this object's list, not in a cloud record. A separately
     * built notification for the same device therefore sees none of them.
     */
    public AylaAPIRequest fetchApps(Response.Listener<AylaDeviceNotificationApp[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaDeviceNotificationApp[]> request = new AylaAPIRequest<>(listener, errorListener);
        if (key == null) {
            return request.deliverError(new ServerError(404, "notification not found"));
        }
        synchronized (StubCloud.get()) {
            return request.deliver(apps.toArray(new AylaDeviceNotificationApp[0]));
        }
    }

    public AylaAPIRequest createApp(AylaDeviceNotificationApp app, Response.Listener<AylaDeviceNotificationApp> listener,
                                    ErrorListener errorListener) {
        AylaAPIRequest<AylaDeviceNotificationApp> request = new AylaAPIRequest<>(listener, errorListener);
        if (key == null) {
            return request.deliverError(new ServerError(404, "notification not found"));
        }
        synchronized (StubCloud.get()) {
            app.key = StubCloud.get().newKey();
            apps.add(app);
        }
        return request.deliver(app);
    }

    public AylaAPIRequest deleteApp(AylaDeviceNotificationApp app, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                    ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        synchronized (StubCloud.get()) {
            if (!apps.remove(app)) {
                return request.deliverError(new ServerError(404, "notification app not found"));
            }
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }
}
