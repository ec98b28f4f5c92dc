/*
 * Writes on/off feature modes to a device, undoes a failed write by writing the opposite value,
 * and reports the result two seconds later on the main thread. toggleMode routes a property name
 * to a helper that calls updateModes. A failure there calls updateModes again in reset mode with
 * the negated value, and the result of that second write is reported through sendUpdate. The
 * shared isRunning flag is set when a write starts and cleared when the delayed report runs. While
 * it is set, deviceChanged drops events for the listed feature properties, so the app's own write
 * is not echoed back as a remote update.
 */
package com.belnonex.cooljitsu.Utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

public class FeatureFunctionUtils implements AylaDevice.DeviceChangeListener {
    private static final String DOT_MODE_TOGGLE = "dot_mode";
    private static final int MIN_HEAT_OFF_SET_VALUE = 260;
    private FujitsuDevice fujitsuDevice;
    private FeatureFunctionsListener callback;
    /**
     * True from the start of a write until its delayed report runs; deviceChanged reads it to mute
     * echoes.
     */
    private boolean isRunning = false;
    private static final String LOG_TAG = "PowerfulModeUtils";

    public FeatureFunctionUtils(FujitsuDevice fujitsuDevice, FeatureFunctionsListener callback) {
        this.fujitsuDevice = fujitsuDevice;
        this.callback = callback;
    }

    /**
     * Replaces the constructor's callback. That stored callback is the fallback target in
     * sendUpdate and the target of deviceChanged.
     */
    public void startListening(FeatureFunctionsListener callback) {
        Log.e(LOG_TAG, "Feature functions " + fujitsuDevice);
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            callback = null;
        }
    }

    /**
     * Unknown names are only logged: no write happens and no callback fires. The callback given
     * here receives the result report and does not replace the stored field.
     */
    public void toggleMode(String property, boolean state, FeatureFunctionsListener callback) {
        switch (property) {
            case "economy_mode": {
                toggleEconomyMode(state, callback);
                break;
            }
            case "powerful_mode": {
                togglePowerfulMode(state, callback);
                break;
            }
            case "min_heat": {
                toggleMinimumHeatMode(state, callback);
                break;
            }
            case "human_det_auto_save": {
                toggleHumanSensor(state, callback);
                break;
            }
            case "indoor_fan_control": {
                toggleIndoorFan(state, callback);
                break;
            }
            case "coil_dry_mode": {
                toggleCoilDryMode(state, callback);
                break;
            }
            default: {
                Log.e(LOG_TAG, "At this point we do not know what's happenign " + property);
            }
        }
    }

    private void toggleCoilDryMode(boolean state, FeatureFunctionsListener callback) {
        updateModes("coil_dry_mode", state, false, callback);
    }

    private void toggleIndoorFan(boolean state, FeatureFunctionsListener callback) {
        updateModes("indoor_fan_control", state, false, callback);
    }

    private void toggleHumanSensor(boolean state, FeatureFunctionsListener callback) {
        updateModes("human_det_auto_save", state, false, callback);
    }

    private void toggleEconomyMode(boolean checked, FeatureFunctionsListener callback) {
        updateModes("economy_mode", checked, false, callback);
    }

    /**
     * Both branches pass the flag through unchanged, so this behaves like the other toggles.
     */
    private void toggleMinimumHeatMode(boolean checked, FeatureFunctionsListener callback) {
        if (checked) {
            updateModes("min_heat", true, false, callback);
        } else {
            updateModes("min_heat", false, false, callback);
        }

    }

    private void togglePowerfulMode(boolean checked, FeatureFunctionsListener callback) {
        updateModes("powerful_mode", checked, false, callback);
    }

    /**
     * newValue must be a Boolean, because both the reset dialog and the failure branch cast it.
     */
    private void updateModes(String propertyName, Object newValue, boolean resetValue, FeatureFunctionsListener callback) {
        isRunning = true;
        if (resetValue) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().showResettingValueDialog(fujitsuDevice.getDeviceKey(),
                        propertyName.replace("_", " "), (boolean) newValue);
            }
        } else {
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        }
        if (fujitsuDevice != null) {
            fujitsuDevice.updateProperty(propertyName, newValue, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                    if (success) {
                        Log.d(LOG_TAG, "Successfully updated value for " + propertyName);
                        // sendUpdate reports through the callback passed to this method.
                        sendUpdate(propertyName, success, callback);
                    } else { // do a reset
                        if (resetValue) {
                            Log.d(LOG_TAG, "failed to update value for " + propertyName);
                            sendUpdate(propertyName, success, callback);
                        } else {
                            // First failure: write the negated value. For example, a failed write
                            // of true is followed by a write of false. The caller learns only the
                            // outcome of this reset write.
                            updateModes(propertyName, !(boolean) newValue, true, callback);
                        }
                    }
                }

                @Override
                public void onPropertyChanged(String deviceKey) {

                }
            });
        }
    }

    private void sendUpdate(final String propertyName, final boolean success,
                            final FeatureFunctionsListener listener) {
        // The two-second delay also keeps isRunning set for that window, so change events from
        // this write that arrive within it are ignored.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                // Prefers the per-call listener and falls back to the stored callback.
                FeatureFunctionsListener target = listener != null ? listener : callback;
                if (target != null) {
                    target.onModeChanged(propertyName, success);
                }
                isRunning = false;
            }
        }, 2000);
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (callback != null && change instanceof PropertyChange) {
            PropertyChange propertyChange = (PropertyChange) change;
            String propName = propertyChange.getPropertyName();
            // Unlike the other listeners, this does not check that the value field changed, so a
            // change to any field of these properties counts. coil_dry_mode, although writable
            // through toggleMode, is not in this list.
            if (propName.equals("min_heat")
                    || propName.equals("economy_mode")
                    ||  propName.equals("powerful_mode")
                    || propName.equals("indoor_fan_control")
                    || propName.equals("human_det_auto_save")
                    || propName.equals("outdoor_low_noise")) {
                // A write in progress mutes every property in this list, not only the one being
                // written.
                if (isRunning) {
                    return;
                }
                if (callback != null) {
                    callback.onFeatureFunctionUpdated(propName);
                }
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean b, AylaError aylaError) {

    }

    public interface FeatureFunctionsListener {
        void featureProhibitionActive(String errorMessage);
        void onModeChanged(String mode, boolean success);
        void onFeatureFunctionUpdated(String mode);
    }
}
