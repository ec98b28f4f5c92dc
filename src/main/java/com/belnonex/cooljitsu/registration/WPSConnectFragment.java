/*
 * Adds a device through WPS. A button tap checks Wi-Fi, fetches a same-LAN registration candidate,
 * registers it with the cloud, applies the default notifications and asks the device to refresh,
 * then sends the user to the device list. Each step starts from the previous step's async success
 * callback. Fetch or register failures go back through retryRegistration after a 5-second delay,
 * and both kinds of failure share one retry counter. RefreshUtils runs the refresh phase and
 * reports through the three RefreshCallback methods, while wait and alert dialogs on the shared
 * MainActivity instance show progress.
 */
package com.belnonex.cooljitsu.registration;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.MenuHandler;
import com.aylanetworks.agilelink.fragments.AddDeviceFragment;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.DeviceNotificationHelper;
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.aylasdk.AylaConnectivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

/**
 * Fragment that registers a device connected through WPS and then refreshes it.
 */
public class WPSConnectFragment extends AddDeviceFragment implements View.OnClickListener, RefreshUtils.RefreshCallback {

    /**
     * Every retry reuses this registration type. Nothing shown changes it from SameLan, so retries
     * always fetch a same-LAN candidate.
     */
    private AylaDevice.RegistrationType _registrationType = AylaDevice.RegistrationType.SameLan;
    private static final String LOG_TAG = "WPSConnectFragment";

    /**
     * Applied as the candidate's setup token only when no registration token is given and either
     * the requested DSN equals the candidate's DSN or the type is APMode.
     */
    private String _setupToken;

    /**
     * Upper bound for _registerRetryCount. The counter starts at 1, so if every fetch fails, the
     * count reaches 2 through 15 with a retry each time, and the 15th failure (count 16) shows the
     * failure dialog: 14 retries, 15 attempts.
     */
    private static final int REGISTRATION_RETRIES_MAX = 15;
    /**
     * Wait before each retry that retryRegistration posts to the main thread.
     */
    private static final int REGISTRATION_DELAY_MS = 5000; //5s delay between each retry

