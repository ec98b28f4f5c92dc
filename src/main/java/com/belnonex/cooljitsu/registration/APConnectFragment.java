/*
 * Walks the user through adding a new unit. The phone scans for device access points whose SSID
 * matches a pattern and joins the chosen one. It has the device scan for and join a home network,
 * returns to its original network, confirms the device reached the service, registers it and asks
 * RefreshUtils to initialise it. Each step is an asynchronous AylaSetup or AylaRegistration call
 * whose success listener starts the next, and most failure listeners end in exitSetup. Fields
 * carry state between steps, while static ones hold the security type, chosen home SSID and a
 * pending registration that onResume resumes after the user changes Wi-Fi in system settings.
 */
package com.belnonex.cooljitsu.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.android.volley.Response;
import com.aylanetworks.agilelink.ErrorUtils;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.MenuHandler;
import com.aylanetworks.agilelink.fragments.ChooseAPDialog;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.DeviceNotificationHelper;
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaConnectivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistration;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.ObjectUtils;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.TextEditDialogFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as listener for its own buttons and list, ChooseAPDialog results, password dialog
 * dismissal, AylaSetup Wi-Fi state changes, FujitsuDataModel updates and RefreshUtils progress;
 * the Wi-Fi state and data model callbacks have empty bodies here.
 */
