/*
 * Reads and writes a device's service function settings and reports changes to a listener. The
 * constructor fixes the property names to watch, adding the zone properties for devices that are
 * not type A. startListening registers this object on the Ayla device, and deviceChanged then
 * forwards value changes of those properties. The three setters write through
 * FujitsuDevice.updateProperty and keep onValueBeingSet true until the update callback runs, so
 * the device's echo of a pending write is not reported as an outside change.
 */
package com.belnonex.cooljitsu.Utils;

import android.util.Log;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;

import java.util.ArrayList;

public class FunctionSettingsUtils implements AylaDevice.DeviceChangeListener {
    private static final String LOG_TAG = "FunctionSettingsUtils";
    ArrayList<String> propNames = new ArrayList<>();
    private FunctionSettingsListener callback;
    /**
     * One flag shared by all three setters: if two writes overlap, the first to finish clears it
     * while the other is still pending, and if an update callback never runs, changes stay
     * suppressed.
     */
    private boolean onValueBeingSet = false;
    private FujitsuDevice fujitsuDevice;
    /** The zone variant writes the zone function number and setting. */
    private boolean zoneSettings;


    public FunctionSettingsUtils(FujitsuDevice device, boolean zoneSettings) {
        fujitsuDevice = device;
        this.zoneSettings = zoneSettings;
        // The device is dereferenced here, so it must not be null, even though the listening
        // methods check for null.
        applyPropNamesToUpdate(fujitsuDevice.isDeviceTypeA());
    }

    public ArrayList<String> getPropNames() {
        return propNames;
    }

    /**
     * Appends to the list, so it relies on being called only once, from the constructor.
     */
    private void applyPropNamesToUpdate(boolean deviceTypeA) {
        propNames.add("service_function_number");
        propNames.add("service_function_setting");
        propNames.add("service_function_address");
        propNames.add("service_mode");
        // Zone properties exist on every type except A.
        if(!deviceTypeA){
            propNames.add("service_zone_function_num");
            propNames.add("service_zone_function_stg");
            propNames.add("service_zone_mode");
        }
    }

    /**
     * The callback is stored even when there is no device; then nothing calls deviceChanged.
     */
    public void startListening(FunctionSettingsListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    /**
     * The callback is cleared only when a device is present.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            this.callback = null;
        }
    }


    /**
     * The result goes to the callback passed in, which hides the listening callback field; zone
     * mode writes the zone function number instead.
     */
    public void setFunctionNumber(int number, final FunctionSettingsListener callback) {
        onValueBeingSet = true;
        fujitsuDevice.updateProperty(zoneSettings ? "service_zone_function_num" : "service_function_number", number,
                new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String key, String propertyName, boolean isSuccessful) {
                        callback.onFunctionSettingUpdated(isSuccessful);
                        onValueBeingSet = false;
                    }

                    @Override
                    public void onPropertyChanged(String dsn) {

                    }
                });
    }
    /**
     * The address has no zone variant, so the same property is written in both modes.
     */
    public void setRemoteNumber(int number, final FunctionSettingsListener callback) {
        onValueBeingSet = true;
        fujitsuDevice.updateProperty("service_function_address", number,
                new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String key, String propertyName, boolean isSuccessful) {
                        callback.onRemoteSettingUpdated(isSuccessful);
                        onValueBeingSet = false;
                    }

                    @Override
                    public void onPropertyChanged(String dsn) {

                    }
                });
    }
    public void setSettingNumber(int number, final FunctionSettingsListener callback) {
        onValueBeingSet = true;
        fujitsuDevice.updateProperty(zoneSettings ? "service_zone_function_stg" : "service_function_setting", number,
                new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String key, String propertyName, boolean isSuccessful) {
                        callback.onSettingNumberUpdated(isSuccessful);
                        onValueBeingSet = false;
                    }

                    @Override
                    public void onPropertyChanged(String dsn) {

                    }
                });
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (callback == null) {
            return;
        }
        if (change instanceof PropertyChange) {
            PropertyChange pc = (PropertyChange) change;
            if (pc.getChangedFieldNames().contains("value")) {
                if (getPropNames().contains(pc.getPropertyName())) {
                    Log.d(LOG_TAG, "Got an update for functions settings, value is still being set " + onValueBeingSet);
                    if (!onValueBeingSet) {
                        String propName = pc.getPropertyName();
                        callback.onFunctionValuesChanged(propName);
                    }
                }
            }
        }
    }

    private ArrayList<String> propNames() {
        return new ArrayList<>();
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enableLan, AylaError error) {

    }

    /**
     * The first three methods report the outcome of the matching setter; onFunctionValuesChanged
     * gives the name of a watched property whose value changed while no write was pending.
     */
    public interface FunctionSettingsListener {
        void onFunctionSettingUpdated(boolean isSuccessful);

        void onRemoteSettingUpdated(boolean isSuccessful);

        void onSettingNumberUpdated(boolean isSuccessful);

        void onFunctionValuesChanged(String propertyName);
    }
}