    /**
     * Fetch failures and register failures both increment this counter, and a successful step does
     * not reset it. It is set to 0 after giving up, so a later tap counts from 0 rather than 1.
     */
    private int _registerRetryCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in the rootView field so initControls can find the register button.
        rootView = inflater.inflate(R.layout.fragment_wps_connect, container, false);
        MainActivity.getInstance().updateActionBar(this.getString(R.string.add_device));
        initControls(this.rootView);
        // Turns on option menu callbacks so the home/up item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        return this.rootView;
    }

    private void initControls(View rootView) {
        rootView.findViewById(R.id.wps_register_button).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wps_register_button:
                //Now, check whether or not Wi-Fi is available
                AylaConnectivity connectivity = new AylaConnectivity(AgileLinkApplication.getAppContext());
                // Without Wi-Fi, an error alert is shown and registration is not started.
                if (!connectivity.isWifiEnabled()) {
                    MainActivity.getInstance().showAlertDialog(getStringFromResources(R.string.error_title), getStringFromResources(R.string.error_wifi_not_enabled), true);
                    break;
                }
                // Passes a null DSN and a null token, so whatever candidate the same-LAN lookup
                // returns is used. The setup token is then applied only if that candidate's DSN is
                // also null.
                fetchCandidateAndRegister(null, AylaDevice.RegistrationType.SameLan,
                        null);
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty string when there is no MainActivity instance or the resource lookup
     * throws, so callers never get null.
     */
    private String getStringFromResources(int res) {
        String str;
        if (MainActivity.getInstance() != null) {
            try {
                Resources resources = MainActivity.getInstance().getResources();
                str = resources.getString(res);
            } catch (Exception e) {
                str = "";
            }
        } else {
            str = "";
        }
        return str;
    }

    private void fetchCandidateAndRegister(String dsn, final AylaDevice.RegistrationType regType,
                                           final String regToken) {

        // The wait dialog stays up across retries. It is dismissed on giving up, when the fragment
        // is detached at retry time, or when a later step swaps in another dialog.
        MainActivity.getInstance().showWaitDialog(R.string.registering_device_title, R.string.registering_device_body_new);

        //Fetch the candidate and continue the registration process within the success callback
        getAylaRegistration().fetchCandidate(dsn, regType,
                new Response.Listener<AylaRegistrationCandidate>() {
                    @Override
                    public void onResponse(AylaRegistrationCandidate candidate) {
                        // Both callers shown pass a null DSN, so the requested DSN is logged as
                        // "null".
                        Log.d(LOG_TAG, "fetchCandidate: fetch ok, candidate dsn " + candidate.getDsn()
                                + ", requested dsn - " + dsn + ", regType - " + regType.stringValue());

                        registerCandidateWPS(candidate, dsn, regType, regToken);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        AylaLog.e(LOG_TAG, "We have an error while fetching registration candidate " + error.getErrorType());

                        //Candidate fetch failure is retried up to REGISTRATION_RETRIES_MAX times before showing an error to the user.
                        _registerRetryCount++;
                        // Fetch failures use "<=": at count 15 a failure makes it 16 and ends the
                        // retries.
                        if (_registerRetryCount <= REGISTRATION_RETRIES_MAX) {
                            AylaLog.e(LOG_TAG, "Fetch candidate retry attempt " + _registerRetryCount);
                            retryRegistration();
                        } else {
                            // Resets the shared counter before telling the user, so a new tap does
                            // not inherit the exhausted count.
                            _registerRetryCount = 0;
                            MainActivity.getInstance().dismissWaitDialog();
                            showRegistrationFailureDialog();
                        }
                    }
                });
    }

    /**
     * Registers the fetched candidate with the cloud.
     *
     * @param candidate     the Ayla Registration Candidate previously obtained
     * @param dsn           the DSN of the device to register
     * @param regType       the registration type
     * @param registrationToken  the registration token to use when registering the
     *                      device, or null
     */
    private void registerCandidateWPS(AylaRegistrationCandidate candidate, String dsn,
                                      final AylaDevice.RegistrationType regType, String registrationToken) {

        // Precedence rule: a supplied registration token wins; failing that, the setup token is
        // used when the DSN matches or the type is APMode; otherwise neither token is set.
        if (registrationToken != null) {
            //Use the supplied registration token.
            candidate.setRegistrationToken(registrationToken);
        } else if (TextUtils.equals(dsn, candidate.getDsn()) ||
                regType == AylaDevice.RegistrationType.APMode) {
            //Otherwise, just set the setup token.
            candidate.setSetupToken(_setupToken);
        }

        // The type is set after the tokens and on every path, so the candidate always carries the
        // caller's regType.
        candidate.setRegistrationType(regType);

        //register the device with Ayla's cloud
        getAylaRegistration().registerCandidate(candidate,
                new Response.Listener<AylaDevice>() {
                    @Override
                    public void onResponse(final AylaDevice registeredDevice) {
                        // Update device with current default user notifications
                        MainActivity.getInstance().
                                showWaitDialog(R.string.updating_notifications_title,
                                        R.string.updating_notifications_body);

                        // Default notifications are set up before the device list is fetched. If
                        // that fails, only a toast and logs report it, and the flow still moves on
                        // to the refresh step.
                        DeviceNotificationHelper helper = new DeviceNotificationHelper(registeredDevice);
                        helper.initializeNewDeviceNotifications(new DeviceNotificationHelper.DeviceNotificationHelperListener() {
                            @Override
                            public void newDeviceUpdated(AylaDevice device, AylaError error) {

                                if (error != null) {
                                    Logger.logError(LOG_TAG, "newDeviceUpdated: failed to " +
                                            "update default notifications, error - " + error.getDetailMessage());
                                    Log.e(LOG_TAG, "newDeviceUpdated: failed to " +
                                            "update default notifications, error - " + error.getDetailMessage());
                                    Toast.makeText(getActivity(), "Registration successful, failed to update notifications",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d(LOG_TAG, "newDeviceUpdated: default notifications updated");
                                }
                                //The registration process is complete, refresh the device list to reflect the newly added devices.
                                AMAPCore.sharedInstance().getDeviceManager().fetchDevices();

                                // Moves into the refresh phase; its results come back through
                                // onRefreshSent, onRefreshEchoed and onRefreshSuccessful.
                                showRefreshDialog(registeredDevice);
                            }
                        });
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // The catch covers a null error or a null error type, which would throw
                        // from getErrorType().toString(); a fallback message is logged instead.
                        try {
                            Logger.logError(LOG_TAG, "registerCandidate: error registering " +
                                    "device, error type -  " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            Log.e(LOG_TAG, "registerCandidate: error registering " +
                                    "device, error type -  " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            Logger.logError(LOG_TAG, "registerCandidate: error registering " +
                                    "device, error info unavailable");
                            Log.e(LOG_TAG, "registerCandidate: error registering " +
                                    "device, error info unavailable");
                            e.printStackTrace();
                        }

                        _registerRetryCount++;
                        // Register failures use "<", so they stop one count earlier than fetch
                        // failures: at count 14 a failure makes it 15 and ends the retries.
                        if (_registerRetryCount < (REGISTRATION_RETRIES_MAX)) {
                            AylaLog.e(LOG_TAG, "Register candidate retry attempt " + _registerRetryCount);
                            retryRegistration();
                        } else {
                            _registerRetryCount = 0;
                            MainActivity.getInstance().dismissWaitDialog();
                            // Unlike the fetch failure path, this path also calls exitSetup before
                            // showing the failure dialog.
                            exitSetup();
                            showRegistrationFailureDialog();
                        }
                    }
                });
    }

    /**
     * Tells the user that registering the device failed and goes back when confirmed
     */
    private void showRegistrationFailureDialog() {
        // The dialog is built only while the fragment is attached, since getString on a detached
        // fragment throws IllegalStateException.
        if (this.isAdded()) {
            final String bodyPartOne = this.getString(R.string.wps_registration_failure_body_1);
            final String bodyPartTwo = this.getString(R.string.wps_registration_failure_body_2);
            final String separator = System.lineSeparator();
            String title = null;
            // Puts one blank line between the two message parts, for example "part one", line
            // break, line break, "part two"; the dialog has no title.
            String body = bodyPartOne + separator + separator + bodyPartTwo;
            MainActivity.getInstance().showAlertDialog(title, body, false, MainActivity.AlertDialogButtons.ok,
                    this.getString(R.string.ok), null, new MainActivity.showAlertDialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // OK closes any wait dialog, restores the drawer and navigates back
                            // out of the setup screen.
                            MainActivity.getInstance().dismissWaitDialog();
                            MainActivity.getInstance().enableDrawer();
                            MainActivity.getInstance().onBackPressed();
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            // The dialog offers only an OK button, so nothing is done here.
                            return;
                        }
                    });
        }
    }

    /**
     * In case of device register failure, attempt to retry again using the current registration type
     */
    private void retryRegistration() {
        // The Handler is bound to the main looper, so the retry runs on the UI thread whichever
        // thread the error callback arrives on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the fragment left the screen during the delay, the retry chain stops here and
                // the counter stays where it is.
                if (!isAdded()) {
                    MainActivity.getInstance().dismissWaitDialog();
                    return;
                }
                // Every retry restarts from fetching the candidate, even when the failure happened
                // in registration, and again passes a null DSN and a null token.
                fetchCandidateAndRegister(null, _registrationType, null);
            }
        }, REGISTRATION_DELAY_MS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Network monitoring is off while this screen is showing; onPause turns it back on, so the
        // two calls stay paired.
        MainActivity.getInstance().stopNetworkMonitoring();
        // The up arrow does the same as the home option item: it re-enables the drawer and goes
        // back.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
            }
        });

        updateConnectionInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
        MainActivity.getInstance().startNetworkMonitoring();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here and reported as consumed; any other item goes to the
        // superclass.
        boolean toRet = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
                break;
            default:
                toRet = super.onOptionsItemSelected(item);
                break;
        }

        return toRet;
    }

    /**
     * Set in onCreateView and returned as the fragment's view.
     */
    View rootView;

    private void showRefreshDialog(AylaDevice registeredDevice) {
        MainActivity.getInstance().showWaitDialog(R.string.initializing_device,
                R.string.initializing_device_body);

        // Wraps the registered device so RefreshUtils can send the refresh, with this fragment
        // receiving the callbacks.
        FujitsuDevice myDevice = new FujitsuDevice(registeredDevice);
        RefreshUtils refreshUtils = new RefreshUtils(myDevice, this);
        refreshUtils.updateRefresh();
    }

    @Override
    public void onRefreshSent(boolean success) {
        // On success nothing else happens here; the flow waits for onRefreshEchoed and
        // onRefreshSuccessful.
        if (success) {
            Log.d(LOG_TAG, "onRefreshSent: value set to 1");
            //after the command is sent, the device likely will send an echo of the command back to the cloud
        } else {
            /*
             * after the refresh command is not properly sent, we give up on the command and send the user
             * back to the directory list
             */
            Log.e(LOG_TAG, "onRefreshSent: Unable to set refresh, sending the user back to the directory screen");
            // If sending fails, the completion dialog is still shown, so the user confirms before
            // setup exits.
            showRefreshCompleteDialog();
        }

    }

    @Override
    public void onRefreshEchoed(boolean success) {
        if (success) {
            // A successful echo is only logged; completion is handled in onRefreshSuccessful.
            Log.e(LOG_TAG, "onRefreshEchoed: successfully");

        } else {
            // A failed echo exits setup and opens the device list directly, without a dialog.
            MainActivity.getInstance().dismissWaitDialog();
            Log.e(LOG_TAG, "onRefreshEchoed: failure, sending the user back to the directory screen");
            exitSetup();
            MenuHandler.handleAllDevices();
        }

    }

    @Override
    public void onRefreshSuccessful(boolean success) {
        if (success) {
            Log.d(LOG_TAG, "onRefreshSuccessful: value set to 1");
            // This Handler uses the calling thread's looper. The delay is 5 * 1000 = 5000 ms
            // before the completion dialog appears.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            showRefreshCompleteDialog();
                        }
                    },
                    5 * 1000);//wait 5 secs before showing the completion dialog
        } else {
            /*
             * after the refresh command is not properly sent, we give up on the command and send the user
             * back to the directory list
             */
            Log.e(LOG_TAG, "onRefreshSuccessful: Unable to set refresh, sending the user back to the directory screen");
            // Refresh failure leaves without a dialog, the same way as the echo failure path.
            MainActivity.getInstance().dismissWaitDialog();
            exitSetup();
            MenuHandler.handleAllDevices();
        }
    }


    private void showRefreshCompleteDialog() {

        // The catch handles IllegalStateException from this.getString when the fragment is
        // detached. The wait dialog is dismissed first, so in that case the user sees no dialog at
        // all.
        try {
            MainActivity.getInstance().dismissWaitDialog();
            final String title = MainActivity.getInstance().getString(R.string.registration_complete_title);
            final String body = MainActivity.getInstance().getString(R.string.registration_complete_body);

            MainActivity.getInstance().showAlertDialog(title, body,
                    false,
                    MainActivity.AlertDialogButtons.ok,
                    this.getString(R.string.ok),
                    null, new MainActivity.showAlertDialogListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            // OK ends setup and opens the all-devices list, the same destination
                            // as the refresh failure paths.
                            exitSetup();
                            MenuHandler.handleAllDevices();
                        }

                        @Override
                        public void onNegativeButtonClicked() {
                            return;
                        }
                    });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


    }
}
