package com.belnonex.cooljitsu.Utils;

import android.util.Log;

import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;

/**
 * To manage air conditioner status showing on the dashboard. This is different from
 * operation mode showed below the device name.
 */
public class OpStatusContract implements AylaDevice.DeviceChangeListener {

    private static final String LOG_TAG = "OpStatusContract";
    private FujitsuDevice fujitsuDevice;
    private int previousOpstatusbits;

    private OpStatusChangeListener callback;

    public OpStatusContract(FujitsuDevice fujitsuDevice, OpStatusChangeListener callback) {
        this.callback = callback;
        this.fujitsuDevice = fujitsuDevice;
        // The bits are read immediately, so fujitsuDevice must be non-null here even though start
        // and stop check for null.
        this.previousOpstatusbits = fujitsuDevice.getOpStatusBits();
    }

    /**
     * Starts listening for device changes.
     *
     * @param callback which implements the OpStatusChangeListener callback
     */
    public void startListening(OpStatusChangeListener callback) {
        Log.e(LOG_TAG, "OpStatus Contract " + fujitsuDevice);
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        this.callback = callback;
    }

    /**
     * Stops listening for device changes.
     */
    public void stopListening() {
        // While stopped, changes are not recorded. After a restart, the first property change is
        // compared with the bits last seen while listening.
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            this.callback = null;
        }
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (change.getType() == Change.ChangeType.Property) {
            // Any difference in the bits counts. The callback gets only true, not which bits
            // changed.
            int cloudOpStatusBits = fujitsuDevice.getOpStatusBits();

            // The stored bits are only updated while a listener is attached.
            if ((previousOpstatusbits != cloudOpStatusBits) && callback != null) {
                previousOpstatusbits = cloudOpStatusBits;
                callback.onOpStatusChanged(true);
            }
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError error) {

    }

    public interface OpStatusChangeListener {
        void onOpStatusChanged(boolean opStatusChanged);
    }
}
