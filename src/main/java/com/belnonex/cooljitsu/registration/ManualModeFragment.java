/*
 * Runs manual Wi-Fi setup of an air conditioner. The phone scans for device access points and
 * joins the one picked. The device then scans for networks and joins the home network the user
 * picks. The phone goes back to its original network, the device connection is confirmed with the
 * service, and the device is registered, given notifications and refreshed. Each step is an
 * asynchronous request whose success listener starts the next one, and each step records itself in
 * currentState. onResume reads currentState to either rescan or re-show the step's spinner and
 * resume it, which is how the flow carries on after a visit to the system Wi-Fi settings. Setup
 * data is shared through RegistrationUtils, inherited fields such as _setupDevice and _setupToken,
 * and two static fields that outlive any one fragment instance.
 */
package com.belnonex.cooljitsu.registration;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.MenuHandler;
import com.aylanetworks.agilelink.fragments.AddDeviceFragment;
import com.aylanetworks.agilelink.fragments.ChooseAPDialog;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.DeviceNotificationHelper;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaConnectivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.aylanetworks.aylasdk.setup.AylaWifiScanResults;
import com.aylanetworks.aylasdk.setup.AylaWifiStatus;
import com.aylanetworks.aylasdk.util.ObjectUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.TextEditDialogFragment;
import com.belnonex.fglair.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as its own listener for list clicks, dialog dismissal, the access point chooser, refresh
 * results and both buttons, so every callback re-enters the flow through this single instance and
 * its fields.
 */
