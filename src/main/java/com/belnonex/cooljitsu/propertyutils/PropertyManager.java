/*
 * Debounces writes of a temperature value per property name and sends only the last value given
 * within one second. setProperty stores the caller's listener in pendingUpdates under the name,
 * removes any runnable already posted with that name as its token, and posts a new
 * PropertyUpdateRunnable one second ahead on propertyHandler. When it fires, the runnable compares
 * the device's current temperature setting with the requested value. If they differ, it notifies
 * the stored listener and sends the value through AdjustTemperatureUtils. It clears the pending
 * entry either way, so isUpdatePending is true only from setProperty until the runnable finishes
 * or cancelPropertyUpdate runs.
 */
package com.belnonex.cooljitsu.propertyutils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.belnonex.cooljitsu.Utils.AdjustTemperatureUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PropertyManager {

    private static final String TAG = "PropertyManager";

    /**
     * Holds one listener per property name, so a later setProperty for the same name replaces the
     * earlier listener. The map is synchronized because it is read from the runnable as well as
     * from callers.
     */
    private Map<String, PropertyDebounceUpdateListener> pendingUpdates;

    /**
     * Debounce window: a call for the same name within this many milliseconds cancels the earlier
     * scheduled send.
     */
    private static final int PROPERTY_STATUS_DELAY_MSEC = 1000;

    Context context;

    private Handler propertyHandler;

    private static PropertyManager instance;


    /**
     * Lazily creates one shared instance, which keeps the Context from the first call. Context
     * arguments on later calls are ignored.
     */
    public static PropertyManager getInstance(Context context) {
        if (instance == null) {
            instance = new PropertyManager(context);
        }

        return instance;
    }

    private PropertyManager(Context context) {
        this.context = context;
        // The no-argument Handler binds to the Looper of the thread that creates the singleton, so
        // the first getInstance call must come from a thread with a Looper.
        propertyHandler = new Handler();
        pendingUpdates = Collections.synchronizedMap(new HashMap<String, PropertyDebounceUpdateListener>());
    }

    public void setProperty(final FujitsuDevice fujitsuDevice, final String propertyName,
                            final Object propertyValue,
                            final AdjustTemperatureUtils.TemperatureChangeListener changeListener,
                            final PropertyDebounceUpdateListener propertyUpdateListener) {
        // Whichever listener is in the map when the runnable fires is the one notified, so only
        // the last caller for a name hears about the send.
        pendingUpdates.put(propertyName, propertyUpdateListener);

        //cancel any pending updates to this property
        propertyHandler.removeCallbacksAndMessages(propertyName);

        Calendar cal = Calendar.getInstance();
        // bootTimeMillis is wall clock minus uptime, so the target time below works out to uptime
        // plus 1000 ms. For example, wall 1,000,000 and uptime 5,000 give bootTimeMillis 995,000
        // and a target of 6,000.
        long bootTimeMillis = cal.getTimeInMillis() - SystemClock.uptimeMillis();
        //schedule the update after the debounce delay (uptime based)
        Boolean success = propertyHandler.postAtTime(
                new PropertyUpdateRunnable(this, propertyName, fujitsuDevice, propertyValue, changeListener),
                propertyName,
                cal.getTimeInMillis() - bootTimeMillis + PROPERTY_STATUS_DELAY_MSEC);
        // postAtTime returns false when the message could not be queued, for example when the
        // Looper is quitting.
        Log.d(TAG, "Success "+success);
    }

    public boolean isUpdatePending(String propertyName) {
        return pendingUpdates.containsKey(propertyName);
    }

    public void cancelPropertyUpdate(String propertyName){
        propertyHandler.removeCallbacksAndMessages(propertyName);
        pendingUpdates.remove(propertyName);
    }

    public static interface PropertyDebounceUpdateListener{

        void propertyUpdateSent(String propertyName);
    }

    /**
     * As an inner class, the runnable reads the enclosing instance's pendingUpdates and context
     * directly.
     */
    private class PropertyUpdateRunnable implements Runnable {
        WeakReference<PropertyManager> _PropertyManager;
        String _PropertyName;
        Object propertyValue;
        FujitsuDevice device;
        AdjustTemperatureUtils.TemperatureChangeListener datapointListener;

        PropertyUpdateRunnable(PropertyManager propertyManager, final String propertyName,
                               final FujitsuDevice fujitsuDevice, final Object propertyValue,
                               final AdjustTemperatureUtils.TemperatureChangeListener changeListener){
            _PropertyManager = new WeakReference<PropertyManager>(propertyManager);
            _PropertyName = propertyName;
            this.device = fujitsuDevice;
            this.propertyValue = propertyValue;
            this.datapointListener = changeListener;
        }

        @Override
        public void run() {
            // Both sides are compared as floats after going through String.valueOf, so the value
            // may be a Float or any object whose text parses. A requested 22.5 against a current
            // setting of 22.5 sends nothing and only clears the pending entry.
            float deviceTemp = FujitsuDataModel.getInstance().getTemperatureSetting(AgileLinkApplication.getAppContext(),
                    device);
            if (deviceTemp != Float.parseFloat(String.valueOf(propertyValue))) {
                Object value = propertyValue;
                if (_PropertyName.equals("adjust_temperature")
                        || _PropertyName.equals("display_temperature")) {
                    FujitsuDataModel.getInstance()
                            .convertAppTemperatureToProperty(context,
                                    Float.parseFloat(String.valueOf(value)), device,
                                    device.getOpMode());
                }

                // The listener is told before the value is sent. If no entry remains under the
                // name, only an error log is written.
                PropertyDebounceUpdateListener listener = pendingUpdates.get(_PropertyName);
                if (listener != null) {
                    Log.e(TAG, "listener Update sent");
                    listener.propertyUpdateSent(_PropertyName);
                } else {
                    Log.e(TAG, "listener Update failed on a null");
                }

                // The helper is seeded with the device's current setting before the requested
                // value is applied.
                AdjustTemperatureUtils temperatureUtils = new AdjustTemperatureUtils(device, datapointListener);
                temperatureUtils.setCurrentTemperatureSetting(FujitsuDataModel.getInstance()
                        .getTemperatureSetting(AgileLinkApplication.getAppContext(), device));
                temperatureUtils.setTemperatureSetting((Float) propertyValue, false);
                // Clearing the entry in both branches is what makes isUpdatePending return false
                // once the debounced work is done.
                pendingUpdates.remove(_PropertyName);
            } else {
                pendingUpdates.remove(_PropertyName);
            }
        }
    }
}
