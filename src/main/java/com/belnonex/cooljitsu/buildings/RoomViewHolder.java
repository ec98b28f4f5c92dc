/*
 * Backs one row of the room list and handles its two gestures. A tap is debounced, then sent
 * through a connectivity check that opens the device dashboard, starts zone setup or shows an
 * offline alert. A long press confirms removal, runs a pre-unregister step, then unregisters the
 * device with up to three attempts and reports the result after a delay. The static
 * runnableAlreadyRan flag is shared by every holder and blocks further taps once one has gone
 * through. Only the failure and cancel paths, or the construction of any new holder, set it back
 * to false.
 */
package com.belnonex.cooljitsu.buildings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.PreUnregisterUtil;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.DeviceDashboardFragment;
import com.belnonex.cooljitsu.fragments.ZoneOutletSettingsFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 *
 * ViewHolder for a room item - wrapper class for our rooms / zones.
 *
 */
public class RoomViewHolder extends RecyclerView.ViewHolder
                                    implements View.OnClickListener,
                                    View.OnLongClickListener,
        ZoneSettingsUtils.ZoneSettingsListener {
    private static final String LOG_TAG = "RoomViewHolder";

    TextView title;
    TextView operatingMode;
    ImageView error_imageView_child;
    ImageView weeklyTimer;
    TextView operationModeTitle;

    /**
     * Key of the device this row shows; it is set from outside the constructor and used to look
     * the device up on each tap or long press.
     */
    String deviceKey;
    private Context mContext;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * holder, normally the UI thread.
     */
    private Handler _debounceHandler = new Handler();
    /**
     * Static, so one holder's tap blocks taps on every other row until a failure or cancel path,
     * or a new holder, clears it.
     */
    private static boolean runnableAlreadyRan = false;
    /**
     * Runs at most once per cleared guard: the first run sets the flag before calling
     * handleItemClick, and later runs only log.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            if (!runnableAlreadyRan)
            {
                runnableAlreadyRan = true;
                Log.w(LOG_TAG, "debounceRunnable: calling handleItemClick()");
                handleItemClick();
            }
            else
            {
                Log.e(LOG_TAG, "debounceRunnable: already ran");
            }
        }
    };

    /**
     * Captured before unregistering so the result message can still name the device after it is
     * removed from the model; null makes onPostUnregister fall back to the key.
     */
    private String deviceNameBeforeReset;

    /**
     * Building any holder clears the shared tap guard, so newly bound rows start out clickable.
     */
    RoomViewHolder(View itemView, Context context) {
        super(itemView);

        runnableAlreadyRan = false;

        mContext = context;
        title = (TextView) itemView.findViewById(R.id.device_name);
        operatingMode = (TextView) itemView.findViewById(R.id.operation_mode);
        error_imageView_child = (ImageView) itemView.findViewById(R.id.error_imageView_child);
        weeklyTimer = (ImageView) itemView.findViewById(R.id.weekly_timer_imageView);
        operationModeTitle = (TextView)itemView.findViewById(R.id.operation_mode_title);
        // Registering both listeners is needed because onLongClick returns true, which consumes
        // the press and stops a click from also firing.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // -------------------------------------------------------------
        // Debounce rapid multiple clicks so only one "goes through".

        _debounceHandler.removeCallbacks(runnableCode);
        // Each tap cancels the pending run and restarts the 250 ms timer, so a burst runs once
        // after the last tap; taps at 0, 100 and 200 ms give one run at about 450 ms.
        _debounceHandler.postDelayed(runnableCode, 250);
    }

    /**
     * Chooses where a tap leads. In LAN mode the dashboard always opens, whatever the cloud state.
     * Otherwise the device must be online and the cloud must be, or prove to be, reachable. Every
     * path that would open the dashboard first calls checkZones, which may open zone setup
     * instead.
     */
    private void handleItemClick() {
        NetworkConnectivity.ConnectivityState connectivityState = NetworkConnectivity.get_connectivityState();
        FujitsuDeviceUtils fujitsuDeviceUtils = new FujitsuDeviceUtils();
        final FujitsuDevice fujitsuDevice = fujitsuDeviceUtils.getDevice(deviceKey);

        // The device is not null-checked here, so deviceKey must match a device known to
        // FujitsuDeviceUtils by the time the debounced run fires.
        final boolean deviceLanModeActive = fujitsuDevice.getDevice().isLanModeActive();
        Log.d(LOG_TAG, "handleItemClick: device " + fujitsuDevice.getDeviceName() + " lan mode active - " + deviceLanModeActive);

        // The device is reachable over the local network, so the cloud probe below only affects
        // logging and never blocks navigation.
        if (deviceLanModeActive)
        {
            // Reachability has not been measured yet; a probe runs only when the phone reports a
            // connection, and a wait dialog covers it.
            if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.unknown)) {
                if (connectivityState.equals(NetworkConnectivity.ConnectivityState.connected)) {
                    MainActivity.getInstance().showWaitDialog(mContext.getString(R.string.please_wait), null);
                    NetworkConnectivity.determineServiceReachable(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                        @Override
                        public void onResponse(AylaAPIRequest.EmptyResponse response) {
                            // Both callbacks dismiss the wait dialog first, because it was shown
                            // before the asynchronous probe started.
                            MainActivity.getInstance().dismissWaitDialog();

                            Log.d(LOG_TAG, "determineServiceReachable: Ayla is reachable");
                            if (!checkZones(fujitsuDevice)) {
                                DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                                MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                            }
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            MainActivity.getInstance().dismissWaitDialog();

                            Log.w(LOG_TAG, "determineServiceReachable: Ayla not reachable");
                            // In LAN mode a failed cloud probe still opens the dashboard, since
                            // the device can be controlled locally.
                            if (!checkZones(fujitsuDevice)) {
                                DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                                MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                            }
                        }
                    });
                }
                else
                {
                    Log.w(LOG_TAG, "handleItemClick: Ayla not reachable, connectivity state - " + connectivityState.toString());

                    // Nothing we can do here but show the UI and error out eventually

                    if (!checkZones(fujitsuDevice)) {
                        DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                        MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                    }
                }
            }
            else
            {
                // A known cloud state is only logged here; both outcomes continue to the
                // dashboard.
                if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available))
                {
                    Log.w(LOG_TAG, "handleItemClick: Ayla is reachable");
                }
                else
                {
                    Log.w(LOG_TAG, "handleItemClick: Ayla not reachable");
                }

                if (!checkZones(fujitsuDevice)) {
                    DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                    MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                }
            }
        }
        else
        {        
        
            // Without LAN mode the device can only be reached through the cloud, so the device
            // must report online and the cloud must be reachable.
            if (fujitsuDevice.isOnline()) {


                if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.unknown)) {
                    if (connectivityState.equals(NetworkConnectivity.ConnectivityState.connected)) {
                        MainActivity.getInstance().showWaitDialog(mContext.getString(R.string.please_wait), null);
                        Log.d(LOG_TAG, "handleItemClick: device " + fujitsuDevice.getDeviceName() + " is online");
                        NetworkConnectivity.determineServiceReachable(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                            @Override
                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                MainActivity.getInstance().dismissWaitDialog();

                                Log.d(LOG_TAG, "determineServiceReachable: Ayla is reachable");
                                if (!checkZones(fujitsuDevice)) {
                                    DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                                    MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                                }
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                MainActivity.getInstance().dismissWaitDialog();

                                Log.w(LOG_TAG, "determineServiceReachable: Ayla not reachable");
                                // Clearing the guard after the alert lets the next tap retry; the
                                // dashboard paths leave it set.
                                showOfflineMessage(fujitsuDevice);

                                runnableAlreadyRan = false;
                            }
                        });
                    } else {
                        Log.w(LOG_TAG, "handleItemClick: Ayla not reachable, connectivity state - " + connectivityState.toString());
                        showOfflineMessage(fujitsuDevice);

                        runnableAlreadyRan = false;
                    }
                } else {
                    // A known state is used directly with no new probe: available opens the
                    // dashboard, while any other value is treated as unreachable.
                    if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                        Log.w(LOG_TAG, "handleItemClick: Ayla is reachable");

                        if (!checkZones(fujitsuDevice)) {
                            DeviceDashboardFragment deviceDashboardFragment = DeviceDashboardFragment.newInstance(deviceKey);
                            MainActivity.getInstance().pushFragment(deviceDashboardFragment);
                        }
                    } else {
                        Log.w(LOG_TAG, "handleItemClick: Ayla not reachable");
                        showOfflineMessage(fujitsuDevice);

                        runnableAlreadyRan = false;
                    }
                }
            } else {

                Log.e(LOG_TAG, "handleItemClick: device " + fujitsuDevice.getDeviceName() + " is offline");
                showOfflineMessage(fujitsuDevice);

                runnableAlreadyRan = false;
            }
                      
        }
    }

    /**
     * The alert title is the localized offline text with the device name filled in; the "%s"
     * format leaves it unchanged.
     */
    private void showOfflineMessage(FujitsuDevice fujitsuDevice)
    {
        String title = MainActivity.getInstance().getString(R.string.device_is_offline, fujitsuDevice.getDeviceName());
        MainActivity.getInstance().showAlertDialog(String.format(Locale.getDefault(), "%s", title), null, true);
    }

    /**
     * Returns true only when the device reports the zone capability and has no zone property
     * configured yet. In that case the zone dialog is shown and the caller skips the dashboard.
     */
    private boolean checkZones(FujitsuDevice fujitsuDevice)
    {
        boolean zoneDialogShown = false;

        // 1048576 is the zone capability bit
        if (DeviceCapabilitiesUtils.isDevCapSupported(fujitsuDevice.getDeviceCapabilities(), 1048576))
        {
            if (!fujitsuDevice.isZonePropertyConfigured())
            {
                showZoneDialog(fujitsuDevice);
                zoneDialogShown = true;
            }
        }

        return zoneDialogShown;
    }

    /**
     * OK enters zone service mode behind a wait dialog. The outcome arrives in
     * onZoneServiceModeUpdated, which dismisses that dialog. Cancel clears the shared guard, so the
     * next tap shows the dialog again.
     */
    private void showZoneDialog(final FujitsuDevice fujitsuDevice) {
        // This holder is passed as the listener, so the result of setZoneServiceMode comes back
        // through onZoneServiceModeUpdated below.
        final ZoneSettingsUtils utils = new ZoneSettingsUtils(fujitsuDevice, this);

        Resources res = mContext.getResources();
        String title = res.getString(R.string.configure_zones);


        MainActivity.getInstance().showAlertDialog(title,
                String.format(Locale.getDefault(), "%s\n\n%s", res.getString(R.string.configure_zones_message), res.getString(R.string.press_ok_to_begin)),
                false,
                MainActivity.AlertDialogButtons.both,
                res.getString(android.R.string.ok),
                res.getString(android.R.string.cancel),
                new MainActivity.showAlertDialogListener() {
                    public void onPositiveButtonClicked() {
                        // Uses this holder's own wait dialog, not MainActivity's, because
                        // onZoneServiceModeUpdated and launchZoneOutletSettingsFragment dismiss it
                        // through dismissWaitDialog.
                        showWaitDialog(R.string.entering_zone_service_mode, R.string.please_wait);
                        utils.setZoneServiceMode(true);
                    }

                    public void onNegativeButtonClicked() {
                        Log.d(LOG_TAG, "onNegativeButtonClicked zone settings canceled");
                        runnableAlreadyRan = false;
                    }
                });
    }

    /**
     * Counts failed unregister calls for the current removal; it is reset to 0 just before the
     * first call and limits the total to three calls.
     */
    private int mUnregisterAttempts = 0;
    /**
     * Once any attempt fails with a message containing "Request timed out", it stays true for the
     * rest of that removal. A final failure is then reported as success.
     */
    private boolean mUnregisterTimedOut = false;

    @Override
    public boolean onLongClick(View v) {
        Log.d(LOG_TAG, "onLongClick: confirming unregister of " + deviceKey);

        if (FujitsuDataModel.getInstance() != null) {
            FujitsuDataModel.getInstance().stopDeviceConnectionMonitoring();
        }
        MainActivity.getInstance().setUnregisteringDevice(true);

        // Captured in a local variable so the dialog and the callbacks act on the device that was
        // long-pressed, even if the deviceKey field later changes.
        final String unregisterDeviceKey = deviceKey;
        FujitsuDataModel.getInstance().getFujitsuDevices();
        FujitsuDevice device = FujitsuDataModel.getInstance().getDevice(deviceKey);
        // Falls back to the raw key when the model has no device for it, so the confirmation text
        // always has a name.
        String deviceName = device != null ? device.getDeviceName() : deviceKey;

        Resources res = mContext.getResources();
        String title = res.getString(R.string.unregister_confirm_title);
        String message = res.getString(R.string.remove_device_confirm_body, deviceName);

        MainActivity.getInstance().showAlertDialog(title,
                message,
                false,
                MainActivity.AlertDialogButtons.both,
                res.getString(android.R.string.yes),
                res.getString(android.R.string.no),
                new MainActivity.showAlertDialogListener() {
                    // Polling is stopped and the name saved before any removal work starts. Then
                    // the wait dialog stays up through the pre-unregister step, the 2 second pause
                    // and every unregister attempt, until onPostUnregister dismisses it.
                    public void onPositiveButtonClicked() {
                        AylaLog.d(LOG_TAG, "onPositiveButtonClicked: un-register " + unregisterDeviceKey);

                        if (FujitsuDataModel.getInstance().getDevice(unregisterDeviceKey) != null) {
                            FujitsuDataModel.getInstance().getDevice(unregisterDeviceKey).stopPolling();
                        }

                        deviceNameBeforeReset = FujitsuDataModel.getInstance().getDevice(unregisterDeviceKey) != null
                                ? FujitsuDataModel.getInstance().getDevice(unregisterDeviceKey).getDeviceName() : null;

                        showWaitDialog(mContext.getString(R.string.waiting_unregister_title), mContext.getString(R.string.waiting_unregister_body));

                        // START PRE-UNREGISTER --------------------
                        PreUnregisterUtil preUnregisterUtil = new PreUnregisterUtil(unregisterDeviceKey, new PreUnregisterUtil.PreUnregisterListener() {
                            @Override
                            public void onPreUnregisterComplete(boolean success) {
                                // The unregister call goes ahead whether the pre-unregister step
                                // succeeded or not; success only changes the log text.
                                AylaLog.d(LOG_TAG, "onPreUnregisterComplete: " + (success ? "without errors" : "with errors"));

                                // wait just a bit before doing the unregistration command
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The retry state is reset here, right before the first
                                        // call, so counts from an earlier removal in this holder
                                        // cannot cut this one short.
                                        mUnregisterAttempts = 0;
                                        mUnregisterTimedOut = false;
                                        unregisterDevice(unregisterDeviceKey);
                                    }
                                }, 2000);
                            }
                        });
                        preUnregisterUtil.start();
                        // END PRE-UNREGISTER --------------------
                    }

                    // Restarts the monitoring that onLongClick stopped, if the device still
                    // exists, and clears the unregistering flag so the app returns to normal.
                    public void onNegativeButtonClicked() {
                        Log.d(LOG_TAG, "onNegativeButtonClicked: un-register " + unregisterDeviceKey + " canceled");

                        FujitsuDataModel fujitsuDataModel = FujitsuDataModel.getInstance();
                        if (fujitsuDataModel != null && fujitsuDataModel.getDevice(unregisterDeviceKey) != null)
                        {
                            FujitsuDevice fujitsuDevice = FujitsuDataModel.getInstance().getDevice(unregisterDeviceKey);
                            FujitsuDataModel.getInstance().startDeviceConnectionMonitoring(fujitsuDevice);
                        }
                        MainActivity.getInstance().setUnregisteringDevice(false);
                    }
                });

        // Returning true consumes the long press, so the debounced click path is not also
        // triggered.
        return true;
    }

    /**
     * Makes one unregister attempt and re-enters itself on failure after 1 second until three
     * calls have failed. Each re-entry checks connectivity again, so a dropped connection ends the
     * retries at once with a failure. Every outcome ends in exactly one onPostUnregister call.
     */
    private void unregisterDevice(final String deviceKey) {
        NetworkConnectivity.ConnectivityState connectivityState = NetworkConnectivity.get_connectivityState();
        // With no connection or an unknown state, the cloud call is skipped and the failure
        // message about needing internet is shown.
        if (connectivityState.equals(NetworkConnectivity.ConnectivityState.not_connected) || connectivityState.equals(NetworkConnectivity.ConnectivityState.unknown)) {
            onPostUnregister(false, null);
        } else {
            // Refreshes the model's device list before the lookup, so a device already removed by
            // an earlier attempt is found missing below.
            FujitsuDataModel.getInstance().getFujitsuDevices();
            FujitsuDevice fujitsuDevice = FujitsuDataModel.getInstance().getDevice(deviceKey);

            if (fujitsuDevice != null && fujitsuDevice.getDevice() != null) {
                AylaDevice aylaDevice = fujitsuDevice.getDevice();

                AylaLog.w(LOG_TAG, "unregisterDevice: " + aylaDevice.getDsn());

                // stop listening; restarted in onPostUnregister
                FujitsuDataModel.getInstance().stopListening();

                // Un-register the device
                aylaDevice.unregister(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                        // Unregister call was successful, post unregister operations

                        onPostUnregister(true, null);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // Message extraction is wrapped because the detail or localized message
                        // may be null, and calling contains on null throws. Any exception here is
                        // only logged, and the attempt is still counted.
                        String errMsg;
                        try {
                            errMsg = error.getDetailMessage();
                            if (TextUtils.isEmpty(errMsg)) {
                                errMsg = error.getLocalizedMessage();
                            }
                            AylaLog.e(LOG_TAG, "onErrorResponse(unregister): failed, error " + errMsg);
                            if (errMsg.contains("Request timed out")) {
                                mUnregisterTimedOut = true;
                            }
                        } catch (Exception ex) {
                            AylaLog.e(LOG_TAG, "onErrorResponse(unregister): failed, unknown error");
                        }

                        // increment retries.
                        mUnregisterAttempts++;

                        // With a limit of 3, failures 1 and 2 schedule another attempt; after the
                        // third failure the outcome is decided here.
                        if (mUnregisterAttempts < 3) {
                            // One more time
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    unregisterDevice(deviceKey);
                                }
                            }, 1000);
                        } else {
                            // If at least one attempt timed out, the request may still have
                            // reached the server, so the removal is reported as a success.
                            if (!mUnregisterTimedOut) {
                                onPostUnregister(false, error);
                            } else {
                                AylaLog.w(LOG_TAG, "onErrorResponse(unregister): for fujitsu device " + deviceKey + " a request time out occurred, lets pass it as success");

                                onPostUnregister(true, error);
                            }
                        }
                    }   // end onErrorResponse
                });
            } else {
                // if a previous attempt was made, the device being gone means the unregister succeeded
                if (mUnregisterAttempts > 0) {
                    AylaLog.w(LOG_TAG, "unregisterDevice: fujitsu device " + deviceKey + " not found after at least one attempt, it must have succeeded");

                    onPostUnregister(true, null);
                } else {
                    AylaLog.e(LOG_TAG, "unregisterDevice: can not unregister fujitsu device " + deviceKey + "if it is not there to begin with");

                    onPostUnregister(false, null);
                }
            }
        }
    }   // end unregisterDevice

    /**
     * Builds the single result message for a removal, restarts the listening that unregisterDevice
     * stopped, and after 3 seconds replaces the wait dialog with the result alert. It also
     * broadcasts the unregister intent.
     */
    private void onPostUnregister(boolean success, AylaError error) {
        AylaLog.i(LOG_TAG, "onPostUnregister: unregister for " + this.deviceKey + (success ? " successful" : " failed"));

        MainActivity.getInstance().setUnregisteringDevice(false);

        String deviceNameForMessage;
        // Prefers the name captured before removal; if none was found, the message shows the
        // device key instead.
        if (deviceNameBeforeReset == null) {
            deviceNameForMessage = deviceKey;
        } else {
            deviceNameForMessage = deviceNameBeforeReset;
        }

        String postUnregisterMsg;
        if (success) {
            postUnregisterMsg = mContext.getString(R.string.unregister_success_for_device, deviceNameForMessage);
            postUnregisterMsg = String.format(Locale.getDefault(), "%s", postUnregisterMsg);
        } else {
            NetworkConnectivity.ConnectivityState connectivityState = NetworkConnectivity.get_connectivityState();
            // A failure while disconnected says an internet connection is required, which covers
            // the early return in unregisterDevice.
            if (connectivityState.equals(NetworkConnectivity.ConnectivityState.not_connected) || connectivityState.equals(NetworkConnectivity.ConnectivityState.unknown)) {
                postUnregisterMsg = mContext.getString(R.string.unregister_failed_for_device, deviceNameForMessage);
                postUnregisterMsg = String.format(Locale.getDefault(), "%s\n\n%s", postUnregisterMsg, mContext.getString(R.string.unregister_needs_internet_connection));
            } else {

                // Without a usable server detail the message asks the user to try again; otherwise
                // the detail text is shown under the failure line.
                if(error == null || error.getDetailMessage() == null || TextUtils.isEmpty(error.getDetailMessage())) {
                    String failureMsg = mContext.getString(R.string.unregister_failed_for_device, deviceNameForMessage);
                    failureMsg = String.format(Locale.getDefault(), "%s\n%s", failureMsg, mContext.getString(R.string.please_try_again));
                    postUnregisterMsg = failureMsg;
                }
                else
                {
                    String failureMsg = mContext.getString(R.string.unregister_failed_for_device, deviceNameForMessage);
                    failureMsg = String.format(Locale.getDefault(), "%s\n%s", failureMsg, error.getDetailMessage());
                    postUnregisterMsg = failureMsg;
                }
            }
        }

        // Listening restarts on success and failure alike, which balances the stopListening call
        // made before each unregister attempt.
        FujitsuDataModel.getInstance().startListening();

        final String postUnregisterMessage = postUnregisterMsg;

        // The delay keeps the wait dialog up for 3 seconds before the result alert appears. The
        // broadcast is sent at the same time, after the alert is shown.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dismissWaitDialog();

                MainActivity.getInstance().showAlertDialog(postUnregisterMessage, null, true);

                Intent intent = new Intent("com.belnonex.cooljitsu.utils.UNREGISTER_LISTENER");
                AgileLinkApplication.getAppContext().sendBroadcast(intent);
            }
        }, 3000);
    }

    @Override
    public void onZoneDamperUpdated(boolean success) {

    }

    @Override
    public void onZoneOutletUpdated(boolean success) {

    }

    @Override
    public void onZoneOpenCloseSettingUpdated(boolean success) {

    }

    @Override
    public void onZoneSensorUpdated(boolean success) {
  
    }

    /**
     * Only the service-mode result matters here. On success, the wait dialog is dismissed and the
     * zone outlet settings screen opens. On failure, the tap guard is cleared so a later tap can
     * offer zone setup again, and an error alert is shown.
     */
    @Override
    public void onZoneServiceModeUpdated(boolean success, boolean value) {
        if (success) {
            launchZoneOutletSettingsFragment();
        } else {
            dismissWaitDialog();
            runnableAlreadyRan = false;
            Resources res = MainActivity.getInstance().getResources();
            String title = res.getString(R.string.error);
            String message = String.format(Locale.getDefault(), "%s\n\n%s",
                    res.getString(R.string.failed_to_finish_zone_setup), res.getString(R.string.please_try_again));
            MainActivity.getInstance().showAlertDialog(title, message, true);
        }
    }

    /**
     * Dismisses the "entering zone service mode" wait dialog before pushing the settings screen,
     * so the dialog does not cover it.
     */
    private void launchZoneOutletSettingsFragment() {
        dismissWaitDialog();
        ZoneOutletSettingsFragment fragment = ZoneOutletSettingsFragment.newInstance(deviceKey, false);
        MainActivity.getInstance().pushFragment(fragment);
    }


    /* --------------------------------------------------
        Wait-Dialog Stuff
        Implemented using an AlertDialog so we can easily
        add in the infinitely spinning ProgressBar
     */

    private Dialog _progressDialog;

    /**
     * Show a progress dialog with an infinitely rotating progress circle. Call dismissWaitDialog
     * to dismiss the dialog.
     *
     * @param title Title to be shown in the wait dialog
     * @param message Message to be shown in the wait dialog
     */
    public void showWaitDialog(String title, String message) {
        // Only one wait dialog is kept per holder; a new call closes the one already showing
        // instead of stacking a second one.
        if (_progressDialog != null) {
            dismissWaitDialog();
        }

        // A null title becomes the localized "please wait" text; an empty title is used as it is.
        if(title == null) {
            title = AgileLinkApplication.getAppContext().getResources().getString(R.string.please_wait);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        View view = inflater.inflate(R.layout.fujitsu_progress_dialog, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.dialog_title);
        TextView messageTextView = (TextView) view.findViewById(R.id.dialog_message);

        titleTextView.setText(title);

        // An empty or null message hides its view so the dialog shows only the title and the
        // spinner.
        if (TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
        }

        _progressDialog = builder.setView(view)
                .create();
        // Not cancelable, so only dismissWaitDialog can close it; the back button and taps outside
        // leave it open.
        _progressDialog.setCancelable(false);
        if (_progressDialog.getWindow() != null) {
            // A transparent window background lets the inflated layout supply all of the visible
            // dialog shape.
            _progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        _progressDialog.show();


        // The size is applied after show() so it replaces the window attributes the dialog has at
        // that point. The width is 70 percent of the screen, so a 1080 px wide display gives
        // int(1080 × 0.7) = 756 px, and the height wraps the content.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(_progressDialog.getWindow().getAttributes());
        layoutParams.width = (int) (AgileLinkApplication.getAppContext().getResources().getDisplayMetrics().widthPixels * 0.7);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _progressDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Resolves both resource IDs through the holder's context before delegating; both IDs must be
     * valid, since no null or zero case is handled.
     */
    public void showWaitDialog(int titleStringID, int messageStringID) {
        String title = mContext.getResources().getString(titleStringID);
        String message = mContext.getResources().getString(messageStringID);
        showWaitDialog(title, message);
    }

    /**
     * Any exception from dismiss is printed and ignored, and the field is cleared in every case,
     * so the next showWaitDialog always builds a new dialog.
     */
    public void dismissWaitDialog() {
        if (_progressDialog != null) {
            try {
                _progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        _progressDialog = null;
    }
}
