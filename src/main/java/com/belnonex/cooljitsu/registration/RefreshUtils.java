/*
 * Runs the refresh handshake for a newly added device, then gives the device a default device name
 * and building name. updateRefresh starts listening for device changes and arms a 10 s fallback.
 * Whichever comes first, a change to the "refresh" property or the timeout, calls setRefresh,
 * which writes refresh=true. On success, RefreshRunnable reads the refresh datapoint once a second
 * until it reads 0. The class then writes device_name and building_name, each retried once, and
 * reports the outcome through RefreshCallback.onRefreshSuccessful before removing its device
 * listener. The two Handlers and the retry counter are static and shared by all instances.
 */
package com.belnonex.cooljitsu.registration;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.PropertyChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.lang.ref.WeakReference;

public class RefreshUtils implements AylaDevice.DeviceChangeListener {
    private final static String LOG_TAG = "RefreshUtils";
    private static final int MAX_REFRESH_RETRIES = 3;
    /**
     * Callbacks are posted here with the RefreshUtils instance as token, so setRefresh can cancel
     * only that instance's pending fallback.
     */
    static Handler waitForStatusUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all instances; each RefreshRunnable reposts itself here at 1 s intervals until it
     * finishes.
     */
    static Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and starting at 1; it goes back to 1 once a set succeeds or its retries run out.
     * Failures at counts 1 and 2 retry after 10 s; at count 3 the failure is final.
     */
    private static int _refreshRetryCount = 1;

    private FujitsuDevice fujitsuDevice;
    private PropertyUpdateUtils propertyUpdateUtils = new PropertyUpdateUtils();
    private RefreshCallback refreshCallback;
    /**
     * Lets only the first "refresh" property change trigger setRefresh; it is never reset, so an
     * instance starts a refresh this way at most once.
     */
    private boolean refreshSent = false;

    /**
     * The callback must be given here, because startListening only stores the same callback again.
     */
    public RefreshUtils(FujitsuDevice device, RefreshCallback refreshCallback) {
        setRefreshCallback(refreshCallback);
        fujitsuDevice = device;
    }

    private void startListening(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
        fujitsuDevice.getDevice().addListener(this);
    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // Ignores changes from other devices, which are matched by comparing the DSN to the device
        // key, and ignores changes that are not property changes.
        if (TextUtils.equals(device.getDsn(), fujitsuDevice.getDeviceKey()) && change.getType() == Change.ChangeType.Property) {
            PropertyChange propertyChange = (PropertyChange) change;
            if (propertyChange.getPropertyName().equals("refresh") && !refreshSent) {
                Log.e(LOG_TAG, "device is ready to send up refresh");
                refreshSent = true;
                setRefresh();
            }
        }
    }

    private void checkRefreshValue() {
        if (!fujitsuDevice.getRefreshSet()) {
            Log.e(LOG_TAG, "Refresh successfully reset");
            if (refreshHandler != null) {
                refreshHandler.removeCallbacksAndMessages(null);
            }
            refreshCallback.onRefreshSuccessful(true);
        }
    }

    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {

    }

    private void stopListening() {
        refreshCallback = null;
        fujitsuDevice.getDevice().removeListener(this);
    }

