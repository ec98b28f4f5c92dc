/*
 * Keeps a device's operation mode in step between the app and the cloud. setOperationMode writes
 * "operation_mode" through the device. On a failed first attempt, it shows an error naming
 * previousOpMode and writes that mode back once with resetOnFailure set, which ends the retries.
 * deviceChanged compares the device's mode with currentOpMode after any property change. The
 * caller keeps previousOpMode and currentOpMode current through their setters, since nothing here
 * updates them.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.res.Resources;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 * To manage operating mode changes and update for air conditioner devices.
 */
public class OpModeUtils implements AylaDevice.DeviceChangeListener {

    private static final String LOG_TAG = "OpModeUtils";
    private FujitsuDevice fujitsuDevice;
    /**
     * Both stay 0 until their setters run; previousOpMode is the target of the rollback write.
     */
    private int previousOpMode, currentOpMode;

    private OpModeChangeListener callback;

    public OpModeUtils(FujitsuDevice device, OpModeChangeListener callback) {
        this.fujitsuDevice = device;
        this.callback = callback;
    }

    /**
     * Starts listening for device changes.
     *
     * @param callback which implements the OpModeChangeListener callback
     */
    public void startListening(OpModeChangeListener callback) {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    /**
     * Stops listening for device changes.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            this.callback = null;
        }
    }

    public void setPreviousOpMode(int opMode) {
        previousOpMode = opMode;
    }

    public void setCurrentOpMode(int opMode) {
        currentOpMode = opMode;
    }

    public void setOperationMode(final int operatingMode, final boolean resetOnFailure) {
        // The wait dialog appears only for a mode other than 1 and only on a first attempt.
        // Rollback calls pass resetOnFailure true and show none.
        if (operatingMode != 1) {
            if (MainActivity.getInstance() != null && !resetOnFailure) {
                MainActivity.getInstance().showWaitDialog(R.string.working_title,
                        R.string.please_wait);
            }
        }

        fujitsuDevice.updateProperty("operation_mode", operatingMode,
                new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String propertyName, String displayName, boolean success) {
                        // On a rollback, this dismisses the error message that
                        // showOpModeSetFailure put up through showWaitDialog.
                        if (resetOnFailure && MainActivity.getInstance() != null) {
                            MainActivity.getInstance().dismissWaitDialog();
                        }
                        if (success) {
                            Log.e(LOG_TAG, "Op mode successfully updated");
                            if(callback != null) {
                                // Success reports the mode read back from the device, not the
                                // requested one.
                                callback.onOpModeUpdated(true, fujitsuDevice.getOpMode());
                            }
                        } else {
                            if (!resetOnFailure) {
                                // Skipped when no MainActivity instance exists.
                                MainActivity activity = MainActivity.getInstance();
                                if (activity != null) {
                                    activity.dismissWaitDialog();
                                }
                                showOpModeSetFailure(operatingMode);
                                // Example: with previousOpMode 2, a failed request for 3 dismisses
                                // the dialog, shows a message naming mode 2, and calls
                                // setOperationMode(2, true). If that succeeds, the listener gets
                                // true and the device's mode; otherwise it gets false and 2.
                                setOperationMode(previousOpMode, true);
                            } else {
                                // This branch is reached when the rollback write itself fails. No
                                // further retry is made.
                                Log.d(LOG_TAG, "Operating mode reset successfully ");
                                if(callback != null) {
                                    callback.onOpModeUpdated(false, operatingMode);
                                }
                            }
                            Log.e(LOG_TAG, "Op mode update failed");
                        }
                    }

                    @Override
                    public void onPropertyChanged(String displayName) {

                    }
                });
    }

    /**
     * Showing an error alert since we couldn't change the operation mode
     *
     * @param operationMode - New operation mode that was not set succesfully
     */
    private void showOpModeSetFailure(int operationMode) {
        String title = getResources().getString(R.string.error);
        // The message joins two localized strings with a blank line: the failure naming the
        // device, and the mode being restored, as text from FujitsuDeviceUtils.getOpMode.
        String message = String.format(Locale.getDefault(), "%s\n\n%s", getResources().getString(R.string.update_op_mode_failure, fujitsuDevice.getDeviceName()),
                getResources().getString(R.string.set_mode_back, FujitsuDeviceUtils.getOpMode(previousOpMode)));

        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.showWaitDialog(title, message);
        }
    }

    private Resources getResources() {
        // Resources come from the application context, so this works without an activity.
        return AgileLinkApplication.getAppContext().getResources();
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Any property change triggers the comparison, not only operation_mode. currentOpMode is
        // not updated here, so with currentOpMode 2 and a cloud mode of 4, each property event
        // reports 4 again until setCurrentOpMode(4) is called.
        if (change.getType() == Change.ChangeType.Property) {
            int cloudOpmode = fujitsuDevice.getOpMode();

            if ((cloudOpmode != currentOpMode)) {
                // Operation mode has changed in the cloud; notify the listener.
                if(callback != null) {
                    callback.onOpModeChanged(cloudOpmode);
                }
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

    public interface OpModeChangeListener {
        void onOpModeChanged(int opMode);

        void onOpModeUpdated(boolean success, int opMode);
    }
}
