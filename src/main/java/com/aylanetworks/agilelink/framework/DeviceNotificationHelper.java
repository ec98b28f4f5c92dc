/*
 * Creates one cloud notification on a device for each entry of DEFAULT_TYPES, and reports the
 * outcome once. initializeNewDeviceNotifications sends all the create requests without waiting
 * between them. Two counters shared by their callbacks decide when to tell the listener.
 */
package com.aylanetworks.agilelink.framework;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceNotification;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

/**
 * Gives a newly registered device its default notifications: connection lost and connection
 * restored.
 */
public class DeviceNotificationHelper {

    /**
     * Told once all default notifications are set (error null) or one has failed.
     */
    public interface DeviceNotificationHelperListener {
        void newDeviceUpdated(AylaDevice device, AylaError error);
    }

    private static final AylaDeviceNotification.NotificationType[] DEFAULT_TYPES = {
            AylaDeviceNotification.NotificationType.ConnectionLost,
            AylaDeviceNotification.NotificationType.ConnectionRestore
    };

    private final AylaDevice _device;
    /**
     * Counts successful creates so far. The counters are never reset, so each helper serves a
     * single initializeNewDeviceNotifications call.
     */
    private int _created;
    private boolean _failed;

    public DeviceNotificationHelper(AylaDevice device) {
        _device = device;
    }

    public void initializeNewDeviceNotifications(final DeviceNotificationHelperListener listener) {
        FujitsuDevice fujitsuDevice = new FujitsuDevice(_device);
        for (AylaDeviceNotification.NotificationType type : DEFAULT_TYPES) {
            AylaDeviceNotification notification = new AylaDeviceNotification();
            notification.setNotificationType(type);
            // The threshold comes from the FujitsuDevice wrapper made above, for this type.
            notification.setThreshold(fujitsuDevice.getDeviceNotificationThresholdForType(type));
            notification.setMessage(AgileLinkApplication.getAppContext().getString(
                    type == AylaDeviceNotification.NotificationType.ConnectionLost ? R.string.on_connect_lost : R.string.on_connect_restore));
            _device.createNotification(notification, new Response.Listener<AylaDeviceNotification>() {
                @Override
                public void onResponse(AylaDeviceNotification response) {
                    _created++;
                    // Success is reported only when every create has succeeded: with two types,
                    // the second success makes _created 2 and the listener hears null.
                    if (_created == DEFAULT_TYPES.length) {
                        listener.newDeviceUpdated(_device, null);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    // Only the first error is reported. After any failure _created can't reach the
                    // total, so for these types the listener hears exactly once.
                    if (!_failed) {
                        _failed = true;
                        listener.newDeviceUpdated(_device, error);
                    }
                }
            });
        }
    }
}
