package com.belnonex.cooljitsu.Utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

/**
 * Watches one device's change, error and LAN events and the app's activity lifecycle, and keeps
 * the shared Ayla availability state, the drawer and the main screen's dialogs in step with them.
 */
public class DeviceConnectionMonitor implements AylaDevice.DeviceChangeListener, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "DeviceConnectionMonitor";
    /**
     * The value is 7000 ms, or 7 seconds. It is both the repeat period of the reachability
     * runnable and the wait before comparing LAN mode after a start or resume.
     */
    private static final long CHECK_AYLA_REACHABILITY_DELAY_PERIOD = 7000;
    private FujitsuDevice mFujitsuDevice;
    private AgileLinkApplication.ActivityLifeCycleState mActivityLifeCycleState;
    /**
     * This is true while a delayed LAN-mode comparison is posted, so repeated start and resume
     * callbacks keep at most one pending at a time.
     */
    private boolean mLaunchDelayedCheck = false;
    /**
     * This is the LAN mode recorded at construction or at the last pause, stop or save. It is
     * compared with the current LAN mode after the app returns to the foreground.
     */
    private boolean mWasInLanModeLast;
    /*To periodically determine Ayla reachability*/
    private boolean cancelRunnable = false;
    /**
     * A Handler built with no looper binds to the constructing thread, so that thread must have a
     * looper.
     */
    private Handler _runnableHandler = new Handler();


    /******************************************************************************************
     ***********************************************LISTENERS**********************************
     ******************************************************************************************/
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Once stopListening sets the flag, a run already dequeued neither checks nor reposts,
            // which ends the cycle.
            if (!cancelRunnable) {
                determineAylaReachability();
                // The runnable reposts itself, so once posted it repeats every 7 seconds until
                // cancelled.
                _runnableHandler.postDelayed(runnableCode, CHECK_AYLA_REACHABILITY_DELAY_PERIOD);
            }
        }
    };

    public DeviceConnectionMonitor(FujitsuDevice fujitsuDevice) {
        mFujitsuDevice = fujitsuDevice;
        AylaLog.d(LOG_TAG, "DeviceConnectionMonitor(Constructor): " + mFujitsuDevice.getDeviceKey() + " LAN state " + mFujitsuDevice.isInLanMode());
        // This seeds the LAN baseline so the first foreground comparison has a value to compare
        // against.
        mWasInLanModeLast = mFujitsuDevice.isInLanMode();
    }

    /**
     * This only swaps the monitored device. Listeners, polling and the LAN baseline stay as they
     * were, and stopListening acts on whichever device is current when it runs.
     */
    public void updateDevice(FujitsuDevice fujitsuDevice) {
        mFujitsuDevice = fujitsuDevice;
        AylaLog.d(LOG_TAG, "updateDevice: " + mFujitsuDevice.getDeviceKey() + " LAN state " + mFujitsuDevice.isInLanMode());
    }

    /**
     * Start listening for device changes
     */
    public void startListening() {
        if (mFujitsuDevice != null) {
            AylaLog.d(LOG_TAG, "startListening:");
            // Start polling our device
            mFujitsuDevice.startPolling();
            // Set us as a listener for device changes
            mFujitsuDevice.getDevice().addListener(this);

            // Set us as listening to activity lifecycle callbacks
            AgileLinkApplication.getsInstance().registerActivityLifecycleCallbacks(this);
        }
        // This runs even with a null device, so every start refreshes the availability state.
        determineAylaReachability();
        // The 7 s reachability check then repeats until stopListening.
        cancelRunnable = false;
        _runnableHandler.removeCallbacks(runnableCode);
        _runnableHandler.postDelayed(runnableCode, CHECK_AYLA_REACHABILITY_DELAY_PERIOD);
    }

    /**
     * Stop listening for device changes
     */
    public void stopListening() {
        AylaLog.d(LOG_TAG, "stopListening: stop the periodic runnable for checking if ayla is reachable");
        // The flag stops a run that has already started from reposting, and removeCallbacks drops
        // the one still queued.
        cancelRunnable = true;
        _runnableHandler.removeCallbacks(runnableCode);

        if (mFujitsuDevice != null) {
            AylaLog.d(LOG_TAG, "stopListening:");
            // No longer listen for changes
            mFujitsuDevice.stopPolling();
            // No longer listen to this dsn
            mFujitsuDevice.getDevice().removeListener(this);

            // Remove us as an activity lifecycle callback listener
            AgileLinkApplication.getsInstance().unregisterActivityLifecycleCallbacks(this);
        }
    }

    private void determineAylaReachability() {
        NetworkConnectivity.ConnectivityState currentConnectivityState = NetworkConnectivity.get_connectivityState();
        if (currentConnectivityState.equals(NetworkConnectivity.ConnectivityState.connected)) {
            // Ayla reachability is only meaningful when we have some form of network connectivity
            NetworkConnectivity.determineServiceReachable(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                    // This acts only on a transition into available, so repeated successes do not
                    // reconfigure the drawer each time.
                    if (!NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                        AylaLog.d(LOG_TAG, "determineAylaReachability: is reachable");
                        NetworkConnectivity.set_aylaAvailabilityState(NetworkConnectivity.AylaAvailabilityState.available);
                        // take necessary actions to adjust UI
                        MainActivity.getInstance().configureDrawer();
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    // The wait dialog is dismissed on every failure, even when the state was
                    // already not_available.
                    MainActivity.getInstance().dismissWaitDialog();
                    // The offline dialog appears only on the transition, so a run of failures
                    // shows it once until reachability returns.
                    if (!NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.not_available)) {
                        AylaLog.w(LOG_TAG, "determineAylaReachability: not reachable");
                        NetworkConnectivity.set_aylaAvailabilityState(NetworkConnectivity.AylaAvailabilityState.not_available);
                        MainActivity.getInstance().showApplicationOfflineDialog();
                        // take necessary actions to adjust UI
                        MainActivity.getInstance().configureDrawer();
                    }

                }
            });
        } else {
            // Set ayla's availability state as UNAVAILABLE (not connected to any network, so no point bothering it even if your application continues to queue up requests - better just kill all requests.
            if (!NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.not_available)) {
                AylaLog.d(LOG_TAG, "determineAylaReachability: not reachable");
                NetworkConnectivity.set_aylaAvailabilityState(NetworkConnectivity.AylaAvailabilityState.not_available);
                // take necessary actions to adjust UI
                MainActivity.getInstance().configureDrawer();
            }
        }
    }

    /******************************************************************************************
     *************************************AylaDevice.DeviceChangeListener**********************
     ******************************************************************************************/

    @Override
    public void deviceChanged(final AylaDevice device, Change change) {
        AylaLog.d(LOG_TAG, "deviceChanged:");
        checkDeviceConnection(device);
        determineAylaReachability();
    }

    @Override
    public void deviceError(final AylaDevice device, AylaError error) {
        AylaLog.d(LOG_TAG, "deviceError:");
        checkDeviceConnection(device);
        determineAylaReachability();
    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError lanError) {
        if (device != null && mFujitsuDevice != null) {
            if (device.getDsn().equals(mFujitsuDevice.getDeviceKey())) {
                // Pause, Stop and SavedInstance count as background. LAN changes there are ignored
                // and caught later by the delayed comparison in updateActivityLifeCycleState. A
                // null state, before any lifecycle callback, counts as foreground.
                if (mActivityLifeCycleState != null && (mActivityLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Pause) || mActivityLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Stop)
                        || mActivityLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.SavedInstance))) {
                    // we are in the background
                    AylaLog.d(LOG_TAG, "deviceLanStateChanged: ignoring LAN state change to " + lanModeEnabled + ", while app is backgrounded");
                    return;
                } else if (!lanModeEnabled && FujitsuDataModel.getInstance().getCurrentDevice() != null) {
                    // The cloud dialog needs a current device, a connected network and Ayla
                    // available; otherwise the change is only logged.
                    AylaLog.d(LOG_TAG, "deviceLanStateChanged: device " + device.getDsn() + " has left Same-Lan ");
                    NetworkConnectivity.ConnectivityState connectivity = NetworkConnectivity.get_connectivityState();
                    NetworkConnectivity.AylaAvailabilityState aylaAvailabilityState = NetworkConnectivity.get_aylaAvailabilityState();
                    if (connectivity.equals(NetworkConnectivity.ConnectivityState.connected) && aylaAvailabilityState.equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                        showConnectingToFGLairViaCloudDialog();
                    } else {
                        AylaLog.d(LOG_TAG, "deviceLanStateChanged: Current network state " + connectivity);
                    }
                } else {
                    AylaLog.d(LOG_TAG, "deviceLanStateChanged: device " + device.getDsn() + " is in Same-Lan");
                }
            }
        }
        // This runs for every LAN event, including ignored background ones and events for other
        // devices.
        determineAylaReachability();
    }

    /**
     * Device connection status may have changed, so check whether we should inform the user
     *
     * @param device the device that is being monitored
     */
    private void checkDeviceConnection(AylaDevice device) {
        // Check if the device has gone offline
        if (device != null && FujitsuDataModel.getInstance() != null && FujitsuDataModel.getInstance().getCurrentDevice() != null) {
            // Only the device the data model currently shows can raise the offline dialog; events
            // for other devices are ignored.
            if (device.getDsn() != null && device.getDsn().equals(FujitsuDataModel.getInstance().getCurrentDevice().getDeviceKey())) {
                // Offline with LAN mode still active is not treated as offline.
                if (device.getConnectionStatus() == AylaDevice.ConnectionStatus.Offline && !device.isLanModeActive()) {
                    if (MainActivity.getInstance() != null) {
                        AylaLog.d(LOG_TAG, "checkDeviceConnection: Device went offline " + device.getConnectionStatus() + " device key " + device.getDsn());
                        sendUpOfflineStatus(FujitsuDataModel.getInstance().getCurrentDevice().getDeviceName());
                    }
                }
            }
        }
    }

    /**
     * The runnable is posted to the main looper after 1000 ms, and the current device is read
     * again then. A device cleared or turned virtual in that second gets no dialog.
     */
    private void sendUpOfflineStatus(final String deviceName) {
        /* Create handler and post a delayed runnable */
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                if ((FujitsuDataModel.getInstance().getCurrentDevice() != null) && (!FujitsuDataModel.getInstance().getCurrentDevice().isVirtualDevice())) {

                    // This ends polling and listening on this device, so no further offline
                    // dialogs follow until startListening runs again.
                    stopListening();

                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().showDeviceOfflineDialog(deviceName);
                    }

                }


            }
        }, 1000);
    }

    /******************************************************************************************
     ***********************************Application.ActivityLifecycleCallbacks*****************
     ******************************************************************************************/

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Create, Start and Resume recheck reachability; Pause, Stop, SaveInstanceState and
        // Destroy only record the state.
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Create);
        determineAylaReachability();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Start);
        determineAylaReachability();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Resume);
        determineAylaReachability();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Pause);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Stop);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.SavedInstance);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState.Destroy);
    }

    /**
     * To handle the edge-case when:
     * 1. your application starts up on one network, gets connection to a device, launches to a particular view
     * 2. while the Activity state is Paused/Stopped (i.e. NOT from launch), you get disconnected from the original network and
     * 3. connect back to the same original network (OR another with access to the same Ayla backend as it was on previously).
     * During step 3., if you device stays in LAN mode, after you hit back to HomeActivity and open your FujitsuDeviceView/Screen again, you will not get the non-Same-Lan warning and hence
     * mislead the user.
     * We need to store the last LAN quality state update and query it again to check if we have missed any LAN quality state changes.
     */
    private void updateActivityLifeCycleState(AgileLinkApplication.ActivityLifeCycleState newLifeCycleState) {
        AylaLog.d(LOG_TAG, "updateActivityLifeCycleState: state is " + newLifeCycleState.toString());

        mActivityLifeCycleState = newLifeCycleState;

        // On Start or Resume with a device, one comparison of current LAN mode with the baseline
        // is scheduled 7 seconds later.
        if ((newLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Start) || newLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Resume)) && mFujitsuDevice != null) {
            // A Start followed by a Resume within 7 seconds produces a single comparison.
            if (mLaunchDelayedCheck) {
                // pending delayed check for LAN mode state in progress from the last onResume/onStart call :: simply ignore the current onStart call
            } else {
                mLaunchDelayedCheck = true;
                // Create handler and post a delayed runnable
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLaunchDelayedCheck = false;
                        // mFujitsuDevice is read when the runnable runs, so an updateDevice in
                        // between makes the comparison use the new device.
                        String dsn = mFujitsuDevice.getDeviceKey();
                        boolean isInLanModeNow = mFujitsuDevice.isInLanMode();

                        // Only a change from LAN to not-LAN shows the cloud dialog; the reverse is
                        // only logged. The baseline is not updated here, only at the next pause,
                        // stop or save.
                        if (mWasInLanModeLast != mFujitsuDevice.isInLanMode()) {
                            AylaLog.d(LOG_TAG, "updateActivityLifeCycleState: " + dsn + " switched from " + (isInLanModeNow ? "not Same LAN to Same LAN" : "same LAN to not Same LAN"));
                            if (!isInLanModeNow) {
                                showConnectingToFGLairViaCloudDialog();
                            }
                        } else {
                            AylaLog.d(LOG_TAG, "updateActivityLifeCycleState: no change in Same LAN state, still " + isInLanModeNow);
                        }
                    }
                }, CHECK_AYLA_REACHABILITY_DELAY_PERIOD);
            }
        }

        // store any changes to LAN quality while the activity is in the background - so that when it comes back to the previous view, we can act on this change
        if ((newLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Pause) || newLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.Stop) || newLifeCycleState.equals(AgileLinkApplication.ActivityLifeCycleState.SavedInstance)) && mFujitsuDevice != null) {
            // The baseline is refreshed at every transition to the background.
            AylaLog.d(LOG_TAG, "updateActivityLifeCycleState: saving last LAN mode state " + mFujitsuDevice.isInLanMode());
            mWasInLanModeLast = mFujitsuDevice.isInLanMode();
        }
    }

    private void showConnectingToFGLairViaCloudDialog() {
        // The dialog is skipped while a device is being unregistered.
        if (!MainActivity.getInstance().isUnregisteringDevice()) {
            AylaLog.d(LOG_TAG, "showConnectingToFGLairViaCloudDialog:");
            String title = AgileLinkApplication.getAppContext().getResources().getString(R.string.connecting_to_FGLair_via_cloud);
            // Both button handlers are empty, so the dialog only informs.
            MainActivity.getInstance().showAlertDialog(title, null, false, MainActivity.AlertDialogButtons.ok, null, null, new MainActivity.showAlertDialogListener() {
                @Override
                public void onPositiveButtonClicked() {

                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
        } else {
            AylaLog.w(LOG_TAG, "showConnectingToFGLairViaCloudDialog: in the middle of un-registering a device, do not interrupt, since we still have access to Ayla service");
        }
    }

}