    private void setRefreshCallback(RefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void updateRefresh() {
        startListening(refreshCallback);

        // Fallback used if no refresh change arrives within 10 s; the token is this instance,
        // which is what setRefresh removes.
        waitForStatusUpdateHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                setRefresh();
            }
        }, this, SystemClock.uptimeMillis() + 10000);
    }

    public void setRefresh() {
        if (waitForStatusUpdateHandler != null)
            waitForStatusUpdateHandler.removeCallbacksAndMessages(this);
        if ((fujitsuDevice != null)) {
            fujitsuDevice.updateProperty("refresh", true, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String device, String propName, boolean success) {
                    if (success) {
                        _refreshRetryCount = 1;
                        startRefreshCheck();
                    } else {
                        // Post-increment, so the comparison uses the old count and the log shows
                        // the new one: a failure at count 1 logs attempt 2.
                        if (_refreshRetryCount++ < MAX_REFRESH_RETRIES) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated: still waiting for refresh value to be set to 1, try again in 10 seconds, attempt - " + _refreshRetryCount);

                            //Retry again later
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setRefresh();
                                }
                            }, 10000);
                        } else {
                            Logger.logError(LOG_TAG, "onPropertyUpdated: retries exhausted, failed to set refresh value to 1");
                            AylaLog.e(LOG_TAG, "onPropertyUpdated: retries exhausted, failed to set refresh value to 1");
                            _refreshRetryCount = 1;
                            sendOutRefreshUpdateStatus(false);
                        }
                    }
                }

                @Override
                public void onPropertyChanged(String deviceDsn) {
                    //intentionally blank
                }
            });
        } else {
            AylaLog.e(LOG_TAG, "New device is not yet ready to setup");
        }
    }

    private void startRefreshCheck() {
        // The first check runs after 1 s; after that, RefreshRunnable reschedules itself.
        refreshHandler.postDelayed(new RefreshRunnable(this, fujitsuDevice), 1 * 1000);
    }

    /**
     * stopListening nulls refreshCallback, so only the first report reaches the callback and later
     * calls only log.
     */
    private void sendOutRefreshUpdateStatus(boolean success) {
        if (refreshCallback != null) {
            refreshCallback.onRefreshSuccessful(success);
            stopListening();
        } else {
            AylaLog.e(LOG_TAG, "Looks like refresh callback is null");
        }
    }

    /**
     * false reports failure at once; true goes on to the naming steps, which end by reporting
     * success.
     */
    private void updateProperties(boolean status) {
        if (status) {
            if (fujitsuDevice != null) {
                setDeviceName(false);
            } else {
                sendOutRefreshUpdateStatus(true);
            }
        } else
            sendOutRefreshUpdateStatus(false);
    }


    private void setDeviceName(final boolean isRetryAttempt) {
        if (fujitsuDevice != null) {
            // The name fills the model-based format with the device MAC; for example, format
            // AC-UTY-%1$s and MAC m give AC-UTY-m.
            fujitsuDevice.updateProperty("device_name", String.format(getDefaultNameFormat(fujitsuDevice.getDevice()), fujitsuDevice.getDevice().getMac()), new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceDsn, String propName, boolean success) {
                    //Even if default name fails, we should try to set building name
                    if (!success && !isRetryAttempt) {
                        // A failed first attempt is retried once; after the retry, whether it
                        // succeeds or not, the building name is set next.
                        setDeviceName(true);
                    } else {
                        setBuildingName(false);
                    }
                }

                @Override
                public void onPropertyChanged(String deviceDsn) {
                    //intentionally blank
                }
            });
        } else {
            sendOutRefreshUpdateStatus(true);
        }
    }

    public static String getDefaultNameFormat(AylaDevice device) {
        String defaultNameFormat = "AC-UTY-%1$s";
        // Models that contain AP-WF or AP-WG keep their first two dash-separated parts; for
        // example, AP-WF2E-X splits into AP, WF2E, X and gives AP-WF2E-%1$s. Any other model keeps
        // the AC-UTY prefix.
        if (device.getOemModel().contains("AP-WF") || (device.getOemModel().contains("AP-WG") && device.getOemModel().contains("-"))) {
            defaultNameFormat = device.getOemModel().split("-")[0] + "-" + device.getOemModel().split("-")[1] + "-%1$s";
        }
        return defaultNameFormat;

    }


    private void setBuildingName(final boolean isRetryAttempt) {
        if (fujitsuDevice != null) {
            fujitsuDevice.updateProperty("building_name", "Home Group", new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String deviceDsn, String propName, boolean success) {
                    // Success is reported either way: a failure earns one retry, and the retry's
                    // own result does not change the outcome.
                    if (isRetryAttempt || success) {
                        sendOutRefreshUpdateStatus(true);
                    } else {
                        setBuildingName(true);
                    }
                }

                @Override
                public void onPropertyChanged(String deviceDsn) {
                    //intentionally blank
                }
            });
        } else {
            sendOutRefreshUpdateStatus(true);
        }

    }

    public interface RefreshCallback {

        /**
         * RefreshUtils itself calls only onRefreshSuccessful.
         */
        void onRefreshSent(boolean status);

        void onRefreshEchoed(boolean status);

        void onRefreshSuccessful(boolean status);
    }

    /**
     * Reads the device's refresh datapoint until it reads 0, retrying at 1 s intervals up to 600
     * times, so at least ten minutes in total. It holds RefreshUtils through a WeakReference, so a
     * queued check does not keep that object strongly reachable.
     */
    private static final class RefreshRunnable implements Runnable {
        static final int RETRY_COUNT_MAX = 600;
        String refreshPropertyName = "refresh";
        FujitsuDevice device;
        int retryCount = 0;
        WeakReference<RefreshUtils> utilsWeakReference;

        RefreshRunnable(RefreshUtils refreshUtils, FujitsuDevice device) {
            this.device = device;
            utilsWeakReference = new WeakReference<>(refreshUtils);
            // Device polling is stopped while the datapoint is fetched directly.
            device.getDevice().stopPolling();
        }

        @Override
        public void run() {
            final RefreshUtils refreshUtils = utilsWeakReference.get();
            if (device == null) {
                MakeToast.makeToastStringResource(R.string.update_property_failed);
                refreshUtils.sendOutRefreshUpdateStatus(false);
            } else {

                AylaProperty property = device.getDevice().getProperty(refreshPropertyName);
                Response.Listener<AylaDatapoint[]> successListener = new Response.Listener<AylaDatapoint[]>() {
                    @Override
                    public void onResponse(AylaDatapoint[] response) {
                        checkRefreshCurrentValue(response, refreshUtils);

                    }
                };
                ErrorListener errorListener = new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {

                        refreshUtils.sendOutRefreshUpdateStatus(false);
                    }
                };
                // Requests a single datapoint; a fetch error ends the check with failure instead
                // of retrying.
                property.fetchDatapoints(1, null, null, successListener, errorListener);

            }
        }

        private void checkRefreshCurrentValue(AylaDatapoint[] response, RefreshUtils refreshUtils) {

            if (response.length > 0) {
                if (response[0] != null) {
                    // A null value counts as still set and leads to another retry.
                    boolean propertyValue = true;
                    if (response[0].getValue() != null) {
                        // Any non-zero value means refresh is still set; 0 means the device has
                        // cleared it, and the naming steps begin.
                        propertyValue = ((int) response[0].getValue() != 0);
                    }

                    if (!propertyValue) {
                        AylaLog.d(LOG_TAG, "refresh response " + response[0].toString());

                        refreshUtils.updateProperties(true);

                    } else {
                        AylaLog.d(LOG_TAG, "Still waiting " + response[0].toString());

                        retryRefreshCheck(refreshUtils);
                    }
                } else {
                    retryRefreshCheck(refreshUtils);

                }

            } else {
                // no datapoints fetched. But no error to handle
                AylaLog.d(LOG_TAG, "echoRunnable(fetchDatapoints): no data points fetched");
                retryRefreshCheck(refreshUtils);
            }
        }

        private void retryRefreshCheck(RefreshUtils refreshUtils) {
            // The counter lives on this runnable, which reposts itself, so it counts every check;
            // after the 600th retry, the next empty or non-zero read reports failure.
            retryCount++;

            // check timeout before scheduling next
            if (retryCount <= RETRY_COUNT_MAX) {
                AylaLog.d(LOG_TAG, "Retry attempt " + retryCount);
                // Clears any queued copy of this check so only one stays pending.
                refreshHandler.removeCallbacks(this);
                refreshHandler.postDelayed(this, 1000);
            } else {
                AylaLog.d(LOG_TAG, "refresh Runnable (fetchDatapoints): retries exhausted. Begin polling properties again");
                refreshUtils.sendOutRefreshUpdateStatus(false);
            }
        }

    }
}
