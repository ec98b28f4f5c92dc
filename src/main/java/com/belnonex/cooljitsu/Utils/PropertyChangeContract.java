/*
 * Relays every property change of one device to a single listener as onPropertyChanged(true),
 * without saying which property changed. startListening registers for the device's change events
 * and sets the callback, replacing the one given to the constructor. stopListening unregisters and
 * clears the callback, and the null check in deviceChanged drops any event that arrives after
 * that.
 */
package com.belnonex.cooljitsu.Utils;

import android.util.Log;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;

/**
 * Notifies a listener about property changes of a device.
 */
public class PropertyChangeContract implements AylaDevice.DeviceChangeListener {

    private static final String LOG_TAG = "PropertyChangeContract";
    private FujitsuDevice fujitsuDevice;
    private PropertyChangeListener callback;

    public PropertyChangeContract(FujitsuDevice fujitsuDevice, PropertyChangeListener callback) {
        this.callback = callback;
        this.fujitsuDevice = fujitsuDevice;
    }

    /**
     * Starts listening for device changes.
     *
     * @param callback which implements the PropertyChangeListener callback
     */
    public void startListening(PropertyChangeListener callback) {
        // With a null device, only the callback is stored and no events will arrive.
        if (fujitsuDevice != null) {
            Log.w(LOG_TAG, "startListening: for " + fujitsuDevice.getDeviceName());

            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    /**
     * Stops listening for device changes.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            Log.w(LOG_TAG, "stopListening: for " + fujitsuDevice.getDeviceName());
            fujitsuDevice.getDevice().removeListener(this);
            this.callback = null;
        }
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Other change types are ignored, and the argument passed is always true.
        if (change.getType() == Change.ChangeType.Property) {
            if(callback != null) {
                callback.onPropertyChanged(true);
            }
        }
    }

    /**
     * Device errors and LAN state changes are not forwarded.
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError error) {

    }

    public interface PropertyChangeListener {
        void onPropertyChanged(boolean opStatusChanged);
    }
}