public class ManualModeFragment extends AddDeviceFragment implements AdapterView.OnItemClickListener,
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, ChooseAPDialog.ChooseAPResults, RefreshUtils.RefreshCallback,
		View.OnClickListener {
	private static final String LOG_TAG = "ManualModeFragment";

	/**
	 * Step values kept in currentState. They are distinct powers of two plus zero, but the code
	 * only assigns and compares them one at a time and never combines them as flags. onResume and
	 * checkStateAndShowDialog branch on them to decide what to resume.
	 */
	private static final int READY_FOR_SETUP = 0; // Ready for setup
	private static final int CONNECTING_TO_HOME_NETWORK = 1; // Connecting to home Wifi network
																// (router)
	private static final int CONFIRMING_CONNECTION_TO_HOME_NETWORK = 2; // Confirming the device
																		// connection to the home
																		// Wifi network (router)
	private static final int FETCHING_REGISTRATION_CANDIDATE = 4; // Fetching registration candidate
																	// information and registering
																	// the target device
	private static final int REGISTERING_DEVICE = 8; // Registering the target device for its meta
														// data
	private static final int UPDATING_NOTIFICATIONS = 16; // Updating notification info
	private static final int INITIALIZING_DEVICE = 32; // Initializing target device
	private static final int CONNECTING_TO_DEVICE = 64; // Connecting phone (mobile) to AC device
														// Access Point
	private static final int SCANNING_FOR_NETWORKS = 128; // Scanning device for wireless access
															// point names (SSID's)
	private static final int SHOWING_SCAN_RESULTS_FOR_DEVICES = 256; // Showing scan results for
																		// devices
	private static final int CONNECTING_PHONE_TO_ORIGINAL_NETWORK = 1024; // Connecting phone (mobile)
																			// to original wifi
																			// network (e.g. router)
	private static final int NO_SPINNER_UP = 512; // State indicating every spinner is off / down


	/**
	 * Candidate fetch allows up to 5 retries after the first try, 10 s apart. That is at most 6
	 * requests and about 50 s of waiting before the error dialog.
	 */
	private static final int FETCH_CANDIDATE_RETRY_DELAY = (10 * 1000);
	private static final int FETCH_CANDIDATE_RETRIES_MAX = 5;
	/**
	 * Registration pre-increments retryCount and compares it with <, so failures 1 to 20 retry and
	 * the 21st gives up. That is 21 attempts with 20 delays of 5 s, about 100 s in all.
	 */
	private static final int REGISTRATION_DELAY = (5 * 1000);
	private static final int REGISTRATION_RETRIES_MAX = 21;
	/**
	 * Reconnecting the phone retries on its 1st and 2nd failures, and the 3rd failure shows the
	 * Wi-Fi error dialog. That is three tries, 5 s apart.
	 */
	private static final int CONNECT_TO_ORIGINAL_NETWORK_RETRIES_MAX = 3;
	private static final int CONNECT_TO_ORIGINAL_NETWORK_RETRY_DELAY = (5 * 1000);

	/**
	 * registerAC is bound to R.id.scan_button and scanForACs to R.id.register_button. onClick
	 * dispatches by view id, not by which field holds the button.
	 */
	protected Button registerAC;
	protected Button scanForACs;
	protected ListView scanResultListView;
	protected TextView instructions;
	/**
	 * Holds the phone's scan results, the chosen ScanResult and its security type between the list
	 * click and the connect step. It is cleared on pause, on each new scan result and on exit.
	 */
	private RegistrationUtils registrationUtils;
	/**
	 * Current step, which onResume reads to choose between rescanning and resuming.
	 */
	private int currentState = READY_FOR_SETUP;
	/**
	 * Per instance, so only the first scan without permission raises the system request. Later
	 * scans show a hint alert instead.
	 */
	private boolean locationPermissionRequested = false;
	// Location permission
	private static final int REQUEST_LOCATION = 2;
	/**
	 * Static, so the value survives fragment recreation. It is set in onViewCreated and cleared
	 * when onResume starts a scan.
	 */
	private static boolean _onViewCreatedCalled = false;
	/**
	 * Static SSID of the home network chosen for the device. fetchCandidateAndRegister lets
	 * registration proceed only when the phone's _ssid matches it. It is cleared in
	 * exitSetupAndUpdateState.
	 */
	private static String _deviceChosenSsid = null;
	/**
	 * Kept so a new scan can close a password dialog still on screen.
	 */
	TextEditDialogFragment _passwordDialog;
	/**
	 * Kept so resuming in SCANNING_FOR_NETWORKS can close the old chooser before the device is
	 * asked to scan again.
	 */
	private ChooseAPDialog _chooseAPDialog = null;
	/**
	 * Failed phone reconnection attempts. Reset on success and when the attempts run out.
	 */
	private int mConnectToOriginalNetworkAttempt = 0;
	/**
	 * Registration failures in the current retry run. Reset to 0 once the retries are exhausted.
	 */
	int retryCount = 0;
	/**
	 * When true, a failed registration retries once at once with exitOnError true instead of
	 * entering the delayed retry loop.
	 */
	boolean isReregister = false;
	/**
	 * Candidate fetch failures. Reset to 0 only after the retry limit is passed.
	 */
	int fetchCandidateRetryCount = 0;
	/**
	 * Set on the first error of a fetch so that a second error callback for the same request is
	 * ignored and cannot schedule a second retry. Cleared on success, before each retry and on
	 * exit.
	 */
	private boolean mAlreadyGotFetchCandidateError = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A new instance is made per fragment. Every step reads and writes setup data through it.
		registrationUtils = new RegistrationUtils();
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ap_connect, container, false);
		MainActivity.getInstance().updateActionBar(getStringFromResources(R.string.add_device));
		initControls(v);
		return v;
	}

	private void initControls(View v) {
		registerAC = (Button) v.findViewById(R.id.scan_button);
		registerAC.setOnClickListener(this);

		scanForACs = (Button) v.findViewById(R.id.register_button);
		scanForACs.setOnClickListener(this);

		instructions = (TextView) v.findViewById(R.id.instructions);

		scanResultListView = (ListView) v.findViewById(R.id.scan_results);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Only records the call in the static flag.
		_onViewCreatedCalled = true;
	}

	public static boolean isOnViewCreatedCalled() {
		return _onViewCreatedCalled;
	}

	public static void setonViewCreatedCalled(boolean onViewCreatedCalled) {
		_onViewCreatedCalled = onViewCreatedCalled;
	}

	// Refresh the phone's current WiFi connection info
	private void refreshPhoneWifiConnectionStatus() {
		// Obtains WifiManager from the application context on first use and caches it in
		// _wifiManager. If the system returns none, only an error is logged and _ssid keeps its
		// old value.
		if (_wifiManager != null) {
			updateConnectionInfo();
			AylaLog.d(LOG_TAG, "(RegStamp)refreshPhoneWifiConnectionStatus: phone connected to " + _ssid);
		} else {
			_wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (_wifiManager != null) {
				updateConnectionInfo();
				AylaLog.d(LOG_TAG, "(RegStamp)refreshPhoneWifiConnectionStatus: phone connected to " + _ssid);
			} else {
				AylaLog.e(LOG_TAG, "(RegStamp)refreshPhoneWifiConnectionStatus: " + "WiFi manager not available -- ["
						+ getCurSystemTime() + "]");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// stop network monitoring and handle the up button
		MainActivity.getInstance().stopNetworkMonitoring();
		// The up arrow re-enables the drawer before going back, the same pairing goBackToRoot and
		// the error dialogs use.
		MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().enableDrawer();
				MainActivity.getInstance().onBackPressed();
			}
		});

		AylaLog.d(LOG_TAG, "(RegStamp)onResume: " + "current state " + currentState + " -- [" + getCurSystemTime() + "]");

		// Only the two idle states rescan; every other state resumes its step. For example,
		// showWifiErrorDialog sets FETCHING_REGISTRATION_CANDIDATE and opens Wi-Fi settings, so
		// coming back here calls checkStateAndShowDialog, which refreshes the SSID and fetches the
		// candidate again. NO_SPINNER_UP falls to the default case and does nothing.
		if ((currentState == READY_FOR_SETUP) || (currentState == SHOWING_SCAN_RESULTS_FOR_DEVICES)) {
			refreshPhoneWifiConnectionStatus();

			if (isOnViewCreatedCalled()) {
				setonViewCreatedCalled(false);
			}

			scanForAirCons();
		} else {
			AylaLog.d(LOG_TAG, "(RegStamp)onResume: " + "phone connected to " + _ssid);

			// update dialog state if necessary
			checkStateAndShowDialog();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// turn back on
		MainActivity.getInstance().startNetworkMonitoring();
	}

	private void checkStateAndShowDialog() {
		// Re-shows the spinner that belongs to the current step. Only the fetch, register and
		// device-scan states also restart work; the rest just show the spinner and wait for the
		// pending callback.
		switch (currentState) {
		case CONNECTING_TO_HOME_NETWORK:
			MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.connecting_to_network_title),
					getStringFromResources(R.string.connecting_to_network_body));
			break;
		case CONFIRMING_CONNECTION_TO_HOME_NETWORK:
			MainActivity.getInstance().showWaitDialog(R.string.confirm_new_device_title, R.string.confirm_new_device_body);
			break;
		case FETCHING_REGISTRATION_CANDIDATE:
		case REGISTERING_DEVICE:
			// make sure our phone is connected to the home WiFi network (not the AC device AP)
			refreshPhoneWifiConnectionStatus();

			// Uses the device's DSN when _setupDevice has one and null otherwise. Null is also
			// what the register button passes.
			String deviceIdentifier = _setupDevice != null && _setupDevice.getDsn() != null ? _setupDevice.getDsn() : null;

			MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.registering_your_device), null);
			// The SSID was refreshed just above because fetchCandidateAndRegister compares it with
			// _deviceChosenSsid. exitOnError false sends a registration failure into the delayed
			// retry loop.
			fetchCandidateAndRegister(deviceIdentifier, AylaDevice.RegistrationType.SameLan, null, false);
			break;
		case UPDATING_NOTIFICATIONS:
		case INITIALIZING_DEVICE:
			MainActivity.getInstance().showWaitDialog(R.string.initializing_device, R.string.initializing_device_body);
			break;
		case CONNECTING_TO_DEVICE:
			MainActivity.getInstance().showWaitDialog(R.string.connecting_to_device_title, R.string.connecting_to_device_body);
			break;
		case SCANNING_FOR_NETWORKS:
			// ask the device to scan for access points again
			AylaLog.d(LOG_TAG, "(RegStamp)checkStateAndShowDialog: ask device to scan for AP's again -- [" + getCurSystemTime() + "]");
			// isAdded is checked so a dismiss is only tried while the fragment is attached. The
			// old chooser is replaced by the one shown after the new scan.
			if (isAdded() && _chooseAPDialog != null) {
				_chooseAPDialog.dismiss();
			}
			askDeviceToScanForNetworks();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Because the cache is cleared on every pause, onItemClick finds no scan results until a
		// new scan stores them. onResume rescans in the idle states.
		registrationUtils.clearAllRegistrationCache();
		MainActivity.getInstance().enableDrawer();
	}

	private void requestScanPermissions() {
		if (!locationPermissionRequested) {
			AylaLog.d(LOG_TAG, "requestScanPermissions:");

			// Requested through the activity, so the result goes to MainActivity's permission
			// callback with request code REQUEST_LOCATION.
			ActivityCompat.requestPermissions(MainActivity.getInstance(),
					new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);

			locationPermissionRequested = true;
		} else {
			MainActivity.getInstance().showAlertDialog(null,
					getResources().getString(R.string.location_services_post_popup), true);
		}
	}

	// Scan for the devices via Wifi. This does not set up the devices, just scans for them
	private void scanForAirCons() {

		// Wi-Fi scan results need location permission on recent Android versions, so scanning
		// waits until ACCESS_COARSE_LOCATION is granted.
		if (ActivityCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			// Request the scan permission
			requestScanPermissions();
		} else {
			AylaConnectivity aylaConnectivity = new AylaConnectivity(AgileLinkApplication.getAppContext());
			// With Wi-Fi off, only an alert is shown and currentState is left as it was.
			if (!aylaConnectivity.isWifiEnabled()) {
				MainActivity.getInstance().showAlertDialog(getStringFromResources(R.string.error_title),
						getStringFromResources(R.string.error_wifi_not_enabled), true);
			} else {
				Response.Listener<ScanResult[]> listener = new Response.Listener<ScanResult[]>() {
					@Override
					public void onResponse(ScanResult[] response) {
						AylaLog.d(LOG_TAG, "(RegStamp)scanForAirCons: done -- [" + getCurSystemTime() + "]");
						// The spinner state NO_SPINNER_UP set here is replaced by
						// SHOWING_SCAN_RESULTS_FOR_DEVICES in updateScanListUI.
						dismissWaitDialogAndUpdateState();

						// The previous selection and security type are wiped before the new
						// results are stored.
						registrationUtils.clearAllRegistrationCache();
						registrationUtils.setWifiScanResults(response);
						updateScanListUI(response);
					}
				};

				ErrorListener errorListener = new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						String errorString = (error != null) ? ", error - " + error.getDetailMessage() : "";

						dismissWaitDialogAndUpdateState();
						AylaLog.e(LOG_TAG, "(RegStamp)scanForAirCons: " + "error while scanning for devices" + errorString
								+ " -- [" + getCurSystemTime() + "]");

						MainActivity.getInstance().showAlertDialog(null, getStringFromResources(R.string.error_device_scan)
								+ errorString, true);
						// Ends setup at READY_FOR_SETUP, so the next onResume scans again.
						exitSetupAndUpdateState();
					}
				};

				// Closes any password dialog left from an earlier pick before the scanning spinner
				// goes up.
				if (isAdded() && _passwordDialog != null) {
					_passwordDialog.dismiss();
				}

				MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.scanning),
						getStringFromResources(R.string.scanning_for_aps_body));
				doScan(listener, errorListener);
			}
		}
	}

	private void updateScanListUI(ScanResult[] response) {
		currentState = SHOWING_SCAN_RESULTS_FOR_DEVICES;

		// An empty scan counts as an error, not an empty list. State drops back to READY_FOR_SETUP
		// and the "no devices" alert shows.
		if (response.length == 0) {
			AylaLog.e(LOG_TAG, "(RegStamp)updateScanListUI: " + "empty AC scan results -- [" + getCurSystemTime() + "]");

			clearScanListAndShowError();
		} else {
			try {
				registrationUtils.setWifiScanResults(response);

				String[] items = new String[response.length];

				for (int i = 0; i < response.length; i++) {
					// SSIDs are copied in the same order as response, so a list position is also
					// an index into the stored ScanResult array in onItemClick.
					items[i] = response[i].SSID;
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
						android.R.id.text1, items);

				scanResultListView.setAdapter(adapter);
				scanResultListView.setOnItemClickListener(this);

				instructions.setVisibility(View.VISIBLE);
				instructions.setText(R.string.choose_new_device);
				scanResultListView.setVisibility(View.VISIBLE);

				AylaLog.d(LOG_TAG, "(RegStamp)updateScanListUI: " + "found devices - " + Arrays.toString(items) + " -- ["
						+ getCurSystemTime() + "]");
			} catch (NullPointerException e) {
				AylaLog.e(LOG_TAG, "(RegStamp)updateScanListUI: error updating the list of scanned AC devices");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears both the adapter and the click listener so no stale row can start a connection, and
	 * resets to READY_FOR_SETUP.
	 */
	private void clearScanListAndShowError() {
		currentState = READY_FOR_SETUP;

		registrationUtils.clearAllRegistrationCache();

		scanResultListView.setAdapter(null);
		scanResultListView.setOnItemClickListener(null);

		instructions.setVisibility(View.VISIBLE);
		instructions.setText(R.string.no_aircons_found);

		scanResultListView.setVisibility(View.GONE);
		MainActivity.getInstance().showAlertDialog(getStringFromResources(R.string.no_devices),
				getStringFromResources(R.string.no_aircons_found), true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// A click that arrives after the view is gone is ignored.
		if (getView() == null) {
			AylaLog.e(LOG_TAG, "(RegStamp)onItemClick: No view!!! -- [" + getCurSystemTime() + "]");
		} else {
			// clear cached Wifi password
			RegistrationUtils.setWifiPassword(null);

			if ((scanResultListView != null) && (registrationUtils.getWifiScanResults() != null)) {
				// For an open network the row text is used as the SSID at once. For a secured one,
				// onDismiss reads the SSID back from the ScanResult stored by setResult.
				String item = (String) scanResultListView.getItemAtPosition(position);
				ScanResult result = registrationUtils.getWifiScanResults()[position];
				registrationUtils.setResult(result);

				// Also stores the detected security type, which connectToDeviceAp passes on with
				// the password.
				boolean requirePassword = validateSecurityType(result);

				if (requirePassword) {
					showPasswordDialog();
				} else { // network security is open so password not required
					connectToDeviceAp(item);
				}
			}
		}
	}

	/**
	 * Returns true when a password is needed. WPA2 is checked first because both tags can appear
	 * on one result.
	 */
	private boolean validateSecurityType(ScanResult result) {
		// Only these two substrings count as secured; any other capabilities string is treated as
		// open. For example, "[WPA2-PSK-CCMP][ESS]" gives WPA2 and true,
		// "[WPA-PSK-CCMP+TKIP][ESS]" gives WPA and true, and "[ESS]" gives NONE and false.
		if (result.capabilities.contains("[WPA-PSK-CCMP+TKIP]") || result.capabilities.contains("[WPA2-PSK-CCMP")) {
			if (result.capabilities.contains("[WPA2-PSK-CCMP")) {
				registrationUtils.setWifiSecurityType(AylaSetup.WifiSecurityType.WPA2);
			} else {
				registrationUtils.setWifiSecurityType(AylaSetup.WifiSecurityType.WPA);
			}

			return true;
		} else { // network security is open so password not required
			AylaLog.d(LOG_TAG, "(RegStamp: validateSecurityType: Scan result " + result.toString()
					+ " chosen, password not required" + " -- [" + getCurSystemTime() + "]");

			registrationUtils.setWifiSecurityType(AylaSetup.WifiSecurityType.NONE);

			return false;
		}
	}

	private void showPasswordDialog() {
		// show password dialog
		_passwordDialog = TextEditDialogFragment.newInstance(null, /* password */null, "wifi_select");
		// Only shows the dialog. The flow picks up again in onDismiss, which checks
		// RegistrationUtils for a stored password.
		_passwordDialog.show(getFragmentManager(), "WIFI_SELECT_TAG");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.w(LOG_TAG, "onDismiss: from password dialog");

		// With no stored password there is nothing to connect with, so the dismissal is ignored
		// and the user stays on the list.
		if (RegistrationUtils.getWifiPassword() != null) {
			if ((registrationUtils.getResult() != null) && (registrationUtils.getResult().SSID != null)) {
				// The SSID comes from the ScanResult saved in onItemClick, since this callback has
				// no list position.
				connectToDeviceAp(registrationUtils.getResult().SSID);
			} else {
				AylaLog.e(LOG_TAG, "onDismiss: unexpected error AP SSID missing");
				showUnexpectedErrorDialog();
			}
		}
	}

	private void connectToDeviceAp(String apName) {
		MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.connecting_to_device_title),
				getStringFromResources(R.string.connecting_to_device_body));
		currentState = CONNECTING_TO_DEVICE;

		String password = RegistrationUtils.getWifiPassword();
		// The password is wiped right after reading, so it serves this one connection only.
		// onItemClick also wipes it before each new pick.
		RegistrationUtils.setWifiPassword(null);

		// once we have obtained a password for the desired wifi AP, connect to the newly
		// discovered device AP...
		final Response.Listener<AylaSetupDevice> connectDeviceAPListener = new Response.Listener<AylaSetupDevice>() {
			@Override
			public void onResponse(AylaSetupDevice newDevice) {
				_needsExit = true;
				// _setupDevice stored here supplies the DSN for the later confirm, fetch and retry
				// steps. Those steps show the unexpected-error alert when it is null.
				_setupDevice = newDevice;
				dismissWaitDialogAndUpdateState();
				AylaLog.d(LOG_TAG, "(RegStamp)connectToDeviceAp: connected to AC " + newDevice.toString() + " -- ["
						+ getCurSystemTime() + "]");
				// Joining the device's access point leads straight into asking the device to scan
				// for home networks.
				askDeviceToScanForNetworks();
			}
		};

		final ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(LOG_TAG, "(RegStamp)connectToDeviceAp: failed to connect to device" + " -- ["
						+ getCurSystemTime() + "]");

				// Failure ends in the generic error dialog, which resets to READY_FOR_SETUP.
				showGenericErrorMessage(error);
			}
		};

		connectToDeviceAP(apName, password, registrationUtils.getWifiSecurityType(), connectDeviceAPListener, errorListener);
	}

	private void askDeviceToScanForNetworks() {
		// Also re-entered from onResume and from the wrong-password alert. Each call sets the
		// state and spinner again before a new request.
		currentState = SCANNING_FOR_NETWORKS;

		// ask the new device to scan for Wifi access points
		MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.scanning_for_aps_title),
				getStringFromResources(R.string.scanning_for_aps_body));

		// Two requests: this one only asks the device to scan, then fetchTheScannedNetworks reads
		// the list and hands it to the chooser.
		final Response.Listener<AylaAPIRequest.EmptyResponse> success = new Response.Listener<AylaAPIRequest.EmptyResponse>() {
			@Override
			public void onResponse(AylaAPIRequest.EmptyResponse result) {
				AylaLog.d(LOG_TAG, "(RegStamp)askDeviceToScanForNetworks: found wifi networks -- [" + getCurSystemTime()
						+ "]");
				// Device scan complete, now ask device to return the list of scanned APs
				fetchTheScannedNetworks();
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(LOG_TAG, "(RegStamp)askDeviceToScanForNetworks: error while scanning wifi access points -- ["
						+ getCurSystemTime() + "]");
				MainActivity.getInstance().showAlertDialog(null, getStringFromResources(R.string.error_device_scan), true);
				// Any scan failure ends setup, back to READY_FOR_SETUP.
				exitSetupAndUpdateState();
			}
		};

		deviceScanForNetworks(success, errorListener);
	}

	private void fetchTheScannedNetworks() {
		final Response.Listener<AylaWifiScanResults> listener = new Response.Listener<AylaWifiScanResults>() {
			@Override
			public void onResponse(AylaWifiScanResults response) {
				AylaLog.d(LOG_TAG, "(RegStamp)fetchTheScannedNetworks: fetched scanned wifi access points -- ["
						+ getCurSystemTime() + "]");
				ShowApDialog(response);
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				AylaLog.e(LOG_TAG, "(RegStamp)fetchTheScannedNetworks: error fetching scanned wifi access points -- ["
						+ getCurSystemTime() + "]");
				MainActivity.getInstance().showAlertDialog(null, getStringFromResources(R.string.error_device_scan), true);
				// A failure fetching the list ends setup the same way as a failure starting the
				// scan.
				exitSetupAndUpdateState();
			}
		};

		fetchDeviceScannedNetworks(listener, errorListener);
	}

	private void ShowApDialog(AylaWifiScanResults response) {
		dismissWaitDialogAndUpdateState();

		// The device's results go to the chooser along with the phone's current SSID and BSSID.
		_chooseAPDialog = ChooseAPDialog.newInstance(response.results, _ssid, _bssid);
		_chooseAPDialog.setListener(this);
		// Both the listener and the target fragment point here, so the choice arrives in
		// choseAccessPoint.
		_chooseAPDialog.setTargetFragment(this, 0);

		if (getFragmentManager() != null) {
			try {
				AylaLog.d(LOG_TAG, "(RegStamp)ShowApDialog: " + "-- [" + getCurSystemTime() + "]");
				_chooseAPDialog.show(getFragmentManager(), "ap");
			} catch (IllegalStateException e) {
				Log.e(LOG_TAG, "(RegStamp)ShowApDialog: " + "cannot show dialog now -- [" + getCurSystemTime() + "]");
			}

			// Restores SCANNING_FOR_NETWORKS after dismissWaitDialogAndUpdateState set
			// NO_SPINNER_UP above. With no fragment manager, the state stays NO_SPINNER_UP and
			// onResume will not resume this step.
			currentState = SCANNING_FOR_NETWORKS;
		}
	}

	/**
	 * Callback from ChooseAPDialog
	 * 
	 * @param ap
	 *            SSID of the selected Wifi access point, or null if none selected
	 */
	@Override
	public void choseAccessPoint(String ap, String sec, String pw) {
		// A null choice ends setup and shows the "no devices" text in place of the list.
		if (ap == null) {
			AylaLog.e(LOG_TAG, "(RegStamp)choseAccessPoint: none chosen -- [" + getCurSystemTime() + "]");

			// update fragment UI to indicate no AC's found
			scanResultListView.setVisibility(View.GONE);
			instructions.setVisibility(View.VISIBLE);
			instructions.setText(R.string.no_aircons_found);

			exitSetupAndUpdateState();
		} else {
			// sec is compared with the literal "None" and only picks the log text; pw is passed on
			// either way.
			if (sec.equals("None")) {
				AylaLog.d(LOG_TAG, "(RegStamp)choseAccessPoint: " + ap
						+ " { open security }, password not required, passing in null for password -  -- ["
						+ getCurSystemTime() + "]");
			} else {
				AylaLog.d(LOG_TAG, "(RegStamp)choseAccessPoint: " + ap + " {" + sec + "}, password entered"
						+ " -- [" + getCurSystemTime() + "]");
			}

			// Remembered so fetchCandidateAndRegister can later check that the phone rejoined this
			// network.
			_deviceChosenSsid = ap;
			startConnectionToService(ap, sec, pw);
		}
	}

	// Connect the device to its service
	private void startConnectionToService(final String ap, final String sec, final String pw) {

		currentState = CONNECTING_TO_HOME_NETWORK;
		final Response.Listener<AylaWifiStatus> listener = new Response.Listener<AylaWifiStatus>() {
			@Override
			public void onResponse(AylaWifiStatus response) {
				// Only the spinner is dismissed here. The state stays CONNECTING_TO_HOME_NETWORK
				// until the reconnect step sets its own.
				dismissWaitDialog();
				AylaLog.d(LOG_TAG, "(RegStamp)connectDeviceToService: device connection to service "
						+ "ok -- [" + getCurSystemTime() + "]");
				connectDeviceToOriginalNetworkToCheckStatus();
			}
		};

		final ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				dismissWaitDialog();

				if (error != null) {
					AylaLog.e(LOG_TAG, "(RegStamp)connectDeviceToService: " + "error " + error.getDetailMessage()
							+ " -- [" + getCurSystemTime() + "]");

					try {
						// A rejected Wi-Fi key is recognised only by "IncorrectKey" or
						// "InvalidKey" in the detail message. The alert's OK sends the user back
						// through a fresh device scan to pick the network and password again, and
						// the return skips the reconnect step.
						if (error.getDetailMessage().contains("IncorrectKey")
								|| error.getDetailMessage().contains("InvalidKey")) {
							AylaLog.e(LOG_TAG, "(RegStamp)connectDeviceToService: " + "invalid password catch" + " -- ["
									+ getCurSystemTime() + "]");

							MainActivity.getInstance().showAlertDialog(
									null,
									getString(R.string.register_failed_to_connect_router),
									false,
									MainActivity.AlertDialogButtons.ok,
									getString(R.string.ok),
									null,
									new MainActivity.showAlertDialogListener() {
										@Override
										public void onPositiveButtonClicked() {
											askDeviceToScanForNetworks();
										}

										@Override
										public void onNegativeButtonClicked() {

										}
									});

							return;
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
						AylaLog.e(LOG_TAG, "(RegStamp)connectDeviceToService: "
								+ "no error detail message for error type " + error.getErrorType() + " -- ["
								+ getCurSystemTime() + "]");
					}
				} else {
					AylaLog.e(LOG_TAG, "(RegStamp)connectDeviceToService: " + "no error info available"
							+ " -- [" + getCurSystemTime() + "]");
				}

				// Every other failure, including a null error, goes on to reconnect the phone the
				// same way as success. Whether the device actually joined is settled afterwards by
				// confirmDeviceConnectionToService.
				connectDeviceToOriginalNetworkToCheckStatus();
			}
		};

		// Buttons stay disabled until the flow reaches an end point. Those include reconnect
		// retries running out, a confirm failure, an already registered device, a network
		// mismatch, fetch retries running out, the retry dialog's back button and a finished
		// refresh.
		enableButtons(false);
		MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.connecting_to_network_title),
				getStringFromResources(R.string.connecting_to_network_body));
		// confirmDeviceConnectionToService and registerCandidateWPS read _setupToken again later,
		// so all three steps use the one token made for this connection attempt.
		_setupToken = ObjectUtils.generateRandomToken(8);

		connectDeviceToService(ap, pw, _setupToken, listener, errorListener);
	}

	// Once the device is out of AP mode, phone (mobile) needs to connect back to the home Wifi
	// connectDeviceToService connects the device/module to the local router
	// calling connectMobileToOriginalNetworkAndConfirmDeviceConnection connects the phone (mobile)
	// back to the local router
	private void connectDeviceToOriginalNetworkToCheckStatus() {
		// reconnect the phone to the original network and confirm the device connection
		currentState = CONNECTING_PHONE_TO_ORIGINAL_NETWORK;
		MainActivity.getInstance().showWaitDialog(R.string.confirm_new_device_title, R.string.confirm_new_device_body);

		Response.Listener<AylaAPIRequest.EmptyResponse> success = new Response.Listener<AylaAPIRequest.EmptyResponse>() {
			@Override
			public void onResponse(AylaAPIRequest.EmptyResponse response) {
				// Reset so a later reconnect run starts again with its full three tries.
				mConnectToOriginalNetworkAttempt = 0;
				AylaLog.d(LOG_TAG, "(RegStamp)connectMobileToOriginalNetworkAndConfirmDeviceConnection: "
						+ "successfully reconnected to original network -- [" + getCurSystemTime() + "]");
				confirmDeviceConnectionToService();
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				String errorString = (error != null) ? ", error - " + error.getDetailMessage() : "";

				/*
				 * If the next retry count is "less than the max retry attempts", increment the
				 * attempt counter and try again; otherwise, reset the counter and show a "problem"
				 * dialog.
				 */
				if (++mConnectToOriginalNetworkAttempt < CONNECT_TO_ORIGINAL_NETWORK_RETRIES_MAX) {
					// NOTE: Retry mechanism here is only for reconnecting phone (mobile) to
					// original Wifi network.
					AylaLog.e(LOG_TAG,
							"(RegStamp)connectMobileToOriginalNetworkAndConfirmDeviceConnection: "
									+ "error reconnecting to original network" + errorString
									+ ", retrying in 5 seconds -- [" + getCurSystemTime() + "]");

					// For example, the first failure makes the count 1 (below 3) and retries after
					// 5 s; the second makes 2 and retries; the third makes 3, which resets the
					// count and shows the Wi-Fi dialog.
					retryConnectDeviceToOriginalNetworkToCheckStatus();
				} else {
					AylaLog.e(LOG_TAG,
							"(RegStamp)connectMobileToOriginalNetworkAndConfirmDeviceConnection: "
									+ "error reconnecting to original network" + errorString
									+ ", retry attempts " + "have been exhausted -- ["
									+ getCurSystemTime() + "]");
					mConnectToOriginalNetworkAttempt = 0;
					enableButtons(true);

					showWifiErrorDialog(); // show a "problem" dialog
				}
			}
		};

		connectMobileToOriginalNetworkAndConfirmDeviceConnection(success, errorListener);
	}

	// Function call to reconnect phone (mobile) to home WiFi network (router)
	// Retries the reconnection after a 5 second delay
	private void retryConnectDeviceToOriginalNetworkToCheckStatus() {
		// Posts to the main looper so the retry runs on the UI thread. Re-entering the method also
		// re-sets the state and re-shows the confirm spinner.
		Handler handler = new Handler(Looper.getMainLooper());

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connectDeviceToOriginalNetworkToCheckStatus();
			}
		}, CONNECT_TO_ORIGINAL_NETWORK_RETRY_DELAY);
	}

	// Confirm connection between the mobile being controlled through the app and the target device
	private void confirmDeviceConnectionToService() {

		currentState = CONFIRMING_CONNECTION_TO_HOME_NETWORK;

		final Response.Listener<AylaSetupDevice> listener = new Response.Listener<AylaSetupDevice>() {
			@Override
			public void onResponse(AylaSetupDevice response) {
				dismissWaitDialogAndUpdateState();

				// The DSN is looked up in the device manager. A match means the device is already
				// registered, so the flow ends at the root screen instead of registering again.
				if (AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(response.getDsn()) == null) {
					AylaLog.d(LOG_TAG, "(RegStamp)confirmDeviceConnection: device {" + response.getDsn()
							+ "} confirmed -- [" + getCurSystemTime() + "]");

					MainActivity.getInstance().showWaitDialog(getStringFromResources(R.string.registering_your_device),
							null);

					if (_setupDevice != null) {
						// SameLan, no token override and exitOnError false, so registration
						// failures go through the retry loop.
						fetchCandidateAndRegister(_setupDevice.getDsn(), AylaDevice.RegistrationType.SameLan, null, false);
					} else {
						showUnexpectedErrorDialog();
					}
				} else {
					AylaLog.d(LOG_TAG, "(RegStamp)confirmDeviceConnection: device {" + response.getDsn()
							+ "} already registered -- [" + getCurSystemTime() + "]");

					enableButtons(true);
					goBackToRoot();
					MainActivity.getInstance().showAlertDialog(getStringFromResources(R.string.generic_alert),
							getStringFromResources(R.string.register_alreadyRegistered_popupBody), true);
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				String errorString = ((error != null) ? ", error - " + error.getDetailMessage() + ", " : "");

				AylaLog.e(LOG_TAG, "(RegStamp)confirmDeviceConnection: " + errorString
						+ "failed to confirm device connection to service" + " -- [" + getCurSystemTime() + "]");

				enableButtons(true);
				showGenericErrorMessage(error);
			}
		};

		// Without _setupDevice there is no DSN to confirm, so the unexpected-error dialog is shown
		// instead.
		if (_setupDevice != null) {
			confirmDeviceConnection(_setupDevice.getDsn(), _setupToken, listener, errorListener);
		} else {
			showUnexpectedErrorDialog();
		}
	}

	// Ask the user to change the phone's WiFi network - opens wifi settings
	private void showChangeNetworkDialog() {
		// currentState is not changed here, so it stays FETCHING_REGISTRATION_CANDIDATE from the
		// caller. Coming back from Wi-Fi settings therefore makes onResume refresh the SSID and
		// retry the fetch.
		String title = getString(R.string.network_error_dialog_title), message = String.format(Locale.getDefault(),
				"%s\n\n%s %s.\n%s", getString(R.string.network_error_body_1), getString(R.string.network_error_body_2),
				_deviceChosenSsid, getString(R.string.network_error_body_3));

		MainActivity.getInstance().showAlertDialog(title, message, false, MainActivity.AlertDialogButtons.ok, null, null,
				new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						Log.d(LOG_TAG, "onPositiveButtonClicked:");
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}

					@Override
					public void onNegativeButtonClicked() {
						Log.d(LOG_TAG, "onNegativeButtonClicked:");
					}
				});
	}

	private void fetchCandidateAndRegister(final String deviceIdentifier, final AylaDevice.RegistrationType regType,
			final String regToken, final boolean exitOnError) {
		currentState = FETCHING_REGISTRATION_CANDIDATE;

		// Registration proceeds only when the phone is back on the network chosen for the device.
		// An empty or null _deviceChosenSsid skips the check, as with the register button before
		// any device was set up. Otherwise, a phone on "Guest" with a device on "Home" gets the
		// change-network dialog and no request.
		if (!TextUtils.isEmpty(_deviceChosenSsid) && !_ssid.equals(_deviceChosenSsid)) {
			AylaLog.w(LOG_TAG, "(RegStamp)fetchCandidateAndRegister: phone WiFi network (" + _ssid
					+ ") does not match AC WiFi network (" + _deviceChosenSsid + ") -- [" + getCurSystemTime() + "]");
			MainActivity.getInstance().dismissWaitDialog();
			enableButtons(true);
			showChangeNetworkDialog();
		} else {
			MainActivity.getInstance().showWaitDialog(R.string.registering_device_title, R.string.registering_device_body);
			final Response.Listener<AylaRegistrationCandidate> registrationCandidateListener = new Response.Listener<AylaRegistrationCandidate>() {
				@Override
				public void onResponse(AylaRegistrationCandidate response) {
					// Success clears the flag so a later fetch's first error is handled normally.
					mAlreadyGotFetchCandidateError = false;

					AylaLog.d(LOG_TAG, "(RegStamp)fetchCandidate: fetch ok, candidate dsn "
							+ response.getDsn() + ", requested dsn - " + deviceIdentifier + ", regType - "
							+ regType.stringValue() + ", regToken - " + response.getRegistrationToken() + " -- ["
							+ getCurSystemTime() + "]");
					registerCandidateWPS(response, deviceIdentifier, regType, regToken, exitOnError);
				}
			};

			ErrorListener errorListener = new ErrorListener() {
				@Override
				public void onErrorResponse(AylaError error) {
					// A second error callback for the same request stops here, so only one retry
					// is ever scheduled per failed request.
					if (mAlreadyGotFetchCandidateError) {
						AylaLog.e(LOG_TAG,
								"(RegStamp)fetchCandidate: already got fetch candidate error, ignoring");
					} else {
						mAlreadyGotFetchCandidateError = true;

						String errorString = (error != null) ? ", error - " + error.getDetailMessage() : "";

						AylaLog.e(LOG_TAG, "(RegStamp)fetchCandidate: "
								+ "error fetching registration candidate " + errorString + " -- ["
								+ getCurSystemTime() + "]");

						// Pre-increment with <= means counts 1 to 5 retry after 10 s, and count 6
						// resets to 0 and shows the error dialog.
						if (++fetchCandidateRetryCount <= FETCH_CANDIDATE_RETRIES_MAX) {
							AylaLog.w(LOG_TAG,
									"(RegStamp)fetchCandidate: retry attempt " + fetchCandidateRetryCount + " -- ["
											+ getCurSystemTime() + "]");
							retryFetchCandidate(deviceIdentifier, regType, regToken);
						} else {
							fetchCandidateRetryCount = 0;
							dismissWaitDialogAndUpdateState();
							showFetchRegistrationCandidateErrorDialog();
							enableButtons(true);
						}
					}
				}
			};

			// The identifier may be null, as from the register button.
			getAylaRegistration().fetchCandidate(deviceIdentifier, regType, registrationCandidateListener, errorListener);
		}
	}

	private void retryFetchCandidate(final String deviceIdentifier, final AylaDevice.RegistrationType regType,
			final String regToken) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Cleared before the retry so the new request's error is handled rather than
				// ignored.
				mAlreadyGotFetchCandidateError = false;
				// Retries always pass exitOnError false, whatever the first call used.
				fetchCandidateAndRegister(deviceIdentifier, regType, regToken, false);
			}
		}, FETCH_CANDIDATE_RETRY_DELAY);
	}

	private void registerCandidateWPS(final AylaRegistrationCandidate candidate,
			final String deviceIdentifier, final AylaDevice.RegistrationType regType,
			final String regToken, final boolean exitOnError) {
		currentState = REGISTERING_DEVICE;

		// A regToken given by the caller overrides the candidate's own token. Otherwise the setup
		// token is attached only when the candidate's DSN is the requested one or the type is
		// APMode. The register button passes a null identifier with SameLan, so no setup token is
		// set for a non-null DSN; the confirm path passes the device's own DSN, so the token is
		// set.
		if (regToken != null) {
			candidate.setRegistrationToken(regToken);
		} else {
			if (TextUtils.equals(deviceIdentifier, candidate.getDsn())
					|| regType == AylaDevice.RegistrationType.APMode) {
				candidate.setSetupToken(_setupToken);
			}
		}

		candidate.setRegistrationType(regType);

		getAylaRegistration().registerCandidate(candidate, new Response.Listener<AylaDevice>() {
			@Override
			public void onResponse(final AylaDevice registeredDevice) {
				MainActivity.getInstance().showWaitDialog(R.string.updating_notifications_title,
						R.string.updating_notifications_body);
				currentState = UPDATING_NOTIFICATIONS;

				// set up new device with notifications via DeviceNotificationHelper
				DeviceNotificationHelper notificationHelper = new DeviceNotificationHelper(registeredDevice);
				// The listener's single callback runs on failure and success alike. Either way the
				// device list is fetched again and the refresh step starts, so a notification
				// error does not stop setup.
				notificationHelper.initializeNewDeviceNotifications(new DeviceNotificationHelper.DeviceNotificationHelperListener() {
					@Override
					public void newDeviceUpdated(AylaDevice device, AylaError error) {
						AylaLog.e(LOG_TAG,
								"(RegStamp)initializeNewDeviceNotifications: "
										+ "failed to update default notifications"
										+ ((error != null) ? ", error - " + error.getDetailMessage() : "")
										+ " -- [" + getCurSystemTime() + "]");

						AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
						showRefreshDialog(registeredDevice);
					}
				});
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				String errorString = ((error != null) ? ", error - " + error.getDetailMessage() : "");

				AylaLog.e(LOG_TAG, "(RegStamp)registerCandidate: " + "error registering candidate" + errorString
						+ " -- [" + getCurSystemTime() + "]");

				// There are three error paths. exitOnError goes straight to the retry dialog. The
				// normal case retries every 5 s up to the limit. With isReregister set, one
				// immediate retry runs with exitOnError true, so a second failure reaches the
				// retry dialog.
				if (exitOnError) {
					dismissWaitDialogAndUpdateState();
					showRegistrationRetryDialog();
				} else if (!isReregister) {
					if (++retryCount < REGISTRATION_RETRIES_MAX) {
						AylaLog.e(LOG_TAG, "(RegStamp)registerCandidate: " + "retry again, attempt " + retryCount
								+ " -- [" + getCurSystemTime() + "]");
						retryRegistration(candidate, deviceIdentifier, regType, regToken);
					} else {
						AylaLog.e(LOG_TAG, "(RegStamp)registerCandidate: " + "retries exhausted -- ["
								+ getCurSystemTime() + "]");

						showMultipleRegistrationAttemptsFailureDialog();

						// Reset after the failure alert is up, so a later registration run counts
						// from zero.
						retryCount = 0;
					}
				} else {
					registerCandidateWPS(candidate, deviceIdentifier, regType, regToken, true);
				}
			}
		});
	}

	// Reattempt device registration if failed in a registration attempt
	private void retryRegistration(final AylaRegistrationCandidate candidate,
			final String deviceIdentifier, final AylaDevice.RegistrationType regType,
			final String regToken) {
		Handler handler = new Handler(Looper.getMainLooper());
		// Reuses the already fetched candidate rather than fetching a new one, and always passes
		// exitOnError false.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				registerCandidateWPS(candidate, deviceIdentifier, regType, regToken, false);
			}
		}, REGISTRATION_DELAY);
	}

	private void showMultipleRegistrationAttemptsFailureDialog() {
		AylaLog.w(LOG_TAG, "(RegStamp)showMultipleRegistrationAttemptsFailureDialog: -- ["
				+ getCurSystemTime() + "]");

		MainActivity.getInstance().showAlertDialog(getStringFromResources(R.string.multiple_registration_attempt_failures),
				null, true, MainActivity.AlertDialogButtons.ok, getStringFromResources(R.string.ok), null,
				new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						// OK closes this alert and opens the retry dialog in its place.
						MainActivity.getInstance().dismissAlertDialog();
						showRegistrationRetryDialog();
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	// Pop up to reattempt device registration after registration has failed
	private void showRegistrationRetryDialog() {
		AylaLog.w(LOG_TAG, "(RegStamp)showRegistrationRetryDialog: -- [" + getCurSystemTime() + "]");

		dismissWaitDialogAndUpdateState();
		String title = getStringFromResources(R.string.reregistration_title);
		String body = getStringFromResources(R.string.reregister_body_1) + System.lineSeparator() + System.lineSeparator()
				+ getStringFromResources(R.string.reregister_body_2);

		// Register restarts at the candidate fetch with exitOnError true, so a failed registration
		// returns to this dialog instead of the retry loop. Back to top ends setup and pops to the
		// root screen.
		MainActivity.getInstance().showAlertDialog(title, body, true, MainActivity.AlertDialogButtons.both,
				getStringFromResources(R.string.register), getStringFromResources(R.string.back_to_top),
				new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						if (_setupDevice != null) {
							MainActivity.getInstance().showWaitDialog(
									getStringFromResources(R.string.registering_your_device), null);

							fetchCandidateAndRegister(_setupDevice.getDsn(), AylaDevice.RegistrationType.SameLan, null,
									true);
						} else {
							showUnexpectedErrorDialog();
						}
					}

					@Override
					public void onNegativeButtonClicked() {
						enableButtons(true);
						exitSetupAndUpdateState();
						goBackToRoot();
					}
				});
	}

	private void dismissWaitDialogAndUpdateState() {
		// NO_SPINNER_UP marks that no step is pending, so onResume neither rescans nor resumes.
		currentState = NO_SPINNER_UP;
		dismissWaitDialog();
	}

	// After registration, refresh the device to finally initialize it
	private void showRefreshDialog(AylaDevice device) {
		currentState = INITIALIZING_DEVICE;
		MainActivity.getInstance().showWaitDialog(R.string.initializing_device, R.string.initializing_device_body);

		// The registered device is wrapped in the app's device class. RefreshUtils reports back
		// through this fragment's RefreshCallback methods, and only onRefreshSuccessful moves the
		// flow on.
		RefreshUtils refreshUtils = new RefreshUtils(new FujitsuDevice(device), this);
		refreshUtils.updateRefresh();
	}

	/**
	 * The intermediate refresh callbacks are not acted on; the flow waits for onRefreshSuccessful.
	 */
	@Override
	public void onRefreshSent(boolean success) {
	}

	@Override
	public void onRefreshEchoed(boolean success) {
	}

	@Override
	public void onRefreshSuccessful(boolean success) {
		// Runs for both outcomes. success is only logged, and the completion dialog is shown
		// either way.
		AylaLog.e(LOG_TAG, "(RegStamp)onRefreshSuccessful: " + "completed with success " + success + " -- ["
				+ getCurSystemTime() + "]");
		currentState = NO_SPINNER_UP;

		enableButtons(true);
		showRefreshCompleteDialog();
	}

	private void showRefreshCompleteDialog() {
		AylaLog.d(LOG_TAG, "(RegStamp)showRefreshCompleteDialog: -- [" + getCurSystemTime() + "]");
		dismissWaitDialogAndUpdateState();

		String title = getStringFromResources(R.string.registration_complete_title);
		String body = getStringFromResources(R.string.registration_complete_body);
		MainActivity.getInstance().showAlertDialog(title, body, false, MainActivity.AlertDialogButtons.ok,
				getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						// OK leaves setup for the all-devices screen.
						MenuHandler.handleAllDevices();
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	private void showGenericErrorMessage(AylaError error) {
		AylaLog.d(LOG_TAG, "(RegStamp)showGenericErrorMessage: -- [" + getCurSystemTime() + "]");
		dismissWaitDialogAndUpdateState();
		// Overrides the NO_SPINNER_UP set just above with READY_FOR_SETUP, so resuming after this
		// dialog rescans.
		currentState = READY_FOR_SETUP;

		String title = getStringFromResources(R.string.registration_generic_error_title);
		String message = getStringFromResources(R.string.registration_generic_error_body);

		// The error's detail message is appended on a new line when there is one.
		if (error != null && error.getDetailMessage() != null) {
			message += (System.lineSeparator() + error.getDetailMessage());
		}

		MainActivity.getInstance().showAlertDialog(title, message, false, MainActivity.AlertDialogButtons.ok,
				getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						// OK clears setup, re-enables the drawer and goes back one screen.
						registrationUtils.clearAllRegistrationCache();
						exitSetupAndUpdateState();
						MainActivity.getInstance().enableDrawer();
						MainActivity.getInstance().onBackPressed();
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	private void showWifiErrorDialog() {
		AylaLog.d(LOG_TAG, "(RegStamp)showWifiErrorDialog: -- [" + getCurSystemTime() + "]");

		// Names the SSID chosen for the device so the user knows which network to rejoin.
		String title = getStringFromResources(R.string.network_error_dialog_title), message =
				getStringFromResources(R.string.network_error_body_1) + System.lineSeparator() + System.lineSeparator()
						+getStringFromResources(R.string.network_error_body_2) + " "+ _deviceChosenSsid + System.lineSeparator()
						+ getStringFromResources(R.string.network_error_body_3);
		MainActivity.getInstance().showAlertDialog(title, message, false, MainActivity.AlertDialogButtons.ok,
				getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						// Setting FETCHING_REGISTRATION_CANDIDATE before opening settings lets
						// onResume, once the user is back, refresh the SSID and start
						// registration.
						currentState = FETCHING_REGISTRATION_CANDIDATE;
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	private void goBackToRoot() {
		// The drawer is re-enabled before popping to the root, the same pairing the up-arrow
		// handler uses.
		MainActivity.getInstance().enableDrawer();
		MainActivity.getInstance().popBackstackToRoot();
	}

	private void showFetchRegistrationCandidateErrorDialog() {

		AylaLog.d(LOG_TAG, "(RegStamp)showFetchRegistrationCandidateErrorDialog: -- [" + getCurSystemTime()
				+ "]");
		currentState = NO_SPINNER_UP;

		// When the fragment is not attached, the dialog is skipped and the state stays
		// NO_SPINNER_UP.
		if (isAdded()) {
			String message = getStringFromResources(R.string.register_errorFetchCandidates_popupBody) + System.lineSeparator()
					+ getStringFromResources(R.string.register_errorFetchCandidates_popupBody_2);

			MainActivity.getInstance().showAlertDialog(null, message, true, MainActivity.AlertDialogButtons.ok,
					getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
						@Override
						public void onPositiveButtonClicked() {
							registrationUtils.clearAllRegistrationCache();
							exitSetupAndUpdateState();

							// go back to allow recovery from this error
							MainActivity.getInstance().onBackPressed();
						}

						@Override
						public void onNegativeButtonClicked() {

						}
					});
		}
	}

	/**
	 * Resets the state, the registration cache, the chosen SSID and the fetch-error flag, but not
	 * the retry counters, then calls exitSetup. READY_FOR_SETUP makes the next onResume scan
	 * again.
	 */
	private void exitSetupAndUpdateState() {
		AylaLog.d(LOG_TAG, "(RegStamp)exitSetupAndUpdateState: -- [" + getCurSystemTime() + "]");
		currentState = READY_FOR_SETUP;

		registrationUtils.clearAllRegistrationCache();
		_deviceChosenSsid = null;
		mAlreadyGotFetchCandidateError = false;

		exitSetup();
	}

	private void showCannotConnectToHomeNetwork() {
		AylaLog.d(LOG_TAG, "(RegStamp)showCannotConnectToHomeNetwork: -- [" + getCurSystemTime() + "]");

		String body = getStringFromResources(R.string.cannot_connect_to_home_ap);

		MainActivity.getInstance().showAlertDialog(body, null, false, MainActivity.AlertDialogButtons.ok,
				getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						registrationUtils.clearAllRegistrationCache();
						exitSetupAndUpdateState();

						// go back to allow recovery from this error
						MainActivity.getInstance().onBackPressed();
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	private void showUnexpectedErrorDialog() {
		AylaLog.d(LOG_TAG, "(RegStamp)showUnexpectedErrorDialog: -- [" + getCurSystemTime() + "]");
		dismissWaitDialogAndUpdateState();
		currentState = READY_FOR_SETUP;

		String title = getStringFromResources(R.string.unexpected_error_occurred);

		MainActivity.getInstance().showAlertDialog(title, null, false, MainActivity.AlertDialogButtons.ok,
				getStringFromResources(R.string.ok), null, new MainActivity.showAlertDialogListener() {
					@Override
					public void onPositiveButtonClicked() {
						registrationUtils.clearAllRegistrationCache();
						exitSetupAndUpdateState();
						MainActivity.getInstance().enableDrawer();
						MainActivity.getInstance().onBackPressed();
					}

					@Override
					public void onNegativeButtonClicked() {

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_button:
			scanForAirCons();
			break;
		case R.id.register_button:
			// The register button starts registration straight away with a null identifier,
			// skipping the device access point steps.
			fetchCandidateAndRegister(null, AylaDevice.RegistrationType.SameLan, null, false);
		default:
			break;
		}

	}

	/**
	 * Also removes the click listener while disabled, and re-attaches this fragment when enabling.
	 */
	private void enableButtons(boolean enable) {
		if (registerAC != null) {
			registerAC.setEnabled(enable);
			registerAC.setOnClickListener(enable ? this : null);
		}

		if (scanForACs != null) {
			scanForACs.setEnabled(enable);
			scanForACs.setOnClickListener(enable ? this : null);
		}
	}

	/**
	 * Helper method to fetch strings from resources
	 */
	private String getStringFromResources(int id) {
		// Returns an empty string instead of throwing when there is no activity or the lookup
		// fails, so dialogs and log lines built from it still work.
		if (MainActivity.getInstance() != null) {
			String string = "";
			try {
				string = MainActivity.getInstance().getResources().getString(id);
			} catch (Exception e) {}
			return string;
		} else {
			return "";
		}
	}
	
	/**
	 * Local time as HH:mm:ss, used only to stamp log lines.
	 */
	private String getCurSystemTime(){
		Calendar cal = Calendar.getInstance(); 
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        	return sdf.format(cal.getTime()); 
	}
}
