/*
 * Asks a device to refresh its properties and, on success, repeatedly reports its room temperature
 * to a callback as display text. checkRoomTemperature cancels earlier polling, signals the fetch
 * start and issues a "get_prop" update. Its listener calls fetchRoomTemperature, which posts a
 * RoomTemperatureRunnable to one static Handler. The runnable converts the raw value once and
 * re-reports that text every second for 30 runs, then reports unavailable. Because the Handler is
 * static, clearing it stops polling started by any instance.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.res.Resources;
import android.os.Handler;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaProperty;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 * Fetches a device's room temperature and reports it through a callback.
 */
public class RoomTemperatureUtils {

    private static final String LOG_TAG = "RoomTemperatureUtils";

    /**
     * Sentinel compared against the converted temperature in run; a match is shown as raw double
     * text instead of a formatted reading.
     */
    public static final double INVALID_VALUE = -58;

    private RoomTemperatureInterface _roomTempCallback;

    /**
     * Shared by all instances and created without a looper argument, so it posts to the looper of
     * the thread that loads this class.
     */
    private static Handler roomTemperatureStateHandler = new Handler();
    private FujitsuDevice fujitsuDevice;

    /**
     * Call back for updating the fetched room temperature value.
     */
    public interface RoomTemperatureInterface {

        /**
         * Updates room temperature in the UI after the value is fetched.
         *
         * @param roomTempState true if room temp is available. false otherwise.
         * @param roomTemperature room temperature in celcius or fahrenheit.
         */
        void onRoomTemperatureUpdated(final boolean roomTempState, final String roomTemperature);

        /**
         * Called before the room temperature is fetched.
         *
         * @param roomTempState fetch state.
         */
        void onFetchedRoomTemperature(final boolean roomTempState);
    }

    /**
     * Creates the helper for the given device and callback.
     */
    public RoomTemperatureUtils(FujitsuDevice fujitsuDevice, RoomTemperatureInterface roomTemperatureInterface) {
         _roomTempCallback = roomTemperatureInterface;
        this.fujitsuDevice = fujitsuDevice;
    }

    public void checkRoomTemperature(FujitsuDevice fujitsuDevice) {

        this.fujitsuDevice = fujitsuDevice;

        if(roomTemperatureStateHandler != null) {
            // Removes every pending runnable, including ones posted by other instances, so at most
            // one polling loop continues after this call.
            roomTemperatureStateHandler.removeCallbacksAndMessages(null);
        }

        _roomTempCallback.onFetchedRoomTemperature(true);

        Resources resources = MainActivity.getInstance().getResources();
        // The error texts are resolved here so the listener below can show them when the
        // asynchronous update fails.
        final String title = resources.getString(R.string.error);
        final String message = String.format(Locale.getDefault(),"%s\n\n%s",
                resources.getString(R.string.problem_getting_temperature),
                resources.getString(R.string.please_try_again_later));

        if (fujitsuDevice != null) {

             PropertyUpdateUtils.PropertyUpdateListener propertyUpdateListener = new PropertyUpdateUtils.PropertyUpdateListener() {
                 @Override
                 public void onPropertyChanged(String deviceDsn) {

                 }

                 // state tells whether the property refresh succeeded. Only then is the
                 // temperature read; otherwise the user sees the error and the callback gets "--".
                 @Override
                 public void onPropertyUpdated(String deviceDsn, String propertyName, boolean state) {
                     if(state) {
                         fetchRoomTemperature();
                     } else {
                         MainActivity.getInstance().showAlertDialog(title, message, true);
                         _roomTempCallback.onRoomTemperatureUpdated(false, "--");
                     }
                 }
             };

             fujitsuDevice.updateProperty("get_prop", true, propertyUpdateListener);

        } else {
            MainActivity.getInstance().showAlertDialog(title, message, true);
            // With no device the callback receives null instead of "--", so receivers must handle
            // both.
            _roomTempCallback.onRoomTemperatureUpdated(false, null);
        }
    }

    /**
     * If the display_temperature property is missing, nothing is posted, and the callback gets no
     * update after onFetchedRoomTemperature(true).
     */
    private void fetchRoomTemperature() {

        if(fujitsuDevice != null) {
            AylaProperty property = fujitsuDevice.getDevice().getProperty("display_temperature");
            if(property != null) {
                RoomTemperatureUtils.RoomTemperatureRunnable roomTemperatureRunnable = new RoomTemperatureUtils.RoomTemperatureRunnable(fujitsuDevice, _roomTempCallback, property);
                roomTemperatureStateHandler.post(roomTemperatureRunnable);
            }
        }
    }

    /**
     * Rounds to one decimal, so 23.46 gives "23.5". With no locale argument, the default
     * formatting locale picks the decimal separator.
     */
    private static String formatDisplayTemp(double displayTemp) {

        return String.format("%.01f", displayTemp);
    }

    private static final class RoomTemperatureRunnable implements Runnable {

        /**
         * Number of reports before polling stops; at one post per second this is about 30 seconds.
         */
        int MAX_COUNT = 30;

        RoomTemperatureUtils.RoomTemperatureInterface callback;

        FujitsuDevice fujitsuDevice;

        int roomTempPropValue = 0;

        double roomTemp = 0d;

        int retryCount = 0;

        /**
         * The value is read and converted only here, so every later run repeats the same text. A
         * null property value falls back to the device's stored display temperature value.
         */
        RoomTemperatureRunnable(FujitsuDevice fujitsuDevice, RoomTemperatureUtils.RoomTemperatureInterface callback, AylaProperty roomTemperatureProperty) {

            this.callback = callback;

            if (roomTemperatureProperty.getValue() != null) {
                roomTempPropValue = (int) roomTemperatureProperty.getValue();
            } else {
                roomTempPropValue = fujitsuDevice.getDisplayTempPropertyValue();
            }

            roomTemp = FujitsuDataModel.getInstance().getRoomTemperatureDisplay(AgileLinkApplication.getAppContext().getApplicationContext(), roomTempPropValue);

        }

        @Override
        public void run() {

            // Runs 1 through 30 report and reschedule, and run 31 stops and reports unavailable.
            retryCount++;

            if (retryCount <= MAX_COUNT) {

                // -50 and INVALID_VALUE skip the range check and print as default double text, for
                // example "-58.0°".
                if (roomTemp != -50 && roomTemp != INVALID_VALUE) {
                    // Raw values outside 4000..9500 are shown as unavailable
                    if(roomTempPropValue < 4000 ||
                            roomTempPropValue > 9500) {
                        // A raw 3999 lands here, while 4000 and 9500 themselves are formatted.
                        callback.onRoomTemperatureUpdated(true, "--");
                    } else {
                        callback.onRoomTemperatureUpdated(true, RoomTemperatureUtils.formatDisplayTemp(roomTemp) + "\u00b0");
                    }
                } else {
                    callback.onRoomTemperatureUpdated(true, roomTemp + "\u00b0");
                }

                // Reschedules this same instance, so retryCount keeps counting across runs.
                roomTemperatureStateHandler.postDelayed(this, 1000);

            } else {

                // Clearing the shared Handler also cancels runnables posted by other instances.
                roomTemperatureStateHandler.removeCallbacksAndMessages(null);

                callback.onRoomTemperatureUpdated(false, "--");

            }
        }
    }

    /**
     * Because the Handler is static, this stops polling for every instance at once.
     */
    public static void removeAllCallbacks() {
        roomTemperatureStateHandler.removeCallbacksAndMessages(null);
    }
}
