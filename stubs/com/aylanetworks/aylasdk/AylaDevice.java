// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.FieldChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's view of one device of the signed-in account. */
public class AylaDevice {
    /** How often a device polls on its own while startPolling is on. */
    static final long POLL_MS = 3000;

    public enum ConnectionStatus { Online, Offline }

    public enum DataSource { CLOUD, LAN, DSS, CACHED }

    public enum RegistrationType {
        SameLan("Same-LAN"), ButtonPush("Button-Push"), APMode("AP-Mode"), Display("Display");

        private final String value;

        RegistrationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    public interface DeviceChangeListener {
        void deviceChanged(AylaDevice device, Change change);

        void deviceError(AylaDevice device, AylaError error);

        void deviceLanStateChanged(AylaDevice device, boolean lanEnabled, AylaError error);
    }

    final StubCloud.Dev dev;
    private final Map<String, AylaProperty> properties = new LinkedHashMap<>();
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private ConnectionStatus connectionStatus;
    private Date connectedAt;
    private boolean polling;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (polling) {
                sync();
                StubCloud.post(this, POLL_MS);
            }
        }
    };

    /** A blank device, bound to no cloud device. */
    public AylaDevice() {
        dev = null;
    }

    AylaDevice(StubCloud.Dev dev) {
        this.dev = dev;
        connectedAt = new Date();
        synchronized (StubCloud.get()) {
            connectionStatus = dev.online() ? ConnectionStatus.Online : ConnectionStatus.Offline;
            for (StubCloud.Prop prop : dev.props.values()) {
                properties.put(prop.name, new AylaProperty(this, prop));
            }
        }
    }

    private String info(String key) {
        return dev == null || dev.info.isNull(key) ? null : dev.info.optString(key, null);
    }

    public String getDsn() { return info("dsn"); }
    public String getOemModel() { return info("oem_model"); }
    public String getDeviceName() { return info("product_name"); }
    public String getMac() { return info("mac"); }
    public String getSwVersion() { return info("sw_version"); }
    public Date getConnectedAt() { return connectedAt; }
    public ConnectionStatus getConnectionStatus() { return connectionStatus; }
    /**
     * This stub always answers false; the SDK answers true for gateway devices.
     */
    public boolean isGateway() { return false; }
    /** No LAN sessions here: every call goes through the cloud. */
    public boolean isLanModeActive() { return false; }

    public List<AylaProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public AylaProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addListener(DeviceChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of a change on the main looper. */
    void notifyChange(final Change change) {
        if (change == null) {
            return;
        }
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceChangeListener listener : listeners) {
                    listener.deviceChanged(AylaDevice.this, change);
                }
            }
        }, 0);
    }

    /** Brings the properties and the connection status up to date with the cloud. */
    void sync() {
        if (dev == null) {
            return;
        }
        ConnectionStatus status;
        synchronized (StubCloud.get()) {
            status = dev.online() ? ConnectionStatus.Online : ConnectionStatus.Offline;
        }
        if (status != connectionStatus) {
            connectionStatus = status;
            if (status == ConnectionStatus.Online) {
                connectedAt = new Date();
            }
            notifyChange(new FieldChange(Collections.singleton("connectionStatus")));
        }
        for (AylaProperty property : properties.values()) {
            notifyChange(property.sync());
        }
    }

    public void startPolling() {
        if (!polling && dev != null) {
            polling = true;
            StubCloud.post(pollTask, POLL_MS);
        }
    }

    public void stopPolling() {
        polling = false;
    }

    /** LAN sessions are not available: the device stays on the cloud path. */
    public void startLanSession(Object lanServer) {
    }

    /**
     * This stub does nothing here as well, since no LAN session is ever started.
     */
    public void stopLanSession() {
    }

    private <T> AylaAPIRequest<T> request(Response.Listener<T> listener, ErrorListener errorListener) {
        return new AylaAPIRequest<>(listener, errorListener);
    }

    private StubCloud.Dev live() throws AylaError {
        if (dev == null) {
            throw new InternalError("device is not bound to the cloud");
        }
        return StubCloud.get().live(dev);
    }

    /** Fetches the named properties (all when names is null) from the cloud. */
    public AylaAPIRequest fetchPropertiesCloud(String[] names, Response.Listener<AylaProperty[]> listener,
                                               ErrorListener errorListener) {
        AylaAPIRequest<AylaProperty[]> request = request(listener, errorListener);
        try {
            live();
        } catch (AylaError e) {
            return request.deliverError(e);
        }
        sync();
        List<AylaProperty> result = new ArrayList<>();
        if (names == null) {
            result.addAll(properties.values());
        } else {
            for (String name : names) {
                if (properties.containsKey(name)) {
                    result.add(properties.get(name));
                }
            }
        }
        return request.deliver(result.toArray(new AylaProperty[0]));
    }

    /** Removes the device from the account; the device manager then drops it from its list. */
    public AylaAPIRequest unregister(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        try {
            StubCloud.get().unregister(dev);
        } catch (AylaError e) {
            return request.deliverError(e);
        }
        stopPolling();
        request.deliver(new AylaAPIRequest.EmptyResponse());
        final AylaSessionManager session = AylaNetworks.sharedInstance().currentSession();
        if (session != null) {
            StubCloud.post(new Runnable() {
                @Override
                public void run() {
                    session.getDeviceManager().sync();
                }
            }, 0);
        }
        return request;
    }

    // ---- schedules ----

    public AylaAPIRequest fetchSchedules(Response.Listener<AylaSchedule[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaSchedule[]> request = request(listener, errorListener);
        try {
            return request.deliver(StubCloud.get().schedules(live(), this));
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest updateSchedule(AylaSchedule schedule, Response.Listener<AylaSchedule> listener,
                                         ErrorListener errorListener) {
        AylaAPIRequest<AylaSchedule> request = request(listener, errorListener);
        try {
            return request.deliver(StubCloud.get().updateSchedule(live(), schedule, this));
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    // ---- time zone ----

    public AylaAPIRequest fetchTimeZone(Response.Listener<AylaTimeZone> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaTimeZone> request = request(listener, errorListener);
        try {
            StubCloud.Dev d = live();
            synchronized (StubCloud.get()) {
                return request.deliver(new AylaTimeZone(d.tzId));
            }
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest updateTimeZone(String tzId, Response.Listener<AylaTimeZone> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaTimeZone> request = request(listener, errorListener);
        try {
            StubCloud.get().setTimeZone(live(), tzId);
            return request.deliver(new AylaTimeZone(tzId));
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    // ---- device notifications ----

    public AylaAPIRequest fetchNotifications(Response.Listener<AylaDeviceNotification[]> listener,
                                             ErrorListener errorListener) {
        AylaAPIRequest<AylaDeviceNotification[]> request = request(listener, errorListener);
        try {
            StubCloud.Dev d = live();
            synchronized (StubCloud.get()) {
                return request.deliver(d.notifications.toArray(new AylaDeviceNotification[0]));
            }
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest createNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaDeviceNotification> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaDeviceNotification> request = request(listener, errorListener);
        try {
            StubCloud.Dev d = live();
            synchronized (StubCloud.get()) {
                notification.key = StubCloud.get().newKey();
                d.notifications.add(notification);
            }
            return request.deliver(notification);
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest deleteNotification(AylaDeviceNotification notification,
                                             Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        try {
            StubCloud.Dev d = live();
            synchronized (StubCloud.get()) {
                if (!d.notifications.remove(notification)) {
                    throw new ServerError(404, "notification not found");
                }
                notification.key = null;
            }
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    @Override
    public String toString() {
        return "AylaDevice{" + getDsn() + ", " + getOemModel() + ", " + connectionStatus + "}";
    }
}
