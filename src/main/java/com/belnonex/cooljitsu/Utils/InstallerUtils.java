/*
 * Connects one FujitsuDevice to an InstallerSettingsListener for installer settings. It writes the
 * "service_mode" and "test_run" properties through the device's updateProperty and reports each
 * write's success along with the value that was requested. While registered as a device change
 * listener, it reports changes to "service_zone_mode". The constructor, setCallback and
 * startListening all write the same callback field. Writes work without listening, but
 * deviceChanged only fires between startListening and stopListening.
 */
package com.belnonex.cooljitsu.Utils;

import android.text.TextUtils;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;

public class InstallerUtils implements AylaDevice.DeviceChangeListener {

    private FujitsuDevice fujitsuDevice;
    private InstallerSettingsListener callback;

    public void setCallback(InstallerSettingsListener mCallback) {
        this.callback = mCallback;
    }

    public InstallerUtils(FujitsuDevice device, InstallerSettingsListener mCallback) {
        fujitsuDevice = device;
        setCallback(mCallback);
    }


    /**
     * Starts listening for device changes.
     *
     * @param callback which implements the InstallerSettingsListener callback
     */
    public void startListening(InstallerSettingsListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        // The callback is replaced after registering, so an event arriving in between reaches the
        // callback given to the constructor or setCallback.
        this.callback = callback;
    }

    /**
     * Stops listening for device changes.
     */
    public void stopListening() {
        // Unlike registration, the callback is kept here, so later setServiceMode or setTestRun
        // completions still report to it.
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
        }
    }


    public interface InstallerSettingsListener {
        void onServiceModeChanged(boolean isServiceMode);

        void onServiceModeUpdated(boolean success, boolean value);

        void onTestRunUpdated(boolean success, boolean isOn);
    }

    public void setServiceMode(final boolean value) {
        // The completion calls the callback without a null check, so one must be set before the
        // update finishes. It passes the requested value, not a value read back from the device.
        fujitsuDevice.updateProperty("service_mode", value,
                new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String propertyName, String displayName, boolean success) {
                        callback.onServiceModeUpdated(success, value);
                    }

                    @Override
                    public void onPropertyChanged(String displayName) {

                    }
                });
    }

    public void setTestRun(final boolean isOn) {
        // As with service mode, the reported isOn is the value asked for, paired with the success
        // flag from the update.
        fujitsuDevice.updateProperty("test_run", isOn, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String propertyName, String displayName, boolean success) {
                callback.onTestRunUpdated(success, isOn);
            }

            @Override
            public void onPropertyChanged(String propertyName) {

            }
        });
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Only property changes whose changed fields include "value" are considered; other change
        // types and changes to other fields are ignored.
        if (callback != null && change instanceof PropertyChange) {
            PropertyChange propertyChange = (PropertyChange) change;
            if (propertyChange.getChangedFieldNames().contains("value")) {
                String propertyName = propertyChange.getPropertyName();
                // Only a change to the value of "service_zone_mode" is reported, with the zone
                // service mode it changed to.
                if (TextUtils.equals(propertyName, "service_zone_mode")) {
                    callback.onServiceModeChanged(fujitsuDevice.getZoneServiceMode());
                }
            }
        }
    }

    /**
     * Device errors and LAN state changes are not reported to the installer listener.
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError error) {

    }
}