public class APConnectFragment extends Fragment
                    implements View.OnClickListener,
                    ChooseAPDialog.ChooseAPResults, DialogInterface.OnCancelListener,
                    DialogInterface.OnDismissListener, AdapterView.OnItemClickListener,
                    ActivityCompat.OnRequestPermissionsResultCallback,
                    AylaSetup.DeviceWifiStateChangeListener, FujitsuDataModel.FujitsuListener, RefreshUtils.RefreshCallback {
    private static final String LOG_TAG = "APConnectFragment";

    //TODO What's the cause of this delay. Can we get rid of it.
    private static final long REGISTRATION_DELAY_MS = 10 * 1000L;
    /**
     * Registration attempts stop once the counter reaches this value. The counter starts at 1 and
     * each failure adds one before the check, so failures at attempts 1 through 19 schedule
     * another try and the failure of attempt 20 ends setup. That gives at most 20 attempts,
     * separated by the 10 000 ms REGISTRATION_DELAY_MS, about 190 seconds of waiting in all.
     */
    private static final int REGISTRATION_RETRIES_MAX = 21;
    private static final int REQUEST_LOCATION = 2;
    /**
     * Sentinel for scanPosition meaning no list row has been chosen; being negative it can never
     * equal a real adapter index.
     */
    private static final int SCAN_POSITION_NOT_SELECTED = -99;
    private static final int SHOW_DIALOG_DELAY = 5 * 1000;


    /**
     * Static, so the flag is shared by every instance of this fragment; onViewCreated sets it and
     * onResume clears it right after starting one automatic scan, so each view creation triggers
     * at most one scan.
     */
    private static boolean _onViewCreatedCalled = false;

    //Wifi security types for connections
    private static AylaSetup.WifiSecurityType wifiSecurityType = AylaSetup.WifiSecurityType.NONE;
    /**
     * Home network SSID picked in ChooseAPDialog; confirmDeviceConnection compares it with the
     * phone's SSID to decide whether same-LAN registration can start now. exitSetup sets it to
     * null.
     */
    private static String _deviceChosenSsid = "";
    /**
     * Set when the device is confirmed but the phone is on another network than the one chosen for
     * the device; onResume clears it and registers the device stored in _dsnWaitingForRegistration
     * with _regTypeWaitingForRegistration. Being static, the pending request outlives this
     * fragment instance.
     */
    private static boolean _waitingForRegistration = false;
    private static String _dsnWaitingForRegistration = null;
    private static AylaDevice.RegistrationType _regTypeWaitingForRegistration = AylaDevice.RegistrationType.SameLan;
    /**
     * Obtained from the device manager in onCreate and again in exitSetup; it stays null when that
     * lookup throws, which scanButtonClick reports as an unexpected error instead of scanning.
     */
    private AylaRegistration _aylaRegistration;
    private AylaSetup _aylaSetup;
    private String _bssid;
    private String _newRegisteredDeviceKey;
    //TODO: needed?
    private AylaRegistrationCandidate _registrationCandidate;
    /**
     * Device the phone joined in connectToDeviceAP; its DSN is passed to the reconnect and confirm
     * steps after the device has been sent to the home network.
     */
    private AylaSetupDevice _setupDevice;
    /**
     * Eight-character random token made in choseAccessPoint and sent with the home network
     * credentials; confirmDeviceConnection passes it back, and AP-mode registration attaches it to
     * the candidate.
     */
    private String _setupToken;
    /**
     * Phone's current SSID with surrounding quotes removed, refreshed by updateConnectionInfo and
     * given to ChooseAPDialog; confirmDeviceConnection compares it with the chosen home network.
     */
    private String _ssid;
    private WifiManager _wifiManager;
    private ScanResult result;
    /**
     * Filtered access point results from the last phone scan, in the same order as the list
     * adapter rows, so a list position indexes straight into this array; clearWifiScanResults
     * empties it before each new scan.
     */
    private ScanResult[] wifiScanResults;
    private static boolean _needsExit;
    private AylaDevice.RegistrationType _registrationType = AylaDevice.RegistrationType.SameLan;
    /**
     * Index of the chosen row for secured access points, read by onDismiss to find the SSID once
     * the password dialog closes.
     */
    private int scanPosition = SCAN_POSITION_NOT_SELECTED;
    private ChooseAPDialog _chooseAPDialog = null;
    /*Text edit dialog fragment*/
    TextEditDialogFragment _passwordDialog;
    protected FujitsuDataModel _dataModel;
    /**
     * Pattern an access point SSID must match to be listed; String.matches needs the whole name to
     * match, so extra characters after an alternative make it fail.
     */
    private String _scanRegex;
    /**
     * Attempt number of the registration in progress, starting at 1; each register failure
     * increments it and exitSetup puts it back to 1 for the next setup.
     */
    private int _registerRetryCount = 1;

    /**
     * update _ssid and _bssid from WiFi manager
     */
    void updateConnectionInfo() {
        // Reads the phone's current Wi-Fi connection; when no info or SSID is available both
        // fields keep their earlier values, and the BSSID alone is kept when only it is missing.
        WifiInfo info = _wifiManager.getConnectionInfo();

        // A missing SSID is only logged, so later steps work with the SSID from an earlier read,
        // or null if there was none.
        if ((info == null) || (info.getSSID() == null)) {
            Log.e(LOG_TAG, "updateConnectionInfo: unable to get phone's connected" +
                    " to WiFi SSID");
        } else {
            // The pattern strips one double quote at the start and one at the end, so a reported
            // "HomeNet" with quotes becomes HomeNet, the unquoted form that scan results and
            // ChooseAPDialog names use.
            _ssid = info.getSSID().replaceAll("^\"|\"$", "");
            if (info.getBSSID() == null)
                Log.e(LOG_TAG, "updateConnectionInfo: unable to get phone's connected to WiFi BSSID");
            else
                _bssid = info.getBSSID().replaceAll("^\"|\"$", ""); // get phone's WiFi BSSID
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Any exception from the core singletons or the Wi-Fi service is only printed, leaving
        // _aylaRegistration or _wifiManager null; onResume fetches the Wi-Fi manager again and
        // scanButtonClick refuses to scan without a registration instance.
        try {
            _aylaRegistration = AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration();
            _wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);

            updateConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fetched outside the try block so the data model is set even when the Wi-Fi setup above
        // throws; startListening in onResume depends on it.
        _dataModel = FujitsuDataModel.getInstance();

    }

    //Get the root view and initialize all the UI components   *
    View rootView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must be inflated before initControls looks up the buttons, list and
        // instruction text; onViewCreated then marks the view as new so the following onResume
        // starts a scan.
        rootView = inflater.inflate(R.layout.fragment_ap_connect, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.add_device));
        initControls(rootView);
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The up arrow re-enables the navigation drawer and then behaves like the back button.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().enableDrawer();
                getActivity().onBackPressed();
            }
        });

        // Paired with stopListening in onPause, so the data model holds this fragment as a
        // listener only between resume and pause.
        startListening();

        // Refreshes the phone's SSID on every resume, which matters after the user returns from
        // system Wi-Fi settings; if the manager was not obtained in onCreate it is requested again
        // here.
        if(_wifiManager != null) {
            updateConnectionInfo();
            Log.w(LOG_TAG, "onResume: phone connected to " + _ssid);
        } else {
            _wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if(_wifiManager != null) {
                updateConnectionInfo();
                Log.w(LOG_TAG, "onResume: phone connected to " + _ssid);
            } else {
                Logger.logError(LOG_TAG, "onResume: WiFi manager not available");
                Log.e(LOG_TAG, "onResume: WiFi manager not available");
            }
        }

        //TODO:Util っぽい？
        if(_waitingForRegistration) {
            // The flag is cleared before registering so a later resume does not start the same
            // registration twice; a pending registration takes priority over the automatic scan.
            _waitingForRegistration = false;
            fetchCandidateAndRegister(_dsnWaitingForRegistration, _regTypeWaitingForRegistration, null);
            //TODO:Util っぽい？
        } else if(isonViewCreatedCalled()) {
            // The scan starts by itself only on the first resume after a new view, because the
            // static flag is reset right after.
            scanButtonClick();
            setonViewCreatedCalled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Giving the drawer back here keeps it usable whichever way the user leaves this screen,
        // not only through the up arrow.
        stopListening();
        MainActivity.getInstance().enableDrawer();
    }

    //TODO:UI initialization
    private void initControls(View rootView) {
        rootView.findViewById(R.id.scan_button).setOnClickListener(this);
        rootView.findViewById(R.id.register_button).setOnClickListener(this);
        instructions = (TextView) rootView.findViewById(R.id.instructions);
        scanResultListView = (ListView) rootView.findViewById(R.id.scan_results);
        AMAPCore.SessionParameters sessionParameters = new AMAPCore.SessionParameters(getContext());
        // A non-blank SSID pattern from the session parameters wins; otherwise the built-in
        // pattern accepts three SSID shapes, each a fixed prefix followed by a 12-character tail,
        // hexadecimal for the first two and letters or digits for the third.
        _scanRegex = !sessionParameters.deviceSsidRegex.trim().isEmpty() ? sessionParameters.deviceSsidRegex : "^AirCon-[0-9A-Fa-f]{12}|^AC-UTY-[0-9A-Fa-f]{12}|^AP-W[E-G1-5]{3}-[0-9A-Za-z]{12}";
    }

    public static boolean isonViewCreatedCalled() {

        return _onViewCreatedCalled;

    }

    public static void setonViewCreatedCalled(boolean _onViewCreatedCalled) {
        APConnectFragment._onViewCreatedCalled = _onViewCreatedCalled;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onViewCreated:");
        // Only raises the flag; the scan itself is started from onResume, which checks and clears
        // it.
        setonViewCreatedCalled(true);

    }


    @Override
    public void onStart() {
        super.onStart();
        Log.i(LOG_TAG, "onStart:");
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "onDetach:");
        // Ends any open setup session when the fragment leaves its activity, which also removes
        // the listener that scanButtonClick registered on AylaSetup.
        if (_aylaSetup != null) {
            exitSetup();
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time; outside no-devices mode this screen shows an
        // empty options menu.
        menu.clear();
        if (MainActivity.getInstance().isNoDevicesMode()) {
            getActivity().getMenuInflater().inflate(R.menu.menu_no_devices, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /***List View ***/
    protected ListView scanResultListView;
    protected TextView instructions;
    protected Button _scanButton;
    protected Button _registerButton;

    private static void dismissWaitDialog() {
        StackTraceElement[] stacktrace  = Thread.currentThread().getStackTrace();
        // Logs the method name of a frame further up the current stack to trace which step closed
        // the wait dialog; the dialog is dismissed only when MainActivity still has an instance.
        Log.d(LOG_TAG, "dismissWaitDialog: called from " + stacktrace[3].getMethodName());

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.dismissWaitDialog();
        }
    }

    private void registerButtonClick() {
        Log.i(LOG_TAG, "registerButtonClick: registration type - " + _registrationType.stringValue());
        // Manual registration path: the candidate is fetched with no DSN, and if it carries no
        // registration token of its own, registerCandidate gives it a random one whenever the
        // candidate has a DSN, since that can never equal the null passed here.
        MainActivity.getInstance().showWaitDialog(null, null);
        fetchCandidateAndRegister(null, AylaDevice.RegistrationType.SameLan, null);
    }


    /*
     ==================
     Scan button click
     ==================
    */
    private void scanButtonClick() {
        // Three outcomes: without a registration instance an error alert is shown, without coarse
        // location permission only a permission request is made, and otherwise a fresh AylaSetup
        // session is built and a phone scan starts.
        if (_aylaRegistration == null) {
            Logger.logError(LOG_TAG, "scanButtonClick: ayla registration instance not available");
            Log.e(LOG_TAG, "scanButtonClick: ayla registration instance not available");
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_unexpectedError1_popupBody), true);

        } else if(ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestScanPermissions();
            //TODO:Did not understand
        } else {
            try {
                // Each scan creates a new AylaSetup and registers this fragment for its Wi-Fi
                // state changes; exitSetup later removes the listener and ends the session through
                // the SDK.
                _aylaSetup = new AylaSetup(AMAPCore.sharedInstance().getContext(), AMAPCore.sharedInstance().getSessionManager());
                _aylaSetup.addListener(this);
            } catch (AylaError e) {
                AylaLog.e(LOG_TAG, "scanButtonClick: Failed to create AylaSetup object: " + e);
                Log.e(LOG_TAG, "scanButtonClick: Failed to create AylaSetup object: " + e);
                MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_aylaSetupInstance_popupBody), true);
                return;
            }

            if (scanResultListView != null ) {
                scanResultListView.setAdapter(null);
            }
            // Old list rows and stored results are both cleared before scanning, so the adapter
            // and wifiScanResults stay empty together while the scan runs.
            clearWifiScanResults();
            doScan();
        }
    }

    //TODO: ボタンのリソースIDをみてリクエスト分岐させる仕組み
    @Override
    public void onClick(View v) {
        // Routes by view id; initControls wires only the scan and register buttons to this
        // listener.
        switch (v.getId()) {
            case R.id.scan_button:
                Log.i(LOG_TAG, "onClick: scan");
                scanButtonClick();
                break;
            case R.id.register_button:
                Log.i(LOG_TAG, "onClick: refresh");
                //Try for fetching Candidate again and register the candidate
                registerButtonClick();
                break;
            default:
        }
    }

    private void exitSetup() {
        // Resets the per-setup state, including the static pending-registration fields and the
        // chosen SSID, before closing the SDK session, so a following setup starts from attempt 1
        // with nothing pending.
        dismissWaitDialog();

        _registerRetryCount = 1;
        _newRegisteredDeviceKey = null;
        _waitingForRegistration = false;
        _dsnWaitingForRegistration = null;
        _regTypeWaitingForRegistration = AylaDevice.RegistrationType.SameLan;

        setdeviceChosenSsid(null);

        if (_aylaSetup != null) {
            _aylaSetup.removeListener(this);
            // Ending the session is asynchronous and its outcome is only logged; nothing waits for
            // it before the refresh of registration and Wi-Fi info below.
            _aylaSetup.exitSetup(
                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                        @Override
                        public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                            exitSetupMessage(null);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            exitSetupMessage(error);
                        }
                    }
            );
        }
        // Re-reads the registration instance, Wi-Fi manager and phone SSID after setup, since the
        // phone may have moved between networks; an exception is printed and fields not yet
        // reassigned keep their earlier values.
        try {
            _aylaRegistration = AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration();
            _wifiManager = (WifiManager) getActivity().getApplicationContext()
                    .getSystemService(android.content.Context.WIFI_SERVICE);

            updateConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void exitSetupMessage(AylaError error) {
        if (error == null) {
            AylaLog.d(LOG_TAG, "AylaSetup.exitSetup returned success");
            Log.d(LOG_TAG, "AylaSetup.exitSetup returned success");
        } else {
            AylaLog.e(LOG_TAG, "AylaSetup.exitSetup returned " + error);
            Log.e(LOG_TAG, "AylaSetup.exitSetup returned " + error);
        }
    }

    // TODO FUJITSU Integration - not used. Check if needed
    private void registerCandidates(final List<AylaRegistrationCandidate> candidates) {
        // Registers candidates one at a time by recursion: each success has already removed the
        // head of the list before calling again, so the list must allow removal and an empty list
        // is the success case. The first failure stops the chain with a failure alert, leaving
        // later candidates unregistered.
        if (candidates.size() == 0) {
            dismissWaitDialog();
            MainActivity.getInstance().showAlertDialog(getString(R.string.registration_success_new), null, true);
        } else {
            final AylaRegistrationCandidate candidate = candidates.remove(0);
            _aylaRegistration.registerCandidate(candidate,
                    new Response.Listener<AylaDevice>() {
                        @Override
                        public void onResponse(AylaDevice aylaDevice) {

                            registerCandidates(candidates);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            dismissWaitDialog();
                            MainActivity.getInstance().showAlertDialog(getString(R.string.registration_failure), null,true);
                            Logger.logError(LOG_TAG, "registerCandidates: Error registering node candidate: " + error);
                            Log.e(LOG_TAG, "registerCandidates: Error registering node candidate: " + error);
                        }

                    }
            );
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling a dialog needs no work here; onDismiss treats a missing stored password as a
        // cancel.
        return;
    }

    private ScanResult[] getWifiScanResults() {
        return wifiScanResults;
    }

    private void setWifiScanResults(ScanResult[] wifiScanResults) {
        this.wifiScanResults = wifiScanResults;
    }

    public void clearWifiScanResults() {
        this.wifiScanResults = null;
    }
    public int getScanPosition() {
        return scanPosition;
    }

    public void setScanPosition(int scanPosition) {
        this.scanPosition = scanPosition;
    }

    public ScanResult getResult() {
        return result;
    }

    public void setResult(ScanResult result) {
        this.result = result;
    }

    //TODO:String displays should not be hard-coded but applied from XML
    //TODO:What is wifiScanResults
    private void doScan() {
        // The phone can only scan with Wi-Fi on; when it is off an alert is shown and no scan
        // starts.
        AylaConnectivity connectivity = new AylaConnectivity(getContext());
        if (!connectivity.isWifiEnabled()) {
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.error_wifi_not_enabled), true);
        } else {
            //TODO: 　STATUS　がはいる　scanning_for_aps_body
            MainActivity.getInstance().showWaitDialog(getString(R.string.scanning), getString(R.string.scanning_for_aps_body));
            Log.d(LOG_TAG, "doScan: returnHostScanForNewDevices");
            // Clear any previously stored password for device Wi-Fi selection
            FujitsuUtils.setWifiPassword(null);

            // Only SSIDs matching _scanRegex reach the result array; the 10 is passed through to
            // the SDK scan call. Any password stored by an earlier pick was cleared just above so
            // a new device never receives it.
            _aylaSetup.scanForAccessPoints(10,
                    new Predicate<ScanResult>() {
                        @Override
                        public boolean apply(ScanResult scanResult) {
                            return (scanResult.SSID.matches(_scanRegex));
                        }
                    },
                    new Response.Listener<ScanResult[]>() {
                        @Override
                        public void onResponse(ScanResult[] wifiResults) {
                            dismissWaitDialog();

                            // With no matching access point the list, its click handling and the
                            // instructions are removed, so no stale row can be tapped.
                            if (wifiResults.length == 0) {
                                Log.i(LOG_TAG, "scanForAccessPoints: no devices found");
                                scanResultListView.setAdapter(null);
                                scanResultListView.setOnItemClickListener(null);
                                instructions.setVisibility(View.GONE);
                                scanResultListView.setVisibility(View.GONE);
                                MainActivity.getInstance().showAlertDialog(
                                        getString(R.string.no_devices),
                                        getString(R.string.no_devices_available_to_pair)
                                                + "\n\n" + getString(R.string.no_devices_found), true);
                            } else {
                                // getConfiguredNetworks may return null, and the Wi-Fi manager may
                                // be missing; either case skips the forgetting step below.
                                List<WifiConfiguration> wifiConfigurations = null;
                                if (_wifiManager != null) {
                                    wifiConfigurations = _wifiManager.getConfiguredNetworks();
                                }

                                setWifiScanResults(wifiResults);
                                String[] entries = new String[wifiResults.length];
                                int i;
                                for (i = 0; i < wifiResults.length; ++i) {
                                    entries[i] = wifiResults[i].SSID;

                                    // If this AP is already configured, forget it so it won't behave
                                    // badly when attempting to transition from device WiFi to
                                    // home WiFi

                                    //TODO: Forget mobile Wi-Fi information to AP's Home Wi-Fi

                                    if (wifiConfigurations != null && !wifiConfigurations.isEmpty()) {
                                        // For each scanned SSID every saved phone network is
                                        // compared after stripping its quotes, so a saved "Dev1"
                                        // matches a scanned Dev1; each match is removed and the
                                        // configuration saved, leaving the phone with no stored
                                        // entry for that device network.
                                        for (WifiConfiguration configuration : wifiConfigurations) {
                                            if (wifiResults[i].SSID.equals(configuration.SSID
                                                    .replaceAll("^\"|\"$", ""))) {
                                                Log.w(LOG_TAG, "scanForAccessPoints: forgetting access point " + wifiResults[i].SSID);
                                                _wifiManager.removeNetwork(configuration.networkId);
                                                _wifiManager.saveConfiguration();
                                            }
                                        }
                                    }
                                }

                                // Rows are built from the same array stored in wifiScanResults, so
                                // row n and wifiScanResults[n] describe the same access point,
                                // which onItemClick relies on.
                                ArrayAdapter<String> aa = new ArrayAdapter<>(getActivity(),
                                        android.R.layout.simple_list_item_1,
                                        android.R.id.text1,
                                        entries);
                                scanResultListView.setAdapter(aa);
                                scanResultListView.setOnItemClickListener(APConnectFragment.this);
                                instructions.setVisibility(View.VISIBLE);
                                scanResultListView.setVisibility(View.VISIBLE);

                                // After the loop i equals the number of results, so the log
                                // reports the count.
                                Log.v(LOG_TAG, "scanForAccessPoints: found " + i + " devices - " + Arrays.toString(entries));

                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            //TODO:May need collaboration
                            MainActivity.getInstance().showAlertDialog(null, getString(R.string.error_device_scan) + " " + error.getDetailMessage(), true);
                            Logger.logError(LOG_TAG, "scanForAccessPoints: error while scanning for devices, " + error.getErrorType() + ", " + error.getDetailMessage());
                            Log.e(LOG_TAG, "scanForAccessPoints: error while scanning for devices, " + error.getErrorType() + ", " + error.getDetailMessage());
                            // A scan error closes the setup session after the alert, so the next
                            // scan builds a new one.
                            exitSetup();
                        }
                    });
        }
    }

    public static AylaSetup.WifiSecurityType getWifiSecurityType() {
        return wifiSecurityType;
    }

    public static void setWifiSecurityType(AylaSetup.WifiSecurityType type) {
        wifiSecurityType = type;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the tapped row to its scan result through the shared index, then picks the security
        // type from the capabilities text. A match on "[WPA2-PSK-CCMP" (followed by CCMP or
        // CCMP+TKIP) gives WPA2; otherwise an exact "[WPA-PSK-CCMP+TKIP]" gives WPA. Any other
        // string, for example "[ESS]", counts as open and connects at once without asking for a
        // password.
        String item = (String)scanResultListView.getItemAtPosition(position);
        setResult(getWifiScanResults()[position]);
        //If none secured mobile does not need to validate the password. So directly continue
        if (getResult().capabilities.contains("[WPA-PSK-CCMP+TKIP]") || getResult().capabilities.contains("[WPA2-PSK-CCMP")) {
            if (getResult().capabilities.contains("[WPA2-PSK-CCMP") ) {
                setWifiSecurityType(AylaSetup.WifiSecurityType.WPA2);
            } else {
                setWifiSecurityType(AylaSetup.WifiSecurityType.WPA);
            }

            // The position is saved only on the secured path, because onDismiss needs it to find
            // the SSID once the password dialog closes.
            setScanPosition(position);
            Log.d(LOG_TAG, "onItemClick: Scan result " + item + " chosen, password required for security type - " + getWifiSecurityType().toString());
            showPasswordDialog();
        } else {
            Log.d(LOG_TAG, "onItemClick: Scan result " + item + " chosen, password not required");
            // Open networks skip the dialog; connectToDeviceAP then reads whatever password
            // FujitsuUtils holds, which doScan set to null.
            setWifiSecurityType(AylaSetup.WifiSecurityType.NONE);
            connectToDeviceAP(getResult().SSID);
        }
    }

    private void onDevicePasswordFailure() {
        //TODO: What is the use of getting position again ?
        if(getResult()!= null) {
            // Finds the row whose text equals the last chosen SSID and saves its index, so the
            // dialog path below and onDismiss use the right entry even when the open-network path
            // never stored a position.
            for(int i=0; i < scanResultListView.getCount(); i++) {
                if (scanResultListView.getItemAtPosition(i).equals(getResult().SSID)) {
                    Log.d(LOG_TAG, "onDevicePasswordFailure: found set SSID " + getResult().SSID + " in the device scan results");
                    setScanPosition(i);
                    break;
                }
            }
          //This is not calculated previously and so exiting the application
        } else if (getScanPosition() != SCAN_POSITION_NOT_SELECTED) {
            // Without a stored result the saved position rebuilds it from the scan array, which
            // must still hold the results of the same scan.
            Log.d(LOG_TAG, "onDevicePasswordFailure: scan position already set to " + getScanPosition());
            setResult(getWifiScanResults()[getScanPosition()]);
        }

        //Scan position should not be -99 at this point
        if(getScanPosition() != SCAN_POSITION_NOT_SELECTED) {
            // Repeats the security rules of onItemClick, so a failed secured join asks for the
            // password again and a failed open join simply retries the connection.
            if (getResult().capabilities.contains("[WPA-PSK-CCMP+TKIP]") || getResult().capabilities.contains("[WPA2-PSK-CCMP")) {
                if (getResult().capabilities.contains("[WPA2-PSK-CCMP") ) {
                    setWifiSecurityType(AylaSetup.WifiSecurityType.WPA2);
                } else {
                    setWifiSecurityType(AylaSetup.WifiSecurityType.WPA);
                }

                Log.d(LOG_TAG, "onDevicePasswordFailure: Scan result " + getScanPosition() + " " +
                        "chosen, password required for security type - " + getWifiSecurityType().toString());

                showPasswordDialog();
            } else {
                Log.d(LOG_TAG, "onDevicePasswordFailure: Scan result " + getScanPosition() + " chosen, password not required");
                setWifiSecurityType(AylaSetup.WifiSecurityType.NONE);
                connectToDeviceAP(getResult().SSID);
            }
        } else {
            Log.e(LOG_TAG, "onDevicePasswordFailure: no scan result or scan position previously set");
        }
    }

    private void showPasswordDialog() {
        // Shown under the tag WIFI_SELECT_TAG; once it closes, onDismiss checks FujitsuUtils for a
        // password to decide whether to connect.
        _passwordDialog = TextEditDialogFragment.newInstance(null,
                null,
                "wifi_select");
        _passwordDialog.show(getFragmentManager(), "WIFI_SELECT_TAG");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.w(LOG_TAG, "onDismiss: from password dialog");

        // A non-null stored password counts as OK; the SSID comes from the saved scan position, so
        // this path relies on setScanPosition having run, as it does on the secured paths of
        // onItemClick and onDevicePasswordFailure.
        if(FujitsuUtils.getWifiPassword() != null) { //User clicked OK
            connectToDeviceAP(getWifiScanResults()[getScanPosition()].SSID);
        }//else user cancelled dialog

    }

    public static String getdeviceChosenSsid() {
        return _deviceChosenSsid;
    }

    public static void setdeviceChosenSsid(String _deviceChosenSsid) {
        APConnectFragment._deviceChosenSsid = _deviceChosenSsid;
    }

    @Override
    public void choseAccessPoint(String accessPoint, String security, String password) {
        // Entry point from ChooseAPDialog: a null choice ends setup, otherwise the chosen home
        // SSID is kept for the later same-LAN check and a fresh setup token goes out with the
        // credentials.
        if(accessPoint == null) {
            Logger.logWarning(LOG_TAG, "choseAccessPoint: no access point selected" );
            Log.w(LOG_TAG, "choseAccessPoint: no access point selected" );
            exitSetup();
        } else {
            Log.d(LOG_TAG, "choseAccessPoint: " + accessPoint + "[" + security + "]");
            setdeviceChosenSsid(accessPoint);
            // A mismatch with the phone's network is only logged here; confirmDeviceConnection
            // acts on it later by sending the user to Wi-Fi settings.
            if(!_ssid.equals(accessPoint)) {
                Logger.logError(LOG_TAG, "choseAccessPoint: device access point - " + accessPoint + " does not match phones access point - " + _ssid);
                Log.e(LOG_TAG, "choseAccessPoint: device access point - " + accessPoint + " does not match phones access point - " + _ssid);
            }

            // Kept in the field rather than a local because AP-mode registration in
            // registerCandidate reads it later.
            _setupToken = ObjectUtils.generateRandomToken(8);
            connectDeviceToService(accessPoint, password, _setupToken);
        }
    }

    // Connect the device to the home Wi-Fi network
    private void connectDeviceToService(String ssid, String password, final String setupToken) {
        Log.d(LOG_TAG, "connectDeviceToService:");
        MainActivity.getInstance().showWaitDialog(getString(R.string.connecting_to_network_title),
                getString(R.string.connecting_to_network_body));

        // Check for any required permissions - This needs to be done here for Connections & Connectivity
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(android.content.Context.LOCATION_SERVICE);
                    // Attaches a location when one can be read: the GPS or network provider must
                    // be enabled and coarse location granted, and then the best provider's last
                    // known fix is used. In every other case setup goes on and null coordinates
                    // are sent, so a missing fix never blocks the connection.
                    String location_provider;
                    Criteria criteria = new Criteria();

                    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    boolean foundLocation = false;
                    // Zero coordinates are placeholders; foundLocation, not these values, decides
                    // whether coordinates are sent.
                    double latitude = 0.0;
                    double longitude = 0.0;

                    if (!gps_enabled && !network_enabled) {
                        Log.w(LOG_TAG, "connectDeviceToService: gps required ");
                    } else {
                        location_provider = locationManager.getBestProvider(criteria, false);
                        // Without permission a request is raised, but the code does not wait for
                        // the answer and continues without location.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestScanPermissions();
                            // no location - connectDeviceToService is still called without it
                            //TODO: What happens when the location fails ?
                        } else {
                            Location lastLoc = locationManager.getLastKnownLocation(location_provider);
                            if (lastLoc != null) {
                                foundLocation = true;
                                latitude = lastLoc.getLatitude();
                                longitude = lastLoc.getLongitude();
                            }
                        }
                    }

        // Sends the home SSID, password and setup token to the device, with 30 as the SDK timeout
        // argument; on success the phone returns to its original network and confirms the device
        // with the same DSN and token.
        _aylaSetup.connectDeviceToService(ssid, password, setupToken,
                foundLocation ? Double.valueOf(latitude) : null, foundLocation ? Double.valueOf(longitude) : null,
                30, new Response.Listener<AylaWifiStatus>() {
                    @Override
                    public void onResponse(AylaWifiStatus status) {
                        Log.d(LOG_TAG, "connectDeviceToService: device connection to service ok");
                        connectMobileToOriginalNetworkAndConfirmDeviceConnection(_setupDevice.getDsn(), setupToken);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // A non-null error ends in an alert whose OK re-fetches the device's scan
                        // list, letting the user choose the network or password again without
                        // closing setup; a null error is treated as possibly connected and goes on
                        // to the reconnect and confirm steps.
                        if(error != null) {
                            Logger.logError(LOG_TAG, "connectDeviceToService: error " + error.getDetailMessage());
                            Log.e(LOG_TAG, "connectDeviceToService: error " + error.getDetailMessage());
                            try {
                                // The key-error check only logs, and both outcomes show the same
                                // alert; the catch covers a null detail message.
                                if (error.getDetailMessage().contains("IncorrectKey") || error.getDetailMessage().contains("InvalidKey")) {
                                    // TODO: To catch timeout error
                                    Log.e(LOG_TAG, "connectDeviceToService: invalid password catch only");
                                }
                            } catch(NullPointerException e) {
                                e.printStackTrace();
                                Log.e(LOG_TAG, "connectDeviceToService: unable to get error detail message for error type " + error.getErrorType());
                            }
                        } else {
                            Logger.logError(LOG_TAG, "connectDeviceToService: failed due to unknown error");
                            Log.e(LOG_TAG, "connectDeviceToService: failed due to unknown error");
                            connectMobileToOriginalNetworkAndConfirmDeviceConnection(_setupDevice.getDsn(), setupToken);
                            return;
                        }
                        dismissWaitDialog();
                        MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_failed_to_connect_router), false, MainActivity.AlertDialogButtons.ok, getString(R.string.ok),  null, new MainActivity.showAlertDialogListener() {
                            @Override
                            public void onPositiveButtonClicked() {
                                fetchDeviceScannedNetworks();
                            }

                            @Override
                            public void onNegativeButtonClicked() {

                            }
                        });
                    }
                }
        );
    }

    //Connect the Mobile to the device Wi-Fi network
    private void connectToDeviceAP(String ssid) {
        // Joins the phone to the chosen device access point using the security type set by the
        // list tap and the password from FujitsuUtils; the stored password is cleared right after
        // reading, so it serves one attempt only.
        MainActivity.getInstance().showWaitDialog(getString(R.string.connecting_to_device_title),
                getString(R.string.connecting_to_device_body));

        // Check for any saved WiFi password
        String password = FujitsuUtils.getWifiPassword();
        //TODO: Why ?
        FujitsuUtils.setWifiPassword(null); // Don't preserve any saved password

        Log.d(LOG_TAG, "connectToDeviceAP: SSID - " +
                ssid + ", with security type - " +
                getWifiSecurityType());

        // 15 is passed to the SDK as its timeout argument; on success the joined device is kept in
        // _setupDevice for later DSN lookups and the device is asked to scan for networks.
        _aylaSetup.connectToNewDevice(
                ssid,
                password,
                getWifiSecurityType(),
                15,
                new Response.Listener<AylaSetupDevice>() {
                    @Override
                    public void onResponse(AylaSetupDevice newDevice) {
                        Log.d(LOG_TAG, "connectToNewDevice: set _needsExit");
                        //TODO: what its for
                        _needsExit = true;
                        _setupDevice = newDevice;
                        dismissWaitDialog();

                        Log.d(LOG_TAG, "connectToNewDevice: calling getNewDeviceScanForAPs. newDevice = " + newDevice.toString());
                        deviceScanForNetworks();
                    }
                },

                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        try {
                            Logger.logError(LOG_TAG, "connectToNewDevice: error connecting to device, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            Log.e(LOG_TAG, "connectToNewDevice: error connecting to device, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                        } catch(NullPointerException e) {
                            Logger.logError(LOG_TAG, "connectToNewDevice: error connecting to device, error info unavailable");
                            Log.e(LOG_TAG, "connectToNewDevice: error connecting to device, error info unavailable");
                        }

                        // Show the error and continue
                        MainActivity.getInstance().showAlertDialog(null,
                                getString(R.string.register_bad_password_for_device), false, MainActivity.AlertDialogButtons.ok, getString(R.string.ok),
                                null, new MainActivity.showAlertDialogListener() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        onDevicePasswordFailure();
                                    }

                                    @Override
                                    public void onNegativeButtonClicked() {
                                    }
                                });
                        // exitSetup runs as soon as the alert is shown, not after OK;
                        // onDevicePasswordFailure then works from the scan results, chosen result
                        // and position kept in fields, none of which exitSetup resets.
                        exitSetup();
                    }
                });
    }

    //TODO: example code also with rescan option
    //After device connection to the mobile, list all the AP's near to the device
    private void deviceScanForNetworks() {
        // Asks the joined device to scan for nearby networks; the success response only reports
        // that the scan ran, so the list itself is fetched by a second call.
        MainActivity.getInstance().showWaitDialog(getString(R.string.scanning_for_aps_title),
                getString(R.string.scanning_for_aps_body));
        Log.d(LOG_TAG, "deviceScanForNetworks: scanning for wifi networks");
        _aylaSetup.startDeviceScanForAccessPoints(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {

                // Fetch the scanned results from the device
                Log.d(LOG_TAG, "startDeviceScanForAccessPoints: found wifi networks");
                fetchDeviceScannedNetworks();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                deviceScanResultError(error);
            }
        });
    }

    /**
     * Shared failure path for the device scan: shows an alert, logs the error type and detail with
     * the catch covering a null error or error type, and ends setup.
     */
    private void deviceScanResultError(AylaError error) {
        MainActivity.getInstance().showAlertDialog(null, getString(R.string.error_device_scan), true);
        try {
            Logger.logError(LOG_TAG, "startDeviceScanForAccessPoints: error while scanning for wifi networks, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
            Log.e(LOG_TAG, "startDeviceScanForAccessPoints: error while scanning for wifi networks, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
        } catch(NullPointerException e) {
            Logger.logError(LOG_TAG, "startDeviceScanForAccessPoints: error while scanning for wifi networks, error info unavailable");
            Log.e(LOG_TAG, "startDeviceScanForAccessPoints: error while scanning for wifi networks, error info unavailable");

        }

        exitSetup();
    }

    private void fetchDeviceScannedNetworks() {
        Log.d(LOG_TAG, "fetchDeviceScannedNetworks:");

        // The filter runs on each result: it logs the result, then keeps only networks with a name
        // that does not start with "Ayla-".
        Predicate<AylaWifiScanResults.Result> filter = new Predicate<AylaWifiScanResults.Result>() {
            @Override
            public boolean apply(AylaWifiScanResults.Result result) {
                resultForScan(result);
                return (result.ssid != null) && !result.ssid.startsWith("Ayla-");
            }
        };

        _aylaSetup.fetchDeviceAccessPoints(
                filter,
                new Response.Listener<AylaWifiScanResults>() {
                    @Override
                    public void onResponse(AylaWifiScanResults response) {
                        Log.d(LOG_TAG, "fetchDeviceAccessPoints: show chooseAP dialog");    //TODO dynamically displaying the wifi-frequency
                        dismissWaitDialog();
                        // The dialog gets the phone's own SSID and BSSID along with the device's
                        // results, and reports the user's choice back through choseAccessPoint on
                        // this fragment.
                        _chooseAPDialog = ChooseAPDialog.newInstance(response.results, _ssid, _bssid);
                        _chooseAPDialog.setListener(APConnectFragment.this);
                        _chooseAPDialog.setTargetFragment(APConnectFragment.this, 0);
                        _chooseAPDialog.show(getFragmentManager(), "ap");
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().showAlertDialog(null, getString(R.string.error_device_scan), true);
                        try {
                            Logger.logError(LOG_TAG, "fetchDeviceAccessPoints: error fetching device access points, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            Log.e(LOG_TAG, "fetchDeviceAccessPoints: error fetching device access points, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                        } catch(NullPointerException e) {
                            Logger.logError(LOG_TAG, "fetchDeviceAccessPoints: error fetching device access points, error info unavailable");
                            Log.e(LOG_TAG, "fetchDeviceAccessPoints: error fetching device access points, error info unavailable");
                        }

                        // A fetch failure ends setup too, including when this fetch was started
                        // from the OK button after a failed connectDeviceToService.
                        exitSetup();
                    }
                });
    }

    private void resultForScan(AylaWifiScanResults.Result result) {
        Log.e(LOG_TAG, "Wifi scan Result "+result.toString());
    }

    private void connectMobileToOriginalNetworkAndConfirmDeviceConnection(final String dsn, final String setupToken) {
        Log.d(LOG_TAG, "connectMobileToOriginalNetworkAndConfirmDeviceConnection: setup device dsn - " +
                dsn + ", setup token - " + setupToken);

        // 20 is passed as the SDK timeout argument; once the phone is back on its original
        // network, confirmDeviceConnection runs with the same DSN and token.
        _aylaSetup.reconnectToOriginalNetwork(20, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {

                Log.d(LOG_TAG, "reconnectToOriginalNetwork: reconnect ok");
                confirmDeviceConnection(dsn, setupToken);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {

                // The user message built from the error is not used; the alert shows the fixed
                // connecting text instead.
                ErrorUtils.getUserMessage(getContext(), error, R.string.device_connection_failed);
                MainActivity.getInstance().showAlertDialog(null, getString(R.string.connecting_to_network_body), true);
                try {
                    Logger.logError(LOG_TAG, "reconnectToOriginalNetwork: error reconnecting to original network, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                    Log.e(LOG_TAG, "reconnectToOriginalNetwork: error reconnecting to original network, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                } catch (NullPointerException e){
                    Logger.logError(LOG_TAG, "reconnectToOriginalNetwork: error reconnecting to original network, error info unavailable");
                    Log.e(LOG_TAG, "reconnectToOriginalNetwork: error reconnecting to original network, error info unavailable");
                }

                // Failing to return to the original network ends setup, so confirmation never
                // runs.
                exitSetup();
            }
        });
    }

    private void confirmDeviceConnection(final String dsn, final String setupToken) {
        Log.d(LOG_TAG, "confirmDeviceConnection:");
        MainActivity.getInstance().showWaitDialog(R.string.confirm_new_device_title,
                R.string.confirm_new_device_body);

        // Confirms with the DSN and setup token, passing 20 as the timeout argument; a device the
        // manager already lists is reported as registered, and after setup ends the user is sent
        // back to the root screen.
        _aylaSetup.confirmDeviceConnected(20, dsn, setupToken,
                new Response.Listener<AylaSetupDevice>() {
                    @Override
                    public void onResponse(AylaSetupDevice newDevice) {
                        // Branches on _registrationType: button push and display are refused with
                        // an alert. AP mode builds a candidate from the DSN with no token, so
                        // registerCandidate attaches the setup token. Any other type, including
                        // the initial SameLan, goes through same-LAN registration.
                        if(AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(newDevice.getDsn()) == null ) {
                            if (_registrationType == AylaDevice.RegistrationType.ButtonPush) {
                                MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_regTypeNotSupported_popupBody, _registrationType), true);
                                exitSetup();
                            } else if (_registrationType == AylaDevice.RegistrationType.Display) {
                                MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_regTypeNotSupported_popupBody, _registrationType), true);
                                exitSetup();
                            } else if (_registrationType == AylaDevice.RegistrationType.APMode) {
                                AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
                                candidate.setDsn(dsn);
                                registerCandidate(candidate, dsn, AylaDevice.RegistrationType.APMode, null);
                            } else {
                                Log.d(LOG_TAG, "confirmDeviceConnection: confirmed ok");


                                // Same-LAN registration runs at once only when the phone's last
                                // read SSID equals the network chosen for the device, for example
                                // both HomeNet. Otherwise the request is parked in the static
                                // pending fields, the alert's OK opens system Wi-Fi settings, and
                                // onResume finishes registration on return.
                                if (_ssid.equals(getdeviceChosenSsid())) {
                                    fetchCandidateAndRegister(dsn, AylaDevice.RegistrationType.SameLan, null);
                                } else {
                                    Log.w(LOG_TAG, "confirmDeviceConnection: mismatching access points");
                                    // Hint user to change access point
                                    _waitingForRegistration = true;
                                    // The DSN and type are stored so onResume can call
                                    // fetchCandidateAndRegister with them once the user comes back
                                    // from settings.
                                    _dsnWaitingForRegistration = dsn;
                                    _regTypeWaitingForRegistration = AylaDevice.RegistrationType.SameLan;
                                    MainActivity.getInstance().showAlertDialog(getString(R.string.generic_alert),
                                            getString(R.string.changing_network_body, getdeviceChosenSsid()), false, MainActivity.AlertDialogButtons.ok, getString(R.string.ok), getString(R.string.cancel), new MainActivity.showAlertDialogListener() {
                                                @Override
                                                public void onPositiveButtonClicked() {
                                                    Log.d(LOG_TAG, "onPositiveButtonClicked:");
                                                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                                }

                                                @Override
                                                public void onNegativeButtonClicked() {
                                                    Log.d(LOG_TAG, "onNegativeButtonClicked:");
                                                }
                                            });

                                }
                            }
                        } else {
                            // Registered
                            Log.d(LOG_TAG, "confirmDeviceConnection: device [" +
                                    newDevice.getDsn() + "] already registered");

                            MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_alreadyRegistered_popupBody), true);

                            exitSetup();
                            // exitSetup runs before leaving the screen so the static setup state
                            // is cleared for the next visit.
                            MainActivity.getInstance().popBackstackToRoot();
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        // As when reconnecting, the computed user message is unused and a fixed
                        // alert is shown before setup ends.
                        ErrorUtils.getUserMessage(getContext(), error, R.string.register_failedToConnectToRouter_popupBody);
                        MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_failedToConnectToRouter_popupBody), true);

                        try {
                            Logger.logError(LOG_TAG, "confirmDeviceConnection: error while confirming device connection, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                            Log.e(LOG_TAG, "confirmDeviceConnection: error while confirming device connection, error type - " + error.getErrorType().toString() + ", error detail - " + error.getDetailMessage());
                        } catch(NullPointerException e) {
                            Logger.logError(LOG_TAG,"confirmDeviceConnection: error while confirming device connection");
                            Log.e(LOG_TAG,"confirmDeviceConnection: error while confirming device connection");
                        }

                        exitSetup();
                    }
                });
    }

    private void fetchCandidateAndRegister(final String dsn, final AylaDevice.RegistrationType regType,
                                           final String regToken) {
        Log.d(LOG_TAG, "fetchCandidateAndRegister:");
        MainActivity.getInstance().showWaitDialog(R.string.registering_device_title,
                R.string.registering_device_body);
        // Fetches a candidate for the given DSN and type, or with no DSN when dsn is null, and
        // passes the candidate's own registration token on, which registerCandidate prefers over
        // any token it would make.
        _aylaRegistration.fetchCandidate(dsn, regType, new Response.Listener<AylaRegistrationCandidate>() {
            @Override
            public void onResponse(AylaRegistrationCandidate candidate) {
                Log.d(LOG_TAG, "fetchCandidate: fetch ok, dsn - " + dsn + ", regType - " + regType.stringValue() + ", regToken - " + candidate.getRegistrationToken());

                registerCandidate(candidate, dsn, regType, candidate.getRegistrationToken());
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                try {
                    Logger.logError(LOG_TAG, "fetchCandidate: error while fetching, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                    Log.e(LOG_TAG, "fetchCandidate: error while fetching, error type - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                } catch(NullPointerException e) {
                    Logger.logError(LOG_TAG, "fetchCandidate: error while fetching, error info unavailable");
                    Log.e(LOG_TAG, "fetchCandidate: error while fetching, error info unavailable");
                }
                // Setup ends before the alert, and the alert is shown only while the fragment is
                // added, since getString needs an attached activity and this failure can arrive
                // from a registration started in onResume.
                exitSetup();
                //TODO:How does this work ? i
                if(APConnectFragment.this.isAdded()) {
                    MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_errorFetchCandidates_popupBody), true);
                }
            }
        });
    }

    private void registerCandidate(AylaRegistrationCandidate candidate, String dsn, AylaDevice.RegistrationType regType,
                                   String regToken) {
        // Set security token and registration type
        if (regToken != null) {
            // Token rules in order: an explicit token wins; else a candidate whose DSN differs
            // from the requested one, outside AP mode, gets a random 8-character token; else
            // same-LAN sets nothing; else, meaning AP mode, the setup token from choseAccessPoint
            // is used. Example: the AP-mode candidate from confirmDeviceConnection has the
            // requested DSN and no token, so it reaches the last case.
            Log.d(LOG_TAG, "registerCandidate: have reg token, set registration token with - " + regToken);
            candidate.setRegistrationToken(regToken);
        } else if(!TextUtils.equals(dsn, candidate.getDsn()) && regType != AylaDevice.RegistrationType.APMode) {
            String regToken1 = ObjectUtils.generateRandomToken(8);
            Log.d(LOG_TAG, "registerCandidate: set random registration token - " + regToken1);
            candidate.setRegistrationToken(regToken1);
        } else if(regType == AylaDevice.RegistrationType.SameLan) {
            // No token is set for SameLan registration type, the SDK fetches it
            Log.d(LOG_TAG, "registerCandidate: SameLanMode, do not set the registration token, the Ayla SDK will fetch for us");
        } else {
            // must be AP mode
            Log.d(LOG_TAG, "registerCandidate: APMode, set setup token");
            candidate.setSetupToken(_setupToken);
        }

        // The candidate is kept in a field because retryRegistration resends this same object,
        // tokens included.
        candidate.setRegistrationType(regType);
        _registrationCandidate = candidate;
        Log.d(LOG_TAG, "registerCandidate: attempt count - " + _registerRetryCount);

        _aylaRegistration.registerCandidate(candidate,
                new Response.Listener<AylaDevice>() {
                    @Override
                    public void onResponse(AylaDevice registeredDevice) {

                        // After registration the default notifications are set up; their failure
                        // is shown as a toast but does not stop the flow, and the device list is
                        // fetched again before the refresh step.
                        _newRegisteredDeviceKey = registeredDevice.getDsn();
                        Log.d(LOG_TAG, "registerCandidate: registered ok");
                        // Set any default notifications
                        DeviceNotificationHelper helper = new DeviceNotificationHelper(registeredDevice);
                        helper.initializeNewDeviceNotifications(new DeviceNotificationHelper.DeviceNotificationHelperListener() {
                            @Override
                            public void newDeviceUpdated(final AylaDevice newDevice, AylaError error) {
                                if (error != null) {
                                    Logger.logError(LOG_TAG, "newDeviceUpdated: failed to update default notifications, error - " + error.getDetailMessage());
                                    Log.e(LOG_TAG, "newDeviceUpdated: failed to update default notifications, error - " + error.getDetailMessage());
                                    Toast.makeText(getActivity(),"Registration successful, failed to update notifications",Toast.LENGTH_LONG).show();
                                } else {
                                    Log.d(LOG_TAG, "newDeviceUpdated: default notifications updated");
                                }

                                // Refresh is sent subsequently on register
                                AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
                                // Hands over to RefreshUtils; setup ends later in onRefreshSent,
                                // onRefreshEchoed or onRefreshSuccessful.
                                showRefreshDialog(registeredDevice);
                            }
                        });
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        try {
                            Logger.logError(LOG_TAG, "registerCandidate: error registering device, error type -  " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                            Log.e(LOG_TAG, "registerCandidate: error registering device, error type -  " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                        } catch(NullPointerException e) {
                            Logger.logError(LOG_TAG, "registerCandidate: error registering device, error info unavailable");
                            Log.e(LOG_TAG, "registerCandidate: error registering device, error info unavailable");
                            e.printStackTrace();
                        }
                        // Counts this failure before the limit check; see REGISTRATION_RETRIES_MAX
                        // for how many attempts that allows.
                        _registerRetryCount++;
                        if (_registerRetryCount < REGISTRATION_RETRIES_MAX) {
                            retryRegistration();
                        } else {
                            exitSetup();
                            MainActivity.getInstance().showAlertDialog(null, getString(R.string.registration_failure), true);
                        }
                    }
                });
    }

    private void showRefreshDialog(AylaDevice registeredDevice) {
        // Wraps the new device in a FujitsuDevice and starts the refresh exchange with this
        // fragment as callback; the wait dialog stays up until a callback dismisses it or setup
        // ends.
        MainActivity.getInstance().showWaitDialog(R.string.initializing_device,R.string.please_wait);
        RefreshUtils refreshUtils = new RefreshUtils(new FujitsuDevice(registeredDevice),this);
        refreshUtils.setRefresh();
    }

    private void retryRegistration() {
        //TODO:If this resolves registration failure problem need to modify
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run is dropped once the fragment is no longer added, which also ends
                // the retry chain.
                if (!isAdded()) {
                    return;
                }
                Log.d(LOG_TAG, "retryRegistration: attempt count - " + _registerRetryCount);
                // Unlike the first attempt, a successful retry ends setup directly with a toast
                // and does not run the refresh step.
                _aylaRegistration.registerCandidate(_registrationCandidate,
                        new Response.Listener<AylaDevice>() {
                            @Override
                            public void onResponse(AylaDevice registeredDevice) {
                                _newRegisteredDeviceKey = registeredDevice.getDsn();
                                Log.d(LOG_TAG, "registerCandidate: registered ok");
                                // Set any default notifications
                                DeviceNotificationHelper helper = new DeviceNotificationHelper(registeredDevice);
                                helper.initializeNewDeviceNotifications(new DeviceNotificationHelper.DeviceNotificationHelperListener() {
                                    @Override
                                    public void newDeviceUpdated(final AylaDevice newDevice, AylaError error) {
                                        if (error != null) {
                                            Logger.logError(LOG_TAG, "newDeviceUpdated: failed to update default notifications, error - " + error.getDetailMessage());
                                            Log.e(LOG_TAG, "newDeviceUpdated: failed to update default notifications, error - " + error.getDetailMessage());
                                        } else {
                                            Log.d(LOG_TAG, "newDeviceUpdated: default notifications updated");
                                        }
                                        AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
                                        // exitSetup clears the retry counter and pending
                                        // registration state before the success toast is shown.
                                        exitSetup();
                                        Toast.makeText(getActivity(),"Registration successful",Toast.LENGTH_LONG).show();

                                    }
                                });
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                try {
                                    Logger.logError(LOG_TAG, "registerCandidate: error registering device - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                                    Log.e(LOG_TAG, "registerCandidate: error registering device - " + error.getErrorType().toString() + ", " + error.getDetailMessage());
                                } catch(NullPointerException e) {
                                    Logger.logError(LOG_TAG, "registerCandidate: error registering device, error info unavailable");
                                    Log.e(LOG_TAG, "registerCandidate: error registering device, error info unavailable");
                                    e.printStackTrace();
                                }
                                _registerRetryCount++;
                                // Each failure schedules the next try only while the counter stays
                                // below the limit, so the chain ends by itself; isAdded guards
                                // getString for the final alert.
                                if (_registerRetryCount < REGISTRATION_RETRIES_MAX) {
                                    retryRegistration();
                                } else {
                                    exitSetup();
                                    if (isAdded()) {
                                        MainActivity.getInstance().showAlertDialog(null, getString(R.string.registration_failure), true);
                                    }
                                }
                            }
                        });
            }
        }, REGISTRATION_DELAY_MS); //10 Seconds
    }

        /**
         * Wi-Fi state and data model callbacks required by the implemented interfaces; none of
         * them affects the setup flow.
         */
        @Override
        public void wifiStateChanged(String s) {

        }

        @Override
        public void onCurrentDeviceChanged(String s) {

        }

        @Override
        public void onPropertyUpdated(final String dsn, final String propName, final boolean requestSucceeded) {
        }

        @Override
        public void onPowerUpdated(final String currentPower) {
        }

        @Override
        public void onDeviceStatusChanged(final String deviceDsn, final boolean deviceOnline) {

        }

        @Override
        public void onPropertyChanged(final String dsn) {
        }

        @Override
        public void onDeviceLanStateChanged(String dsn, boolean lanMode) {
        }

        @Override
        public void onDeviceListChanged() {
        }

        @Override
        public void onLanModeResult(String dsn, boolean success) {
        }

        /**
         * Registers this fragment with the shared data model; each call must be balanced by
         * stopListening, as onResume and onPause do.
         */
        protected void startListening() {
            _dataModel.addFujitsuListener(this);
        }

        protected void stopListening() {
            _dataModel.removeFujitsuListener(this);
        }

        private void requestScanPermissions()
        {
            // Requests coarse location with request code REQUEST_LOCATION; the call returns
            // without the user's answer, so callers continue or stop on their own.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION },
                    REQUEST_LOCATION);
        }

        protected void registerFujitsuButtonClick() {
        // Same same-LAN path as registerButtonClick, fetching a candidate with no DSN.
        Log.d(LOG_TAG, "Same Lan registration started");
        MainActivity.getInstance().showWaitDialog(null, null);
        fetchCandidateAndRegister(null, AylaDevice.RegistrationType.SameLan, null);
    }

    @Override
    public void onRefreshSent(boolean status) {
        // First refresh callback: success only logs, while failure closes the dialog, ends setup
        // and opens the all-devices screen.
        if(status){
            Log.d(LOG_TAG,"Refresh value sent to 1");
        }
        else{
            MainActivity.getInstance().dismissWaitDialog();
            Log.e(LOG_TAG,"Unable to set refresh, sending the user back to the directory screen");
            exitSetup();
            MenuHandler.handleAllDevices();
        }

    }

    @Override
    public void onRefreshEchoed(boolean status) {
        // Second refresh callback; as with onRefreshSent, only failure ends setup and navigates
        // away.
        if(status){
            Log.e(LOG_TAG,"Yayyy refresh echoed sucessfully");
        }else{
            MainActivity.getInstance().dismissWaitDialog();
            Log.e(LOG_TAG, "Yayyy refresh echoed sucessfully");
            Log.e(LOG_TAG,"Unable to echo refresh, sending the user back to the directory screen");
            exitSetup();
            MenuHandler.handleAllDevices();
        }

    }


    @Override
    public void onRefreshSuccessful(boolean status) {
        // Final refresh callback: on success a toast is shown and, 5000 ms later, setup ends and
        // the all-devices screen opens; failure does the same at once after an alert.
        if(status){
            Log.d(LOG_TAG,"Refresh value sent to 1");
            MakeToast.makeToastStringResource(R.string.registration_success_new);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitSetup();
                    MenuHandler.handleAllDevices();
                }
            }, 5000);


        }else{
            Log.e(LOG_TAG,"Unable to set refresh, sending the user back to the directory screen");
            MainActivity.getInstance().showAlertDialog(null, getString(R.string.register_failedToSetRefresh_popupBody), true);
            exitSetup();
            MenuHandler.handleAllDevices();
        }

    }
}
