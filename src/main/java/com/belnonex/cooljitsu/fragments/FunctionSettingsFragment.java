/*
 * Lets a user read and change a device's function number, setting number and, on some devices,
 * remote control address while the unit is in service mode or zone service mode, chosen by a flag
 * given at creation. Spinners hold the numbers 0 to 99, or 0 to 15 for the remote address, and are
 * moved to the device values whenever a property change is reported or a write finishes. A touch
 * on a spinner arms isSpinnerClicked so only user picks start writes. Function and remote numbers
 * are sent at once, while a setting number is held until Submit, with refreshes paused through
 * disablePolling. Leaving by back or home asks the device to exit the mode, and the result
 * callback pops this screen off the back stack.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.CustomBackPressed;
import com.belnonex.cooljitsu.Utils.FunctionSettingsUtils;
import com.belnonex.cooljitsu.Utils.InstallerUtils;
import com.belnonex.cooljitsu.Utils.ZoneSettingsUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the listener for the function-setting helper, the installer or zone helper and the
 * device itself, so write results and property changes come back into this one object.
 */
public class FunctionSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, AylaDevice.DeviceChangeListener, FunctionSettingsUtils.FunctionSettingsListener, InstallerUtils.InstallerSettingsListener,
        ZoneSettingsUtils.ZoneSettingsListener, CustomBackPressed {

    /**
     * Argument key under which getInstance stores the zone flag for onCreate to read.
     */
    private static final String IS_ZONE_SETTINGS = "is_zone_settings";
    private static final String LOG_TAG = "FunSettings Fragment";
    /**
     * Backing list shared by the function and setting spinners; initializeViews replaces it with
     * the strings "0" to "99".
     */
    ArrayList<String> array99 = new ArrayList<>();
    Spinner functionNumberSpinner, settingNumberSpinner, remoteControlSpinner;
    ArrayAdapter<String> functionNumberAdapter, settingNumberAdapter, remoteControlAdapter;
    /**
     * Replaced by "0" to "15" in initializeViews when the remote spinner is shown; stays empty
     * otherwise.
     */
    ArrayList<String> remoteControlArray = new ArrayList<>(15);

    Button btnSubmit;
    String deviceKey;

    View remoteControlLayout;
    private FujitsuDevice fujitsuDevice;
    private FunctionSettingsUtils functionSettingsUtils;
    private InstallerUtils installerUtils;
    /**
     * Set when the device itself reports leaving service mode; onBackPressed then pops the screen
     * at once instead of asking the device to exit a mode it has already left.
     */
    boolean onServiceModeChangedOnCloud = false;

    private Boolean isZoneSettings = false;
    /**
     * True while the user has picked a setting number that differs from the device value and has
     * not sent it; it stops property updates from overwriting that pick on screen.
     */
    private Boolean disablePolling = false;
    /**
     * Armed by any touch on a spinner and cleared after one selection is handled, so selections
     * made in code are ignored by onItemSelected.
     */
    private Boolean isSpinnerClicked = false;

    private ZoneSettingsUtils zoneSettingsUtils;

    /**
     * Puts the zone flag in the fragment arguments, so a fragment the framework rebuilds keeps the
     * same mode.
     */
    public static FunctionSettingsFragment getInstance(Boolean isZoneSettings) {
        FunctionSettingsFragment functionSettingsFragment = new FunctionSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_ZONE_SETTINGS, isZoneSettings);
        functionSettingsFragment.setArguments(args);
        return functionSettingsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isZoneSettings = getArguments().getBoolean(IS_ZONE_SETTINGS);
        }
        // The device is taken once from the shared data model, and every later read and write in
        // this class uses this instance.
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        deviceKey = fujitsuDevice.getDeviceKey();
        functionSettingsUtils = new FunctionSettingsUtils(fujitsuDevice, isZoneSettings);
        // Only the helper for the chosen mode is created; turnOffServiceMode relies on the
        // matching one being set.
        if (isZoneSettings) {
            zoneSettingsUtils = new ZoneSettingsUtils(fujitsuDevice, this);
        } else {
            installerUtils = new InstallerUtils(fujitsuDevice, this);
        }
        Log.e(LOG_TAG, "Back stack entry count " + MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView has built the adapters, and moves each spinner to the value the
        // device holds now.
        buildLayout();
        functionSettingsUtils.startListening(this);
        fujitsuDevice.getDevice().addListener(this);
        // The home button is rerouted to exit service mode, so leaving by it goes through the same
        // path as back.
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnOffServiceMode();
            }
        });
    }

    /**
     * Shows a wait dialog, then asks the helper for this mode to switch the mode off;
     * onServiceModeUpdated and onZoneServiceModeUpdated dismiss the dialog and pop the screen.
     */
    private void turnOffServiceMode() {
        if (isZoneSettings) {
            MainActivity.getInstance().showWaitDialog(R.string.exiting_zone_service_mode, R.string.please_wait);
            zoneSettingsUtils.setZoneServiceMode(false);
        } else {
            MainActivity.getInstance().showWaitDialog(R.string.exiting_service_mode, R.string.please_wait);
            installerUtils.setServiceMode(false);
        }
    }

    @Override
    public void onPause() {
        // Undoes what onResume registered, so the helper and the device stop calling back into a
        // paused fragment.
        super.onPause();
        MainActivity.getInstance().enableDrawer();
        functionSettingsUtils.stopListening();
        fujitsuDevice.getDevice().removeListener(this);
    }

    private void buildLayout() {
        updateSpinners();
    }

    private void updateRemoteSpinner() {
        // The remote spinner is built only outside zone mode and for devices where isDeviceTypeA()
        // is false; the null adapter check covers the case where it was not built.
        if (!isZoneSettings) {
            if (remoteControlAdapter != null) {
                // Cleared so that a touch flag left armed cannot turn this coded selection into a
                // write.
                isSpinnerClicked = false;
                // Item text equals its index, so a remote address of 5 finds "5" at position 5;
                // false turns off the selection animation.
                remoteControlSpinner.setSelection(remoteControlAdapter.getPosition(String.valueOf(fujitsuDevice.getRemoteControl())), false);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_function_settings, container, false);
        // The action bar title is chosen by mode.
        if (isZoneSettings) {
            MainActivity.getInstance().updateActionBar(getString(R.string.zone_functions_title));
        } else {
            MainActivity.getInstance().updateActionBar(getString(R.string.function_setting));
        }
        initializeViews(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    private void initializeViews(View rootView) {
        // Position equals value: index 0 holds "0" and index 99 holds "99", which lets getPosition
        // map a device number straight to a spinner row.
        array99 = createArray(100);
        functionNumberSpinner = (Spinner) rootView.findViewById(R.id.functionnumber_spinner);
        settingNumberSpinner = (Spinner) rootView.findViewById(R.id.settingnumber_spinner);
        // Both adapters are backed by the same list object.
        functionNumberAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_installer, array99);
        settingNumberAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_installer, array99);
        functionNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        settingNumberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        functionNumberSpinner.setAdapter(functionNumberAdapter);
        settingNumberSpinner.setAdapter(settingNumberAdapter);
        functionNumberSpinner.setOnItemSelectedListener(this);
        settingNumberSpinner.setOnItemSelectedListener(this);
        // Returning false lets the spinner still handle the touch and open its drop-down; the
        // listener only marks the next selection as made by the user.
        functionNumberSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isSpinnerClicked = true;
                return false;
            }
        });
        settingNumberSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isSpinnerClicked = true;
                return false;
            }
        });
        remoteControlLayout = rootView.findViewById(R.id.remote_control_layout);
        // The remote row is hidden for zone settings and for devices where isDeviceTypeA() is
        // true.
        if (!isZoneSettings && !fujitsuDevice.isDeviceTypeA()) {
            remoteControlLayout.setVisibility(View.VISIBLE);
            remoteControlSpinner = (Spinner) rootView.findViewById(R.id.remotecontrol_Spinner);
            remoteControlArray = createArray(16);
            remoteControlAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_installer, remoteControlArray);
            remoteControlAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            remoteControlSpinner.setAdapter(remoteControlAdapter);
            remoteControlSpinner.setOnItemSelectedListener(this);
            remoteControlSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    isSpinnerClicked = true;
                    return false;
                }
            });
        } else {
            remoteControlLayout.setVisibility(View.GONE);
        }
        btnSubmit = (Button) rootView.findViewById(R.id.submit_button);
        btnSubmit.setOnClickListener(this);
        // Submit starts disabled; it is enabled after a new setting number is picked or a function
        // number write succeeds.
        disableSubmit();
    }

    private void disableSubmit() {
        // Greys the text and removes the click listener as well as disabling the button.
        btnSubmit.setTextColor(getResources().getColor(R.color.grey_white_1000));
        btnSubmit.setOnClickListener(null);
        btnSubmit.setEnabled(false);
    }

    private void enableSubmit() {
        // Restores the click listener that disableSubmit removed before enabling.
        btnSubmit.setOnClickListener(this);
        btnSubmit.setEnabled(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the strings "0" up to number minus one; createArray(16) gives "0" to "15".
     */
    private ArrayList createArray(int number) {
        ArrayList<String> numArray = new ArrayList<>();
        for (int i = 0; i < number; i++) {
            numArray.add(String.valueOf(i));
        }
        return numArray;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        int settingSelected;
        // Only react to selections the user made by touching a spinner
        if (isSpinnerClicked) {
            switch (adapterView.getId()) {
                case R.id.functionnumber_spinner:
                    // A function number equal to the device value is not resent; otherwise the
                    // wait dialog stays up until onFunctionSettingUpdated.
                    if (!checkFunctionSettingAgainstCloud(Integer.parseInt(adapterView.getSelectedItem().toString()))) {
                        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                        functionSettingsUtils.setFunctionNumber(Integer.parseInt(adapterView.getSelectedItem().toString()), this);
                    }
                    break;
                case R.id.remotecontrol_Spinner:
                    MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                    // The remote address is sent on every user pick, with no comparison against
                    // the device value.
                    functionSettingsUtils.setRemoteNumber(Integer.parseInt(adapterView.getSelectedItem().toString()), this);
                    break;
                case R.id.settingnumber_spinner:
                    // A setting number is only staged here: pausing updates keeps the pick on
                    // screen until Submit sends it, and picking the device's current value leaves
                    // Submit as it was.
                    settingSelected = Integer.parseInt(adapterView.getSelectedItem().toString());
                    if (!checkSettingNumberAgainstCloud(settingSelected)) {
                        disablePolling = true;
                        enableSubmit();
                    }
                    break;
            }
            // Cleared after one handled selection, so the next coded update is not taken as a user
            // pick.
            isSpinnerClicked = false;
        }
    }

    /**
     * Returns true when the pick matches the device value, meaning nothing needs sending; with the
     * device at 12, a pick of 12 gives true.
     */
    private boolean checkFunctionSettingAgainstCloud(int functionSelected) {
        return getFunctionSettings() == functionSelected;
    }

    /**
     * Same test for the setting number, used to decide whether Submit should be enabled.
     */
    private boolean checkSettingNumberAgainstCloud(int settingSelected) {
         return getSettingNumber() == settingSelected;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_button:
                MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                // Disabled before sending, so the setting cannot be submitted again while the wait
                // dialog is up.
                disableSubmit();
                sendDataToDevice();
                break;
        }
    }

    private void sendDataToDevice() {
        // A write needs the device online through the cloud or reachable in LAN mode.
        if (fujitsuDevice.isOnline() || (fujitsuDevice.getDevice().isLanModeActive())) {

            int settingSelected = Integer.parseInt(settingNumberSpinner.getSelectedItem().toString());
            // If the spinner still shows the device value there is nothing to send, so polling
            // resumes and the dialog closes with no write.
            if (settingSelected == getSettingNumber()) {
                Log.e(LOG_TAG, "Setting spinner not selected");
                disablePolling = false;
                MainActivity.getInstance().dismissWaitDialog();
            } else {
                // The helper gets this fragment as its listener; onSettingNumberUpdated clears
                // disablePolling and the dialog.
                functionSettingsUtils.setSettingNumber(Integer.parseInt(settingNumberSpinner.getSelectedItem().toString()), this);
            }
        } else {
            // Offline: the dialog is closed and Submit re-enabled so the user can retry, and the
            // alert names the device key.
            MainActivity.getInstance().dismissWaitDialog();
            enableSubmit();
            MainActivity.getInstance().showAlertDialog(MainActivity.getInstance().getString(R.string.generic_alert),
                    deviceKey + " " + MainActivity.getInstance().getString(R.string.offline), true);
        }
    }

    private void updateFunctionSpinner() {
        // Moves the spinner to the device value; onItemSelected acts on this only if a touch has
        // armed isSpinnerClicked.
        functionNumberSpinner.setSelection(functionNumberAdapter.getPosition(String.valueOf(getFunctionSettings())), false);
    }

    private void updateSettingSpinner() {
        settingNumberSpinner.setSelection(settingNumberAdapter.getPosition(String.valueOf(getSettingNumber())), false);
    }

    private int getSettingNumber() {
        // Both getters pick the zone or the normal device property by mode, so callers need not
        // check isZoneSettings.
        return isZoneSettings ? fujitsuDevice.getZoneSettingNumber() : fujitsuDevice.getSettingNumber();
    }

    private int getFunctionSettings() {
        return isZoneSettings ? fujitsuDevice.getZoneFunctionSetting() : fujitsuDevice.getFunctionSetting();
    }

    private void updateSpinners() {
        populateCommon();
        // The remote spinner goes last and is skipped inside updateRemoteSpinner when it was never
        // built.
        updateRemoteSpinner();
    }

    void populateCommon() {
        updateFunctionSpinner();
        updateSettingSpinner();
    }

    public void onFunctionSettingUpdated(boolean isUpdated) {
        Log.e(LOG_TAG, "function number updated with " + isUpdated);
        if (isUpdated) {
            // On success the wait dialog stays for 5000 ms, and the setting spinner is read back
            // from the device only after that delay; new Handler() posts to the looper of the
            // calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().dismissWaitDialog();
                    // The fragment may have been removed during the delay, so the spinner is
                    // touched only if it is still added.
                    if (isAdded()) {
                        updateSettingSpinner();
                    }
                }
            }, 5000);
            // Submit is enabled at once, before the delayed refresh runs.
            enableSubmit();
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            if (isAdded()) {
                MainActivity.getInstance().showAlertDialog(
                        getString(R.string.error),
                        String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.placeHolder1_failed_to_set_Function_Number, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again)), true);
                // On failure both spinners go back to the device values, undoing the user's pick.
                updateFunctionSpinner();
                updateSettingSpinner();
            }
        }
    }

    /**
     * Property names map to the spinner they drive. Nothing is updated while the fragment is
     * detached. After the user has picked an unsent setting number, only service mode changes
     * are handled.
     */
    public void onFunctionValuesChanged(String propertyChanged) {
        Log.e(LOG_TAG, "Values updated on the device for property " + propertyChanged);
        if (isAdded() && (!disablePolling || propertyChanged.equals("service_mode") || propertyChanged.equals("service_zone_mode"))) {
            switch (propertyChanged) {
                case "service_function_number":
                    updateFunctionSpinner();
                    break;
                case "service_function_setting":
                    updateSettingSpinner();
                    break;
                case "service_function_address":
                    updateRemoteSpinner();
                    break;
                case "service_mode":
                    // A plain service mode change is ignored on the zone screen; only
                    // service_zone_mode closes it.
                    if (!isZoneSettings) {
                        // The flag makes the following onBackPressed pop without asking the device
                        // to exit a mode it has already left.
                        onServiceModeChangedOnCloud = true;
                        MainActivity.getInstance().showAlertDialog(getString(R.string.generic_alert), getString(R.string.service_mode_reset), true);
                        MainActivity.getInstance().onBackPressed();
                    }
                    break;
                case "service_zone_mode":
                    onServiceModeChangedOnCloud = true;
                    MainActivity.getInstance().showAlertDialog(getString(R.string.generic_alert), getString(R.string.service_mode_reset), true);
                    MainActivity.getInstance().onBackPressed();
                    break;
                case "service_zone_function_num":
                    updateFunctionSpinner();
                    break;
                case "service_zone_function_stg":
                    updateSettingSpinner();
                    break;
            }
        }
    }

    public void onSettingNumberUpdated(boolean isUpdated) {
        Log.e(LOG_TAG, "Setting number updated with " + isUpdated);
        // Cleared on success and failure alike, so property updates resume after any outcome.
        disablePolling = false;
        MainActivity.getInstance().dismissWaitDialog();
        if (isAdded()) {
            if (isUpdated) {
                updateSettingSpinner();
            } else {
                MainActivity.getInstance().showAlertDialog(getString(R.string.error), String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.placeHolder1_failed_to_set_Setting_Number, fujitsuDevice.getDeviceName()),
                        getString(R.string.please_try_again)), true);
                // After a failed write the spinner returns to the device value so the screen does
                // not show an unsent number.
                updateSettingSpinner();
            }
        }
    }

    @Override
    public void onRemoteSettingUpdated(boolean isUpdated) {
        Log.e(LOG_TAG, "Remote setting updated with " + isUpdated);
        // The dialog is closed before the added check, so it does not stay open when the fragment
        // is gone.
        MainActivity.getInstance().dismissWaitDialog();
        if (isAdded()) {
            if (isUpdated) {
                updateRemoteSpinner();
            } else {
                MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                        String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.placeHolder1_Failed_to_set_Remote_Address_Number, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again)), true);
                updateRemoteSpinner();
            }
        }
    }

    public void onServiceModeUpdated(boolean isUpdated, boolean success) {
        // When the fragment is no longer added the method returns before popping; otherwise the
        // screen is popped whatever the result, after an error or exit alert.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().dismissWaitDialog();
            if (!isAdded()) return;

            if (!isUpdated) {
                MainActivity.getInstance().
                        showAlertDialog(getString(R.string.error), String.format(Locale.getDefault(), "%s\n\n%s"
                                , getString(R.string.placeHolder1_failed_to_set_Service_Mode, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again)), true);
            } else {
                MainActivity.getInstance().
                        showAlertDialog(getString(R.string.exited_service_mode, fujitsuDevice.getDeviceName()), null, true);
            }
        }
        popBackStack();
    }

    @Override
    public void onServiceModeChanged(boolean success) {

    }

    @Override
    public void onTestRunUpdated(boolean isUpdated, boolean success) {

    }

    /**
     * Zone counterpart of onServiceModeUpdated, with the same return-before-pop rule when the
     * fragment is no longer added.
     */
    public void onZoneServiceModeUpdated(boolean isUpdated, boolean success) {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().dismissWaitDialog();
            if (!isAdded()) return;

            if (!isUpdated) {
                MainActivity.getInstance().
                        showAlertDialog(getString(R.string.error), String.format(Locale.getDefault(), "%s\n\n%s"
                                , getString(R.string.placeHolder1_failed_to_set_Zone_Service_Mode, fujitsuDevice.getDeviceName()),
                                getString(R.string.please_try_again)), true);
            } else {
                MainActivity.getInstance().
                        showAlertDialog(getString(R.string.exited_zone_service_mode, fujitsuDevice.getDeviceName()), null, true);
                MainActivity.getInstance().dismissWaitDialog();
            }
        }
        popBackStack();
    }

    private void popBackStack() {
        // Index of the top entry; with 3 entries it is 2, and popping that entry's id inclusively
        // removes just the top one.
        int backStackIndex = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryCount() - 1;
        FragmentManager.BackStackEntry backStackEntry = MainActivity.getInstance().getSupportFragmentManager().getBackStackEntryAt(backStackIndex);
        MainActivity.getInstance().getSupportFragmentManager().popBackStackImmediate(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Zone outlet, sensor, damper and open-close results are not used by this screen.
     */
    @Override
    public void onZoneOutletUpdated(boolean isUpdated) {

    }

    @Override
    public void onZoneSensorUpdated(boolean isUpdated) {

    }

    @Override
    public void onZoneDamperUpdated(boolean isUpdated) {

    }

    @Override
    public void onZoneOpenCloseSettingUpdated(boolean isUpdated) {

    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed; it either starts the exit request, which pops later on its
        // result, or pops at once when the device has already left the mode.
        if (!onServiceModeChangedOnCloud) {
            turnOffServiceMode();
        } else {
            popBackStack();
        }
        return true;
    }

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        // Changes from other devices are skipped by comparing device names without regard to case.
        if (!aylaDevice.getDeviceName().equalsIgnoreCase(fujitsuDevice.getDeviceName())) return;

        // Any property change re-checks the mode this screen is in, and alerts when it is off.
        if (change.getType().equals(Change.ChangeType.Property)) {
            if (isZoneSettings && !fujitsuDevice.getZoneServiceMode()) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.Your_AC_unit_has_left_zone_service_mode)
                        , getString(R.string.please_try_again), true);
            }
            if (!isZoneSettings && !fujitsuDevice.getServiceMode()) {
                MainActivity.getInstance().showAlertDialog(getString(R.string.ac_unit_has_left_service_mode)
                        , getString(R.string.please_try_again), true);
            }
        }
    }

    /**
     * Device errors and LAN state changes are not acted on; sendDataToDevice checks LAN mode
     * itself when Submit is pressed.
     */
    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean lanModeEnabled, AylaError aylaError) {

    }
}
