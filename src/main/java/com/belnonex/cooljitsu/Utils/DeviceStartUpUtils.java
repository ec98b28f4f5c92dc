/*
 * Handles powering a device on or off by writing its operation_mode property, and checks a
 * power-on of a real device by polling. toggleDevice records the current op mode as the previous
 * one, then turnOnDevice or turnOffDevice writes the new value. A rejected write puts the previous
 * mode back through changeToPreviousOpMode. A successful power-on starts a 30 s OpModeTimeout and
 * posts an OpModeRunnable to startUpHandler, which re-reads the op mode every 2 s; the runnable
 * cancels the timer when it finishes, and the timer clears the handler's pending runnables when it
 * runs out. The handler and the timeout are static, so every instance shares them, and the caller
 * learns each outcome through DeviceStartUpListener.
 */
package com.belnonex.cooljitsu.Utils;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

/**
 * Utility class to handle operations performed on the device while the device is in start-up state.
 */

public class DeviceStartUpUtils {
    /**
     * Caps re-checks. The first check runs at once and each retry comes 2 s after the last, so 10
     * retries end about 20 s in, before the 30 s timeout finishes.
     */
    private final static int MAX_OP_MODE_UPDATE_ATTEMPTS = 10;
    /**
     * Shared by all instances. Clearing its messages stops every pending OpModeRunnable, whichever
     * instance posted it.
     */
    static Handler startUpHandler = new Handler();
    private static final String LOG_TAG = "DeviceStartupUtils";
    /**
     * Op mode read just before a toggle. OpModeRunnable compares readings against it, and
     * changeToPreviousOpMode writes it back. It stays at its default of 0 if no non-null device
     * was read.
     */
    private int previousOpMode;
    private boolean startUpset = false;
    /**
     * Static so the static OpModeRunnable can cancel it; each successful power-on replaces it.
     */
    private static OpModeTimeout opModeTimeout;
    private FujitsuDevice fujitsuDevice;
    private DeviceStartUpListener callback;

    /**
     * The device is looked up by key and may be null. Each operation checks for that and reports
     * failure to the listener instead.
     */
    public DeviceStartUpUtils(String deviceKey, DeviceStartUpListener listener) {
        fujitsuDevice = new FujitsuDeviceUtils().getDevice(deviceKey);
        startUpset = false;
        this.callback = listener;
    }

    /**
     * In this class isTimeOutError is always passed as false. The second argument of
     * onDeviceStartUpCompleted is true only when the op mode is seen to change after waking from
     * 0, or when the virtual-device path finishes.
     */
    public interface DeviceStartUpListener {
        public void onDeviceStartUpCompleted(boolean isTimeOutError, boolean echoFailure);

        public void onDeviceTurnedOff(boolean success);
    }

    public int getPreviousOpMode() {
        return previousOpMode;
    }

    public void setPreviousOpMode(int previousOpMode) {
        this.previousOpMode = previousOpMode;
    }


    /**
     * The current op mode is recorded before any write, so a failed write can be undone and the
     * poll has a value to compare against.
     */
    public void toggleDevice(boolean powerDevice) {
        if (fujitsuDevice != null) {
            setPreviousOpMode(fujitsuDevice.getOpMode());
        }
        if (powerDevice) {
            turnOnDevice();
        } else {
            turnOffDevice();
        }
    }

    /**
     * Method to turn off the device
     */
    private void turnOffDevice() {
        //SHOW WAIT DIALOG
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);

        startUpset = false;

