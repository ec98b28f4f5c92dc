// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.setup.AylaRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The devices of the signed-in account. While polling is started it looks at the cloud every
 * few seconds and tells its listeners and each device's listeners of every change, on the main
 * looper.
 */
public class AylaDeviceManager {
    /**
     * Every device-manager event in this stub is driven by an in-memory cloud, checked on this
     * fixed period while polling runs. The SDK instead fetches the device list and device state
     * from the cloud over the network.
     */
    static final long POLL_MS = 3000;
    /** The init result is told a moment after sign-in, so listeners added in the sign-in callback hear it. */
    static final long INIT_MS = 200;

    public enum DeviceManagerState { Uninitialized, FetchingDeviceList, Ready }

    public interface DeviceManagerListener {
        void deviceManagerInitComplete(Map<String, AylaError> deviceFailures);

        void deviceManagerInitFailure(AylaError error, DeviceManagerState failureState);

        void deviceListChanged(ListChange change);

        void deviceManagerError(AylaError error);

        void deviceManagerStateChanged(DeviceManagerState oldState, DeviceManagerState newState);
    }

    private final AylaSessionManager sessionManager;
    private final Map<String, AylaDevice> devices = new LinkedHashMap<>();
    private final List<DeviceManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Object lanServer = new Object();
    private DeviceManagerState state = DeviceManagerState.Uninitialized;
    private AylaRegistration registration;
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

    AylaDeviceManager(AylaSessionManager sessionManager) {
        this.sessionManager = sessionManager;
        synchronized (StubCloud.get()) {
            for (StubCloud.Dev dev : sessionManager.account.devices.values()) {
                devices.put(dev.dsn(), new AylaDevice(dev));
            }
        }
        // In this stub, initialisation always succeeds after INIT_MS with an empty failure map,
        // and deviceManagerInitFailure is never called. The SDK builds the list from a cloud fetch
        // that can fail.
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                setState(DeviceManagerState.FetchingDeviceList);
                setState(DeviceManagerState.Ready);
                for (DeviceManagerListener listener : listeners) {
                    listener.deviceManagerInitComplete(new HashMap<String, AylaError>());
                }
            }
        }, INIT_MS);
    }

    private void setState(DeviceManagerState newState) {
        DeviceManagerState old = state;
        state = newState;
        for (DeviceManagerListener listener : listeners) {
            listener.deviceManagerStateChanged(old, newState);
        }
    }

    public void addListener(DeviceManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceManagerListener listener) {
        listeners.remove(listener);
    }

    public synchronized AylaDevice deviceWithDSN(String dsn) {
        return devices.get(dsn);
    }

    public synchronized List<AylaDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public AylaRegistration getAylaRegistration() {
        if (registration == null) {
            registration = new AylaRegistration(this);
        }
        return registration;
    }

    /** Only passed back to AylaDevice.startLanSession. */
    public Object getLanServer() {
        return lanServer;
    }

    /** Refreshes the device list and the devices from the cloud (results through the listeners). */
    public void fetchDevices() {
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, 0);
    }

    public void startPolling() {
        if (!polling) {
            polling = true;
            StubCloud.post(pollTask, POLL_MS);
        }
    }

    public void stopPolling() {
        polling = false;
    }

    /** Compares the list with the account's devices, then brings every device up to date. */
    void sync() {
        final List<AylaDevice> added = new ArrayList<>();
        final Set<String> removed = new HashSet<>();
        synchronized (this) {
            synchronized (StubCloud.get()) {
                Map<String, StubCloud.Dev> cloud = sessionManager.account.devices;
                for (String dsn : new ArrayList<>(devices.keySet())) {
                    if (cloud.get(dsn) != devices.get(dsn).dev) {
                        devices.remove(dsn).stopPolling();
                        removed.add(dsn);
                    }
                }
                for (StubCloud.Dev dev : cloud.values()) {
                    if (!devices.containsKey(dev.dsn())) {
                        AylaDevice device = new AylaDevice(dev);
                        devices.put(dev.dsn(), device);
                        added.add(device);
                    }
                }
            }
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            final ListChange change = new ListChange(Collections.unmodifiableList(added), Collections.unmodifiableSet(removed));
            StubCloud.post(new Runnable() {
                @Override
                public void run() {
                    for (DeviceManagerListener listener : listeners) {
                        listener.deviceListChanged(change);
                    }
                }
            }, 0);
        }
        for (AylaDevice device : getDevices()) {
            device.sync();
        }
    }
}
