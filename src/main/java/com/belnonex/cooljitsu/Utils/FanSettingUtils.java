/*
 * Writes fan settings for a device and, when a write fails, writes the prior value back while
 * showing an error dialog that names the failed setting. toggleFanMode stores the requested value
 * in newValue and the current integer reading in previousValue, shows a wait dialog and sends the
 * write. On failure it re-enters updateProperty in reset mode with previousValue, and only the
 * outcome of that second write reaches onFanPropertyUpdated. As a device listener between
 * startListening and stopListening, it also reports remote value changes as either a fan speed
 * change or a direction change.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

public class FanSettingUtils implements AylaDevice.DeviceChangeListener{
    private static final String LOG_TAG = "FanSettingUtils";
    private FujitsuDevice fujitsuDevice;
    private FanSettingsListener callback;
    /**
     * Shared between a first write and its reset: both fields are set only on a non-reset call,
     * then read by the failure branch and by the reset dialog.
     */
    private Object previousValue;
    private Object newValue;

    public FanSettingUtils(FujitsuDevice fujitsuDevice, FanSettingsListener callback) {
        this.fujitsuDevice = fujitsuDevice;
        this.callback = callback;
    }

    /**
     * The callback passed here replaces the one given to the constructor.
     */
    public void startListening(FanSettingsListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            // Once cleared, pending update results and device events report nowhere, since every
            // callback use below checks for null.
            callback = null;
        }
    }

    public void toggleFanMode(String propertyName, Object newValue) {
        updateProperty(propertyName, newValue, false);
    }

    /**
     * resetSetting false is the user's write, and true is the automatic write of previousValue
     * after that write fails. The reset call never starts another reset, so at most two writes
     * happen per toggle.
     */
    private void updateProperty(String propertyName, Object newValue, boolean resetSetting) {
        if (fujitsuDevice == null) {
            callback.onFanPropertyUpdated(propertyName, false);
            return;
        }

        if (resetSetting) {
            // Here the field newValue still holds the value that failed, and the parameter
            // newValue holds the previous value being restored, so the dialog receives (failed,
            // previous) in that order.
            showResetDialog(propertyName, FanSettingUtils.this.newValue, newValue);
        } else {
            // Remember the new and previous values so a failed update can be reset
            FanSettingUtils.this.newValue = newValue;
            // Read as an int even for the swing properties, so a reset writes that integer back.
            FanSettingUtils.this.previousValue = fujitsuDevice.getIntProperty(propertyName);
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        }
        fujitsuDevice.updateProperty(propertyName, newValue, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                if (success) {
                    // Only the reset path dismisses the dialog here. After a first-try success,
                    // this listener leaves the wait dialog opened above as it is.
                    if (resetSetting && MainActivity.getInstance() != null) {
                        MainActivity.getInstance().dismissWaitDialog();
                    }
                    Log.d(LOG_TAG, "successfully updated fan related stuff for " + propertyName);
                    if (callback != null) {
                        callback.onFanPropertyUpdated(propertyName, true);
                    }
                } else {
                    if (resetSetting) {
                        Log.d(LOG_TAG, "failed to update value for " + propertyName);
                        if (callback != null) {
                            callback.onFanPropertyUpdated(propertyName, false);
                        }
                    } else {
                        // First failure: write previousValue back. Nothing is reported yet; the
                        // caller hears only the result of this second write.
                        updateProperty(propertyName, previousValue, true);
                    }
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Picks the message by property name. Any name not listed falls back to the generic fan
     * direction message.
     */
    private void showResetDialog(String propertyName, Object newValue, Object previousValue) {
        if (propertyName.equalsIgnoreCase("af_vertical_direction")) {
            showFanDirectionResetDialog(fujitsuDevice.getDeviceName(), getResources().getString(R.string.vertical_airflow_message));
        } else if (propertyName.equalsIgnoreCase("af_horizontal_direction")) {
            showFanDirectionResetDialog(fujitsuDevice.getDeviceName(), getResources().getString(R.string.horizontal_airflow_message));
        } else if (propertyName.equalsIgnoreCase("fan_speed")) {
            // Both values must be Integers here, or the unboxing cast throws.
            showFanSpeedResetDialog(fujitsuDevice.getDeviceName(), (int) newValue, (int)previousValue);
        } else if (propertyName.equalsIgnoreCase("af_vertical_swing") ||
                propertyName.equalsIgnoreCase("af_horizontal_swing")) {
            // newValue is the swing value that failed, so the message shows the state that could
            // not be set.
            showFanSwingResetDialog(fujitsuDevice.getDeviceName(), (boolean) newValue);
        } else {
            showFanDirectionResetDialog(fujitsuDevice.getDeviceName(), null);
        }
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (callback != null && change instanceof PropertyChange) {
            PropertyChange propertyChange = (PropertyChange) change;
            if (propertyChange.getChangedFieldNames().contains("value")) {
                // Any other property whose value changed, not only the airflow ones, is reported
                // as a direction change.
                if (propertyChange.getPropertyName().equals("fan_speed")) {
                    callback.onFanSpeedChanged();
                } else {
                    callback.onFanDirectionChanged();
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

    private Resources getResources() {
        return AgileLinkApplication.getAppContext().getResources();
    }

    private MainActivity getInstance() {
        return MainActivity.getInstance();
    }

    private void showFanDirectionResetDialog(String deviceName, String dir) {
        // A null or empty dir falls back to the generic fan direction label with its colons
        // removed.
        String direction = TextUtils.isEmpty(dir) ? getResources().getString(R.string.fan_direction).replace(":", "") : dir;
        String title = getResources().getString(R.string.error);
        final String message = String.format(Locale.getDefault(), "%s\n\n%s",
                getResources().getString(R.string.unable_set_fan_direction, deviceName, direction),
                getResources().getString(R.string.reset_fan_direction));
        if (getInstance() != null) {
            getInstance().showWaitDialog(title, message);
        }
    }

    /**
     * Both codes map 0 to quiet, 1 to low, 2 to medium, 3 to high and 4 to auto, and any other
     * code also shows auto. For example, a failed write of 3 over an original 1 reads as failing
     * to set high and setting back to low.
     */
    private void showFanSpeedResetDialog(String deviceName, int returnFanSpeed, int originalFanSpeed) {
        String originalSpeed, returnSpeed;
        switch (originalFanSpeed) {
            case 0: {
                originalSpeed = getResources().getString(R.string.fan_speed_quiet);
                break;
            }
            case 1: {
                originalSpeed = getResources().getString(R.string.fan_speed_low);
                break;
            }
            case 2: {
                originalSpeed = getResources().getString(R.string.fan_speed_medium);
                break;
            }
            case 3: {
                originalSpeed = getResources().getString(R.string.fan_speed_high);
                break;
            }
            case 4: {
                originalSpeed = getResources().getString(R.string.fan_speed_auto);
                break;
            }
            default: {
                originalSpeed = getResources().getString(R.string.fan_speed_auto);
                break;
            }
        }

        switch (returnFanSpeed) {
            case 0: {
                returnSpeed = getResources().getString(R.string.fan_speed_quiet);
                break;
            }
            case 1: {
                returnSpeed = getResources().getString(R.string.fan_speed_low);
                break;
            }
            case 2: {
                returnSpeed = getResources().getString(R.string.fan_speed_medium);
                break;
            }
            case 3: {
                returnSpeed = getResources().getString(R.string.fan_speed_high);
                break;
            }
            case 4: {
                returnSpeed = getResources().getString(R.string.fan_speed_auto);
                break;
            }
            default: {
                returnSpeed = getResources().getString(R.string.fan_speed_auto);
                break;
            }
        }

        String title = getResources().getString(R.string.error);
        String message = String.format(Locale.getDefault(), "%s\n\n%s",
                getResources().getString(R.string.fan_speed_failed, deviceName, returnSpeed),
                getResources().getString(R.string.set_fan_speed_back, originalSpeed));
        if (getInstance() != null) {
            getInstance().showWaitDialog(title, message);
        }
    }

    private void showFanSwingResetDialog(String deviceName, boolean mode) {
        String returnState = mode ? getResources().getString(R.string.on) : getResources().getString(R.string.off);
        String title = getResources().getString(R.string.error);
        String message = String.format(Locale.getDefault(), "%s\n\n%s",
                getResources().getString(R.string.swing_mode_failed, deviceName, returnState),
                getResources().getString(R.string.reset_fan_direction));
        if (getInstance() != null) {
            getInstance().showWaitDialog(title, message);
        }
    }

    public interface FanSettingsListener {
        void onFanPropertyUpdated(String propertyName, boolean success);
        void onFanDirectionChanged();
        void onFanSpeedChanged();
    }

}
