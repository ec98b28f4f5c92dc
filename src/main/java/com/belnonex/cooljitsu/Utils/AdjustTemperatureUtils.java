/*
 * Sends a new set-point to a Fujitsu device and reports progress and outcome through a
 * TemperatureChangeListener, rolling back to the last known set-point if the write fails. A caller
 * registers with startListening, keeps the baseline current with setCurrentTemperatureSetting,
 * then calls setTemperatureSetting. The update listener then chooses between success, a single
 * rollback attempt or final failure. While registered as a device listener, each property change
 * is compared with the same baseline to signal that the set-point changed elsewhere. A separate
 * boolean flag lives in the application's shared preferences.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

public class AdjustTemperatureUtils implements AylaDevice.DeviceChangeListener {
    private static final String LOG_TAG = "AdjustTempUtils";
    /**
     * Preference key shared by setTemperatureChanged and getTemperatureChanges.
     */
    private static final String PREFS_TEMP_CHANGED = "temperature_changed";

    /**
     * In this class onTemperatureChanged is only ever passed true. onTemperatureUpdated receives
     * (true,false) while a write is pending, (false,true) on success and (false,false) when the
     * rollback also fails.
     */
    public interface TemperatureChangeListener {
        void onTemperatureChanged(boolean temperatureChangedFlag);
        void onTemperatureUpdated(boolean updateInProgress, boolean updateSuccess);
    }

    /**
     * Baseline set-point, 0.0 until setCurrentTemperatureSetting is called. It is both the value
     * restored after a failed write and the value property changes are compared against, so it
     * must be kept in step with the device.
     */
    private float currentTemperatureSetting;
    private TemperatureChangeListener callback;
    private FujitsuDevice fujitsuDevice;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the in-progress
     * notification runs there; construct this object on a thread with a Looper.
     */
    private Handler notifyHandler = new Handler();

    public AdjustTemperatureUtils(FujitsuDevice fujitsuDevice, TemperatureChangeListener callback) {
        this.fujitsuDevice = fujitsuDevice;
        this.callback = callback;

    }

    /**
     * Registers for device changes and replaces the callback given to the constructor; pair each
     * call with stopListening so the device does not keep a reference to this object.
     */
    public void startListening(TemperatureChangeListener callback) {
        Log.w(LOG_TAG, "startListening: adjusting temperature for " + fujitsuDevice.getDeviceName());

        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    /**
     * After this, any write still in flight finds a null callback and reports nothing; with no
     * device the callback is kept.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            callback = null;
        }
    }


    public void setCurrentTemperatureSetting(float temperatureSetting) {
        this.currentTemperatureSetting = temperatureSetting;
    }


    /**
     * Returns false when the flag has never been written.
     */
    public boolean getTemperatureChanges() {
        SharedPreferences appPrefs = AgileLinkApplication.getSharedPreferences();
        return appPrefs.getBoolean((PREFS_TEMP_CHANGED), false);
    }

    /**
     * Writes the converted raw value to the "adjust_temperature" property. With resetToPrevious
     * false, a failure triggers one rollback call with resetToPrevious true, and that call never
     * recurses further.
     */
    public void setTemperatureSetting(final float temperatureSetting, final boolean resetToPrevious) {
        if (fujitsuDevice != null) {
            // Posted rather than called directly so a fast success can cancel it:
            // removeCallbacksAndMessages(null) below drops the pending (true,false) notification
            // if it has not run yet.
            notifyPropertyUpdateStillRunning();
			//convert app temperature to property value
			int convertedTemperatureSetting = FujitsuDataModel.getInstance()
					.convertAppTemperatureToProperty(AgileLinkApplication.getAppContext(),
							temperatureSetting,
							fujitsuDevice,
							fujitsuDevice.getOpMode());
			if (resetToPrevious) {
				Log.e(LOG_TAG, "setTemperatureSetting: back to raw value " + String.valueOf(convertedTemperatureSetting));
			} else {
				Log.w(LOG_TAG, "setTemperatureSetting: to raw value " + String.valueOf(convertedTemperatureSetting));
			}
            fujitsuDevice.updateProperty("adjust_temperature", convertedTemperatureSetting, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String propertyKey, String propertyName, boolean success) {
                    if (success) {
                        // Cancels any in-progress notification still queued so it cannot arrive
                        // after the success report.
                        notifyHandler.removeCallbacksAndMessages(null);
                        // Only the rollback path opened a wait dialog (via
                        // showTemperatureUpdateFailureDialog), so only it dismisses one.
                        if (resetToPrevious && MainActivity.getInstance() != null) {
                            MainActivity.getInstance().dismissWaitDialog();
                        }
                        Log.d(LOG_TAG, "onPropertyUpdated: property updated successfully ");
                        if (callback != null) {
                            callback.onTemperatureUpdated(false, true);
                        }
                    } else {
                        // notify user about the failure only if its a new setting and not a reset case
                        if (!resetToPrevious) {
                            // Opens a wait dialog naming the rejected and the restore value; it
                            // stays up until the rollback call finishes either way. Example: the
                            // user sets 26.0 while the baseline is 24.0, the write fails, the
                            // dialog mentions both, and 24.0 is written with resetToPrevious true.
                            showTemperatureUpdateFailureDialog(temperatureSetting);
                            // Now reset to the last correct value
                            setTemperatureSetting(currentTemperatureSetting, true);
                        } else {
                            // The rollback also failed: close the dialog, drop the queued
                            // notification and report final failure.
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().dismissWaitDialog();
                            }
                            notifyHandler.removeCallbacksAndMessages(null);
                            Log.w(LOG_TAG, "onPropertyUpdated: property not updated successfully ");
                            if (callback != null) {
                                callback.onTemperatureUpdated(false, false);
                            }
                        }
                    }
                }

                @Override
                public void onPropertyChanged(String propertyName) {
                    Log.w(LOG_TAG, "onPropertyChanged for device " + propertyName);
                }
            });
        }
    }

    private void notifyPropertyUpdateStillRunning() {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onTemperatureUpdated(true, false);
                }
            }
        });
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getTemperatureChanges already sees the new value.
     */
    public void setTemperatureChanged(boolean isChanged) {
        SharedPreferences appPrefs = AgileLinkApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        Log.w(LOG_TAG, "setTemperatureChanged: isChangedSet " + String.valueOf(isChanged));
        prefsEditor.putBoolean(PREFS_TEMP_CHANGED, isChanged);
        prefsEditor.apply();
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Every property change, not only temperature ones, triggers a re-read of the set-point.
        if (change.getType() == Change.ChangeType.Property) {
            float temperatureSetting = FujitsuDataModel.getInstance().getTemperatureSetting(AgileLinkApplication.getAppContext(), fujitsuDevice);
            // Exact float comparison: a baseline of 24.0 against a device value of 24.5 notifies,
            // while equal values send nothing, since false is never sent.
            if (temperatureSetting != currentTemperatureSetting && callback != null) {
                callback.onTemperatureChanged(true);
            }
        }
    }

    /**
     * Device errors and LAN state changes are ignored.
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError error) {

    }

    private void showTemperatureUpdateFailureDialog(float temperatureSetting) {
        String title = getResources().getString(R.string.error);
        // Joins the failure text and the restore-value text with a blank line between them.
        String message = String.format(Locale.getDefault(), "%s\n\n%s",
                getResources().getString(R.string.update_temperature_failure, fujitsuDevice.getDeviceName(), String.valueOf(temperatureSetting)),
                getResources().getString(R.string.set_temperature_back, String.valueOf(currentTemperatureSetting)));
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().showWaitDialog(title, message);
        }
    }

    /**
     * Uses the application context, so strings resolve without an activity.
     */
    private Resources getResources() {
        return AgileLinkApplication.getAppContext().getResources();
    }
}