        if (fujitsuDevice != null) {
            // On success the wait dialog is dismissed and the listener is told true. On failure
            // the previous op mode is written back before the listener hears false.
            fujitsuDevice.updateProperty("operation_mode", 0, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyChanged(String dsn) {
                    //not used
                }

                @Override
                public void onPropertyUpdated(String dsn, String propName, boolean success) {
                    if (success) {
                        Log.w(LOG_TAG, "Turned off device");
                        MainActivity.getInstance().dismissWaitDialog();
                        callback.onDeviceTurnedOff(true);
                    } else {
                        Log.e(LOG_TAG, "Echo failure");
                        changeToPreviousOpMode();

                        //DISMISS WAIT DIALOG
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().dismissWaitDialog();
                        }
                        callback.onDeviceTurnedOff(false);
                    }
                }
            });
        } else {
            Log.e(LOG_TAG, "Could not set previous op mode because of null device");
            callback.onDeviceTurnedOff(false);
        }
    }

    /**
     * Method to turn on the device and poll for confirmation
     */
    private void turnOnDevice() {
        //SHOW WAIT DIALOG
        MainActivity.getInstance().showWaitDialog(R.string.powering_on_device, R.string.please_wait);

        startUpset = false;
        if (fujitsuDevice != null) {
            fujitsuDevice.updateProperty("operation_mode", 1, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyChanged(String dsn) {
                    //Not used
                }

                @Override
                public void onPropertyUpdated(String dsn, String propName, boolean success) {
                    // Virtual devices skip the confirmation poll and get a second write through
                    // setToAuto, whatever success reported.
                    if (fujitsuDevice.isVirtualDevice()) {
                        //virtual device: no confirmation polling, change to auto
                        setToAuto();
                    } else {
                        if (success) {
                            // The timer must exist before the runnable is posted, because each
                            // final branch of OpModeRunnable cancels the static opModeTimeout.
                            opModeTimeout = new OpModeTimeout(30000, 1000);
                            opModeTimeout.start();
                            Log.d(LOG_TAG, "Start up runnable");
                            startUpHandler.post(new OpModeRunnable(fujitsuDevice, getPreviousOpMode(), callback));
                        } else {
                            Log.e(LOG_TAG, "Echo failure");
                            changeToPreviousOpMode();
                            //DISMISS WAIT DIALOG
                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().dismissWaitDialog();
                            }
                            callback.onDeviceStartUpCompleted(false, false);
                        }
                    }
                }
            });
        } else {
            Log.e(LOG_TAG, "Could not set previous op mode because of null device");
            callback.onDeviceStartUpCompleted(false, false);
        }
    }

    private void setToAuto() {
        // The listener hears completion with the second flag true whether or not this write
        // succeeded.
        fujitsuDevice.updateProperty("operation_mode", 2, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyChanged(String dsn) {
                //Not Used
            }

            @Override
            public void onPropertyUpdated(String dsn, String propName, boolean success) {
                callback.onDeviceStartUpCompleted(false, true);
            }
        });
    }

    public void setOperatingModeOffEchoFailure() {
        // Dropping every pending message stops any OpModeRunnable re-check before the device is
        // written back to 0.
        startUpHandler.removeCallbacksAndMessages(null);

        if (fujitsuDevice != null) {
            fujitsuDevice.setProperty("operation_mode", 0, new ViewModel.SetDatapointListener() {
                @Override
                public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
                    super.setDatapointComplete(newDatapoint, error);
                    Log.e(LOG_TAG, "Failed update turning off device");
                    MainActivity.getInstance().dismissWaitDialog();
                    // The listener is told whether the write returned without an error.
                    callback.onDeviceTurnedOff(error == null);
                }
            });
        } else {
            Log.e(LOG_TAG, "Could not set previous op mode because of null device");
        }
    }

    /**
     * Only dismisses the wait dialog; callers tell the listener about the failure themselves.
     */
    private void changeToPreviousOpMode() {
        if (fujitsuDevice != null) {
            fujitsuDevice.setDatapoint("operation_mode", getPreviousOpMode(), new ViewModel.SetDatapointListener() {
                @Override
                public void setDatapointComplete(AylaDatapoint newDatapoint, AylaError error) {
                    super.setDatapointComplete(newDatapoint, error);
                    Log.e(LOG_TAG, "Update failed, set value back to previous");
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().dismissWaitDialog();
                    }
                }
            });
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            Log.e(LOG_TAG, "Could not set previous op mode because of null device");
        }
    }

    /**
     * Static, so it holds no reference to an outer instance. It carries the device, the previous
     * mode and the listener itself, and keeps its attempt count across runs because it re-posts
     * itself rather than a new object.
     */
    public static final class OpModeRunnable implements Runnable {
        FujitsuDevice device;
        int _previousOpMode;
        int update_op_mode_attempts = 0;
        DeviceStartUpUtils.DeviceStartUpListener callback;

        OpModeRunnable(FujitsuDevice device, int previousOpMode, DeviceStartUpUtils.DeviceStartUpListener listener) {
            this._previousOpMode = previousOpMode;
            this.device = device;
            this.callback = listener;
        }

        @Override
        public void run() {
            final int currentOpMode = device.getOpMode();
            // Example: with a previous mode of 0 and the device still reading 1 or 0, it re-posts
            // itself every 2 s. Once the reading is anything else, the timer is cancelled and the
            // listener gets (false, true).
            if (_previousOpMode == 0) {
                //unit waking up from off
                if (currentOpMode == 1 || currentOpMode == _previousOpMode) {
                    if (update_op_mode_attempts < MAX_OP_MODE_UPDATE_ATTEMPTS) {
                        startUpHandler.removeCallbacks(null);
                        //so we will re-check again in 2 seconds, these could be some polling delays.
                        startUpHandler.postDelayed(this, 2000);
                        update_op_mode_attempts++;
                        Log.w(LOG_TAG, "op mode not changed, lets try again");
                    } else {
                        Log.e(LOG_TAG, "op mode not changed, attempts exhausted");
                        opModeTimeout.cancel();
                        MainActivity.getInstance().dismissWaitDialog();
                        callback.onDeviceStartUpCompleted(false, false);
                    }
                } else {
                    Log.w(LOG_TAG, "op mode changed");
                    opModeTimeout.cancel();
                    MainActivity.getInstance().dismissWaitDialog();
                    callback.onDeviceStartUpCompleted(false, true);
                }
            } else {
                //unit already on
                if (_previousOpMode != currentOpMode) {
                    // From a nonzero previous mode, any different reading ends the poll with
                    // (false, false). An unchanged reading is retried with the same 10-attempt
                    // limit as the wake-up branch.
                    Log.e(LOG_TAG, "unit turned off");
                    opModeTimeout.cancel();
                    callback.onDeviceStartUpCompleted(false, false);
                    MainActivity.getInstance().dismissWaitDialog();
                } else {
                    if (update_op_mode_attempts < MAX_OP_MODE_UPDATE_ATTEMPTS) {
                        Log.d(LOG_TAG, "Previous Op Mode " + _previousOpMode);
                        Log.d(LOG_TAG, "Current Op Mode " + currentOpMode);
                        startUpHandler.removeCallbacks(null);
                        //so we will re-check again in 2 seconds, these could be some polling delays.
                        startUpHandler.postDelayed(this, 2000);
                        update_op_mode_attempts++;
                        Log.w(LOG_TAG, "op mode not changed, lets try again");
                    } else {
                        Log.e(LOG_TAG, "op mode not changed, attempts exhausted");
                        opModeTimeout.cancel();
                        MainActivity.getInstance().dismissWaitDialog();
                        callback.onDeviceStartUpCompleted(false, false);
                    }
                }
            }
        }
    }

    /**
     * An inner, non-static class so onFinish can call setOperatingModeOffEchoFailure on the
     * instance that started it. With the 30000 and 1000 passed by turnOnDevice, onTick logs about
     * once a second, and onFinish runs after 30 s unless OpModeRunnable cancels it first.
     */
    public class OpModeTimeout extends CountDownTimer {
        public OpModeTimeout(long timeoutInMillis, long intervalInMillis) {
            super(timeoutInMillis, intervalInMillis);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.e(LOG_TAG, "Timer " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            Log.e(LOG_TAG, "On finish op mode timeout");
            MainActivity.getInstance().dismissWaitDialog();
            // Clears pending re-checks so no OpModeRunnable can post again, then writes op mode 0
            // through setOperatingModeOffEchoFailure, which reports the result to the listener.
            startUpHandler.removeCallbacksAndMessages(null);
            setOperatingModeOffEchoFailure();
        }
    }

}
