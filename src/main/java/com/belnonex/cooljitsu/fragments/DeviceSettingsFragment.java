/*
 * Shows and edits the settings of the data model's current air-conditioner device: Wi-Fi LED, room
 * name, time zone, service contact details, building name and room count, zone and sensor entries,
 * and unregistration. onCreate takes the device from the FujitsuDataModel singleton. onCreateView
 * wires the views through initControls, and each onResume fills them from the device and registers
 * for SDK callbacks, which onPause removes. Taps pass through a 250 ms debounce into
 * handleItemClick, and edit dialogs report back through textChanged, which writes device
 * properties behind a wait dialog.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.PreUnregisterUtil;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The fragment is its own listener for the switch, view clicks, the SDK device manager, the
 * current device and the text edit dialogs, so one instance both registers for and receives every
 * callback it handles.
 */
public class DeviceSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        AylaDeviceManager.DeviceManagerListener, AylaDevice.DeviceChangeListener, TextEditDialogFragment.TextChangeListener {
    private static final String TAG = "DevSettingsFrag";
    /**
     * The device being edited. It is captured in onCreate and dereferenced without checks by the
     * build, click and dialog methods, so those assume it is non-null.
     */
    private FujitsuDevice fujitsuDevice;
    private FujitsuDataModel dataModel;
    /**
     * Count of failed cloud unregister attempts in the current run. It is reset to zero when the
     * pre-unregister step completes, and compared against a limit of three in the unregister error
     * handler.
     */
    private int mUnregisterAttempts = 0;
    /**
     * Set when any attempt in the current run fails with a message containing "Request timed out".
     * It stays set across retries, and after the last attempt it turns the final failure into a
     * reported success.
     */
    private boolean mUnregisterTimedOut = false;
    /**
     * Snapshot taken in onResume; the unregister paths query NetworkConnectivity afresh instead of
     * reading this field.
     */
    NetworkConnectivity.ConnectivityState connectivityState;
    /**
     * Last known device name, either read from the device or just entered. deviceChanged compares
     * it with the device's name to decide whether the name text must be rebuilt.
     */
    private String deviceName;
    /**
     * Handler bound to the looper of the thread that creates the fragment. onClick uses it to
     * delay click handling by 250 ms.
     */
    private Handler _debounceHandler = new Handler();
    /**
     * Static, so every instance of this fragment shares it. It holds the view id of the most
     * recent click until the debounce runnable reads it in handleItemClick.
     */
    private static int tagIdOfClickedItem = -99;
    /**
     * Static guard. It is set when the debounce runnable starts handling a click and cleared at
     * the end of handleItemClick, so a run that starts while another is still inside
     * handleItemClick is only logged.
     */
    private static boolean runnableAlreadyRan = false;

    /**
     * View references looked up once in initControls. The build methods write into them, so
     * initControls must run before buildLayout.
     */
    protected Switch wifiLedSwitch;
    protected TextView deviceNameText;
    protected TextView deviceTimezoneValue;
    protected TextView unregisterLink;
    protected View rootView;
    protected View deviceNameLayout;
    protected View editBuildingSettings;
    protected TextView numberOfRoomsTv;
    protected TextView buildingNameTv;
    protected TextView serviceNameText;
    protected TextView serviceNumberText;
    protected TextView serviceEmailText;
    protected View serviceNameLayout;
    protected View serviceNumberLayout;
    protected View serviceEmailLayout;
    protected View zonesLayout;
    protected View sensorsLayout;
    protected TextView zoneControlTitle;

    /**
     * Takes no arguments: the device comes from the data model's current device in onCreate rather
     * than from a bundle.
     */
    public static DeviceSettingsFragment newInstance() {
        return new DeviceSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:");
        super.onCreate(savedInstanceState);
        // The device is captured only once, at creation, so a later change of the data model's
        // current device is not seen by this instance.
        dataModel = FujitsuDataModel.getInstance();
        if (dataModel.getCurrentDevice() != null) {
            fujitsuDevice = dataModel.getCurrentDevice();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView:");
        rootView = inflater.inflate(R.layout.fragment_device_settings, container, false);
        // The action bar title is set through the activity singleton each time the view is
        // created.
        MainActivity.getInstance().updateActionBar(getString(R.string.menu_device_settings));
        // initControls enables or greys controls according to Ayla availability and the device's
        // online state at this moment. Only onCreateView calls it, so a change in availability is
        // not reflected in those controls on a later resume.
        initControls(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume:");
        super.onResume();
        connectivityState = NetworkConnectivity.get_connectivityState();
        if (fujitsuDevice != null) {
            // The activity is told which device is shown before the fields are filled from it.
            MainActivity.getInstance().onCurrentDeviceUpdated(fujitsuDevice);
        }
        // The layout is filled before the listeners are added, so callbacks that rebuild single
        // sections only arrive once the views already hold data.
        buildLayout();
        startListening();
    }


    /***************************/
    /***   PRIVATE METHODS   ***/
    /***************************/

    private void buildLayout() {
        // Fills every section from the device. buildBuildingSettings gets null so that it shows
        // the stored building name. Only buildDeviceTimezone is asynchronous; the other sections
        // set their text synchronously.
        Log.i(TAG, "buildLayout:");
        buildWifiLed();
        buildDeviceName();
        buildDeviceTimezone();
        buildServiceInfo();
        buildBuildingSettings(null);
        buildZoneControl();
    }

    /**
     * Hides the zone title, zone row and sensor row when zone control is unsupported. When zone
     * control is supported but optional sensors are absent, only the sensor row is hidden. Nothing
     * here makes a row visible again, so a hidden row stays hidden for the life of the view.
     */
    private void buildZoneControl() {
        Log.i(TAG, "buildZoneControl:");
        if (!DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
            zoneControlTitle.setVisibility(View.GONE);
            zonesLayout.setVisibility(View.GONE);
            sensorsLayout.setVisibility(View.GONE);
        } else if(!DeviceCapabilitiesUtils.areOptionalSensorsAvailable(fujitsuDevice.getDeviceCapabilities())) {
            sensorsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the building name and its room count. A non-empty newName overrides the stored name
     * for display only. An empty result, or the stored sentinel "Home Group", is shown as the
     * localized home string. Example: with newName null and stored name "Home Group", the home
     * string is shown.
     */
    private void buildBuildingSettings(String newName) {
        Log.i(TAG, "buildBuildingSettings:");
        String buildingName;
        if (TextUtils.isEmpty(newName)) {
            buildingName = fujitsuDevice.getFujitsuBuildingName();
        } else {
            buildingName = newName;
        }
        if (TextUtils.isEmpty(buildingName)) {
            buildingName = FujitsuUtils.getHomeString();
        }
        if (buildingName.equals("Home Group")) {
            buildingName = FujitsuUtils.getHomeString();
        }
        // The room count always uses the device's stored building name, even when newName was
        // passed for display.
        numberOfRoomsTv.setText(getNumberOfRooms(fujitsuDevice.getFujitsuBuildingName()));
        buildingNameTv.setText(buildingName);
    }

    /**
     * Counts the data model's devices whose building name exactly equals buildingName and returns
     * the count as text. Devices with no building name are skipped, and a null buildingName
     * matches nothing, giving "0". Example: devices in Office, Office and Lab give "2" for Office.
     */
    private String getNumberOfRooms(String buildingName) {
        int numberOfRooms = 0;
        dataModel.getFujitsuDevices();
        Set<String> deviceKeys = dataModel.getDeviceKeys();
        if (deviceKeys != null) {
            for (String deviceKey : deviceKeys) {
                FujitsuDevice device = dataModel.getDevice(deviceKey);
                String deviceBuildingName = device != null ? device.getFujitsuBuildingName() : null;
                if (deviceBuildingName != null && deviceBuildingName.equals(buildingName)) {
                    numberOfRooms += 1;
                }
            }
        }

        return String.valueOf(numberOfRooms);
    }

    /**
     * Shows each service contact field from the device. When a value is null or empty, the field
     * falls back to its placeholder label.
     */
    private void buildServiceInfo() {
        Log.i(TAG, "buildServiceInfo:");
        String name = fujitsuDevice.getServiceContactName();
        String number = fujitsuDevice.getServiceContactNumber();
        String email = fujitsuDevice.getServiceContactEmail();
        if (!TextUtils.isEmpty(name)) {
            serviceNameText.setText(name);
        } else {
            serviceNameText.setText(R.string.name_building_settings);
        }
        if (!TextUtils.isEmpty(number)) {
            serviceNumberText.setText(number);
        } else {
            serviceNumberText.setText(R.string.servicetech_number);
        }
        if (!TextUtils.isEmpty(email)) {
            serviceEmailText.setText(email);
        } else {
            serviceEmailText.setText(R.string.service_tech_email);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Listeners are removed here to pair with startListening in onResume, so no device callbacks
     * reach the fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    /**
     * Registers with the SDK device manager, for list removals, and with the current SDK device,
     * for property and field changes. onResume adds these and onPause removes them, so each resume
     * adds one registration that the matching pause removes.
     */
    protected void startListening() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        // Listen for device changes so we can update - at least name
        if (deviceManager != null) {
            Log.i(TAG, "startListening: add device manager listener");
            deviceManager.addListener(this);
        }
        if (fujitsuDevice != null) {
            Log.d(TAG, "start listening: add device listener");
            fujitsuDevice.getDevice().addListener(this);
        }
    }

    /**
     * Undoes startListening. The same null checks apply, so a missing manager or device is skipped
     * on both sides.
     */
    protected void stopListening() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(TAG, "stopListening: remove device manager listener");
            deviceManager.removeListener(this);
        }
        if (fujitsuDevice != null) {
            Log.d(TAG, "stop listening: remove device listener");
            fujitsuDevice.getDevice().removeListener(this);
        }
    }


    /**
     * Sets the switch from the device's stored LED value through updateWifiLed, so the value is
     * not sent back to the device.
     */
    private void buildWifiLed() {
        Log.i(TAG, "buildWifiLed:");
        updateWifiLed(fujitsuDevice.getWifiLed());
    }

    /**
     * Shows the device name, leaving the previous text when the name is null or empty. The name
     * text becomes clickable only while the Ayla service is available and the device is online.
     * The name layout's own click listener is set separately, in initControls.
     */
    private void buildDeviceName() {
        // set to the device name
        deviceName = fujitsuDevice.getDeviceName();

        Log.d(TAG, "buildDeviceName: newName: " + deviceName);
        // Check the name and then set text
        if (!TextUtils.isEmpty(deviceName)) {
            deviceNameText.setText(deviceName);
        }

        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline())
            deviceNameText.setOnClickListener(this);
        else
            deviceNameText.setOnClickListener(null);
    }

    /**
     * Asks the cloud for the device time zone, but only when the Ayla service is reachable;
     * otherwise the value text keeps its layout default. On success, the zone id is stored on the
     * device and shown, and a response without an id is ignored. A null response or an error shows
     * a retry alert only while the fragment is attached, since getString needs an attached
     * fragment.
     */
    private void buildDeviceTimezone() {
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            Log.i(TAG, "buildDeviceTimezone:");
            if (fujitsuDevice != null) {
                fujitsuDevice.getDevice().fetchTimeZone(new Response.Listener<AylaTimeZone>() {
                    @Override
                    public void onResponse(AylaTimeZone response) {
                        if (response != null) {
                            if (response.tzId != null) {
                                // TimeZone.getTimeZone returns GMT for an id it does not
                                // recognise, so the stored zone can be GMT while the text shows
                                // the raw id.
                                fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone(response.tzId));
                                Log.d(TAG, "buildDeviceTimezone: " + response.tzId);
                                deviceTimezoneValue.setText(response.tzId);
                            } // else no error, but can't figure out the timezone
                        } else if (isAdded()) {
                            MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                                    String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.get_time_zone_failed),
                                    getString(R.string.please_try_again_later)), true);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        if (!isAdded()) return;
                        MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                                String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.get_time_zone_failed),
                                getString(R.string.please_try_again_later)), true);
                    }
                });
            }
        } else {
            Log.w(TAG, "buildDeviceTimezone: can not retrieve timezone of device, Ayla is not reachable ");
        }
    }


    private void enableCheckChangedListeners() {
        wifiLedSwitch.setFocusable(true);
        wifiLedSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Detaching the listener and making the switch unfocusable lasts until
     * enableCheckChangedListeners runs.
     */
    private void disableCheckChangedListeners() {
        wifiLedSwitch.setFocusable(false);
        wifiLedSwitch.setOnCheckedChangeListener(null);
    }

    private void dismissKeyboard(EditText whichEditText) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(whichEditText.getWindowToken(), 0);
            }
        }
    }


    /**
     * Changes the switch without triggering onCheckedChanged. The listener is detached first, so a
     * value coming from the device is not written back as if the user had changed it.
     */
    private void updateWifiLed(boolean isOn) {
        disableCheckChangedListeners();
        Log.i(TAG, "updateWifiLed: to " + isOn);
        wifiLedSwitch.setChecked(isOn);
        enableCheckChangedListeners();
    }

    /**
     * Reverts the toggle the user just made by flipping the checked state back with the listener
     * detached, so the revert does not start another property write.
     */
    public void resetChecked(CompoundButton buttonView) {
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(!buttonView.isChecked());
        buttonView.setOnCheckedChangeListener(this);
    }

    /**
     * Looks up every view and decides which controls are live. Unregister and time zone depend
     * only on Ayla availability. Wi-Fi LED, device name and building controls also need the device
     * to be online. Service contact, zone and sensor rows are always clickable. A disabled control
     * loses its listener and is drawn in dark grey, so taps on it do not reach onClick or
     * onCheckedChanged.
     */
    private void initControls(final View rootView) {
        unregisterLink = (TextView) rootView.findViewById(R.id.unregister_remove_edit_button);
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            unregisterLink.setOnClickListener(this);
            unregisterLink.setTextColor(getResources().getColor(R.color.system_blue));
            ((TextView) rootView.findViewById(R.id.unregister_name_label)).setTextColor(getResources().getColor(R.color.secondary_text));
        } else {
            unregisterLink.setOnClickListener(null);
            unregisterLink.setTextColor(getResources().getColor(android.R.color.darker_gray));
            ((TextView) rootView.findViewById(R.id.unregister_name_label)).setTextColor(getResources().getColor(android.R.color.darker_gray));
        }


        wifiLedSwitch = (Switch) rootView.findViewById(R.id.wifi_led_switch);
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline()) {
            wifiLedSwitch.setOnCheckedChangeListener(this);
            wifiLedSwitch.setEnabled(true);
            ((TextView) rootView.findViewById(R.id.wifi_label)).setTextColor(getResources().getColor(R.color.secondary_text));
        } else {
            wifiLedSwitch.setOnCheckedChangeListener(null);
            wifiLedSwitch.setEnabled(false);
            ((TextView) rootView.findViewById(R.id.wifi_label)).setTextColor(getResources().getColor(android.R.color.darker_gray));
        }

        deviceNameText = (TextView) rootView.findViewById(R.id.device_name_label);
        deviceNameLayout = rootView.findViewById(R.id.device_name_layout);
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline()) {
            deviceNameLayout.setOnClickListener(this);
            deviceNameText.setTextColor(getResources().getColor(R.color.system_blue));
        } else {
            deviceNameLayout.setOnClickListener(null);
            deviceNameText.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }

        // When time zone is unavailable, the arrow icon is tinted grey with SRC_IN, which keeps
        // its shape but replaces its colours; clearColorFilter restores the original drawing.
        deviceTimezoneValue = (TextView) rootView.findViewById(R.id.device_timezone_value);
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            deviceTimezoneValue.setOnClickListener(this);
            rootView.findViewById(R.id.device_timezone_layout).setOnClickListener(this);
            ((ImageView) rootView.findViewById(R.id.time_zone_arrow)).clearColorFilter();
        } else {
            deviceTimezoneValue.setOnClickListener(null);
            rootView.findViewById(R.id.device_timezone_layout).setOnClickListener(null);
            ((ImageView) rootView.findViewById(R.id.time_zone_arrow)).setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
        }

        serviceNameText = (TextView) rootView.findViewById(R.id.servicetech_name);
        serviceNumberText = (TextView) rootView.findViewById(R.id.servicetech_number);
        serviceEmailText = (TextView) rootView.findViewById(R.id.servicetech_Email);
        serviceNameLayout = rootView.findViewById(R.id.servicetech_name_layout);
        serviceNumberLayout = rootView.findViewById(R.id.servicetech_number_layout);
        serviceEmailLayout = rootView.findViewById(R.id.servicetech_email_layout);
        serviceNameLayout.setOnClickListener(this);
        serviceNumberLayout.setOnClickListener(this);
        serviceEmailLayout.setOnClickListener(this);

        // Building settings
        editBuildingSettings = rootView.findViewById(R.id.edit_buildings_layout);
        numberOfRoomsTv = (TextView) rootView.findViewById(R.id.num_buildings);
        buildingNameTv = (TextView) rootView.findViewById(R.id.building_name_tv);
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline()) {
            editBuildingSettings.setOnClickListener(this);
            rootView.findViewById(R.id.building_name_layout).setOnClickListener(this);
            buildingNameTv.setOnClickListener(this);
            buildingNameTv.setTextColor(getResources().getColor(R.color.system_blue));
            ((ImageView) rootView.findViewById(R.id.edit_buildings_arrow)).clearColorFilter();
            ((TextView) rootView.findViewById(R.id.edit_buildings_label)).setTextColor(getResources().getColor(R.color.secondary_text));
        } else {
            editBuildingSettings.setOnClickListener(null);
            rootView.findViewById(R.id.building_name_layout).setOnClickListener(null);
            buildingNameTv.setOnClickListener(null);
            buildingNameTv.setTextColor(getResources().getColor(android.R.color.darker_gray));
            ((ImageView) rootView.findViewById(R.id.edit_buildings_arrow)).setColorFilter(ContextCompat.getColor(getContext(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            ((TextView) rootView.findViewById(R.id.edit_buildings_label)).setTextColor(getResources().getColor(android.R.color.darker_gray));
        }

        zoneControlTitle = (TextView) rootView.findViewById(R.id.zone_control_label);
        zonesLayout = rootView.findViewById(R.id.zones_title_layout);
        // The zone and sensor rows get listeners even when buildZoneControl later hides them;
        // hidden views receive no taps.
        zonesLayout.setOnClickListener(this);

        sensorsLayout = rootView.findViewById(R.id.sensor_title_layout);
        sensorsLayout.setOnClickListener(this);
    }

    /**
     * Starts unregistration only when both the device and its SDK device exist; otherwise the tap
     * does nothing.
     */
    void unregisterTheDevice() {
        if (fujitsuDevice != null && fujitsuDevice.getDevice() != null) {
            unregisterDevice();
        }
    }

    /**
     * Pauses connection monitoring and marks the activity as unregistering, then asks for
     * confirmation. On yes, a wait dialog covers a PreUnregisterUtil step. When that step
     * completes, with or without errors, the cloud unregister starts with fresh attempt counters.
     * On no, monitoring restarts and the flag is cleared, undoing the first two steps.
     */
    private void unregisterDevice() {
        if (dataModel != null) {
            dataModel.stopDeviceConnectionMonitoring();
        }
        MainActivity.getInstance().setUnregisteringDevice(true);

        // The key is held in a final local so the dialog and completion callbacks still refer to
        // this device after the asynchronous steps.
        final String unregisterDeviceKey = fujitsuDevice.getDeviceKey();
        Log.d(TAG, "unregisterDevice: confirming unregistration of " + unregisterDeviceKey);
        String deviceName = fujitsuDevice.getDeviceName();

        Resources res = getActivity().getResources();
        MainActivity.getInstance().showAlertDialog(res.getString(R.string.unregister_confirm_title),
                res.getString(R.string.remove_device_confirm_body, deviceName),
                false, MainActivity.AlertDialogButtons.both, res.getString(android.R.string.yes), res.getString(android.R.string.no), new MainActivity.showAlertDialogListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        MainActivity.getInstance().showWaitDialog(getActivity().getString(R.string.waiting_unregister_title),
                                getActivity().getString(R.string.waiting_unregister_body));

                        PreUnregisterUtil preUnregisterUtil = new PreUnregisterUtil(unregisterDeviceKey,
                                new PreUnregisterUtil.PreUnregisterListener() {
                                    @Override
                                    public void onPreUnregisterComplete(boolean success) {
                                        Log.d(TAG, "onPreUnregisterComplete: " + (success ? "without errors" : "with errors"));
                                        // Finish up the health check and unregister actions
                                        mUnregisterAttempts = 0;
                                        mUnregisterTimedOut = false;
                                        // The pre-unregister result only changes the log line
                                        // above; the cloud unregister runs in both cases.
                                        unregisterDevice(unregisterDeviceKey);
                                    }
                                });
                        preUnregisterUtil.start();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        Log.d(TAG, "onNegativeButtonClicked: un-register " + unregisterDeviceKey + " canceled");
                        if (dataModel != null && fujitsuDevice != null) {
                            dataModel.startDeviceConnectionMonitoring(fujitsuDevice);
                        }
                        MainActivity.getInstance().setUnregisteringDevice(false);
                    }
                });
    }

    /**
     * Tries one cloud unregister for deviceKey and, on failure, schedules itself again after one
     * second. Example: failures on the first two attempts raise mUnregisterAttempts to 1 and then
     * 2, and each schedules a retry. The third failure raises it to 3, which is not below 3, so
     * the result is reported. When there is no connection, or the state is unknown, failure is
     * reported at once.
     */
    private void unregisterDevice(final String deviceKey) {
        NetworkConnectivity.ConnectivityState state = NetworkConnectivity.get_connectivityState();
        if(!state.equals(NetworkConnectivity.ConnectivityState.not_connected) && !state.equals(NetworkConnectivity.ConnectivityState.unknown)) {
            // The device is looked up afresh on each attempt rather than taken from the field, so
            // a device that an earlier attempt removed shows up as null here.
            FujitsuDataModel.getInstance().getFujitsuDevices();
            FujitsuDevice fujitsuDevice = FujitsuDataModel.getInstance().getDevice(deviceKey);
            if (fujitsuDevice != null && fujitsuDevice.getDevice() != null) {
                AylaDevice aylaDevice = fujitsuDevice.getDevice();
                AylaLog.w(TAG, "unregisterDevice: " + aylaDevice.getDsn());
                // Data-model listening stops for the duration of the unregister; onPostUnregister
                // starts it again on its attached path.
                FujitsuDataModel.getInstance().stopListening();
                aylaDevice.unregister(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                          @Override
                                          public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                              onPostUnregister(true, null);
                                          }
                                      }, new ErrorListener() {
                                          @Override
                                          public void onErrorResponse(com.aylanetworks.aylasdk.error.AylaError error) {
                                              try {
                                                  // Prefers the detail message and falls back to the
                                                  // localized message. If both are null, contains
                                                  // throws, and the catch logs an unknown error
                                                  // without touching the timeout flag; the attempt
                                                  // still counts.
                                                  String errMsg = error.getDetailMessage();
                                                  if (TextUtils.isEmpty(errMsg)) {
                                                      errMsg = error.getLocalizedMessage();
                                                  }
                                                  AylaLog.e(TAG, "onErrorResponse(unregister): failed, error " + errMsg);
                                                  // One timed-out attempt is enough: the flag is never
                                                  // cleared within a run, so it decides the outcome
                                                  // after the last attempt even if later attempts
                                                  // failed for other reasons.
                                                  if (errMsg.contains("Request timed out")) {
                                                      mUnregisterTimedOut = true;
                                                  }
                                              } catch (Exception e) {
                                                  AylaLog.e(TAG, "onErrorResponse(unregister): failed, unknown error");
                                              }
                                              mUnregisterAttempts++;
                                              final int MAX_DELETE_ATTEMPTS = 3;
                                              if (mUnregisterAttempts < MAX_DELETE_ATTEMPTS) {
                                                  // Not complete, try again 1 second later
                                                  new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          unregisterDevice(deviceKey);
                                                      }
                                                  }, 1000);
                                              } else {
                                                  if (!mUnregisterTimedOut) {
                                                      onPostUnregister(false, error);
                                                  } else {
                                                      // A request time out is treated as a successful unregister
                                                      AylaLog.w(TAG, "onErrorResponse(unregister): for fujitsu device " + deviceKey +
                                                              " a request time out occurred, lets pass it as success");
                                                      onPostUnregister(true, error);
                                                  }
                                              }
                                          }
                                      }

                );
            } else if (mUnregisterAttempts > 0) {
                // Reaching here means a previous attempt ran and the device is no longer in the
                // data model, so that attempt is taken to have removed it.
                AylaLog.w(TAG, "unregisterDevice: fujitsu device " + deviceKey + " not found after at least one attempt, it must have succeeded");
                onPostUnregister(true, null);
            } else {
                AylaLog.e(TAG, "unregisterDevice: can not unregister fujitsu device " + deviceKey + "if it is not there to begin with");
                onPostUnregister(false, null);
            }
        } else {
            onPostUnregister(false, null);
        }
    }

    /**
     * Ends the unregistration. The activity flag and wait dialog are always cleared first. A
     * result alert is shown only while the fragment is attached and its activity is not finishing.
     * On success the device's back stack is popped. On failure, the message is chosen in order: no
     * network, then the error's detail message, then a generic retry hint.
     */
    private void onPostUnregister(boolean success, AylaError error) {
        AylaLog.i(TAG, "onPostUnregister: unregister for " + fujitsuDevice.getDeviceKey() + (success ? " successful" : " failed"));
        MainActivity.getInstance().setUnregisteringDevice(false);
        MainActivity.getInstance().dismissWaitDialog();
        String postUnregisterMsg;
        // getContext() is cast to Activity to call isFinishing; a null context skips that check
        // and counts as usable.
        if(isAdded() && (getContext() == null || !((Activity) getContext()).isFinishing() )) {
            if (success) {
                postUnregisterMsg = String.format(Locale.getDefault(), "%s", (getString(R.string.unregister_success_for_device, fujitsuDevice.getDeviceName())));
                // only pop back if successfully removed
                fujitsuDevice.popBackStack();
            } else {
                NetworkConnectivity.ConnectivityState state = NetworkConnectivity.get_connectivityState();
                if(state.equals(NetworkConnectivity.ConnectivityState.not_connected) || state.equals(NetworkConnectivity.ConnectivityState.unknown)) {
                    postUnregisterMsg = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.unregister_failed_for_device, fujitsuDevice.getDeviceName()),
                            getString(R.string.unregister_needs_internet_connection));
                } else if (error != null && !TextUtils.isEmpty(error.getDetailMessage())) {
                    postUnregisterMsg = String.format(Locale.getDefault(), "%s\n%s", (getString(R.string.unregister_failed_for_device, fujitsuDevice.getDeviceName())), error.getDetailMessage());
                } else {
                    postUnregisterMsg = String.format(Locale.getDefault(), "%s\n%s", (getString(R.string.unregister_failed_for_device, fujitsuDevice.getDeviceName())), getString(R.string.please_try_again));
                }
            }
            MainActivity.getInstance().showAlertDialog(postUnregisterMsg, null, true);
            FujitsuDataModel.getInstance().startListening();
        } else {
            Log.e(TAG, "onPostUnregister: device settings fragment no longer attached, bailing out");
        }
    }


    /***************************/
    /***    EVENT HANDLING   ***/
    /***************************/

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Handle any check box turning to checked. Start by finding which box changed
        switch (buttonView.getId()) {
            // Only acts when the switch is pressed, so programmatic setChecked calls that reach
            // this listener are ignored. An offline device without an active LAN session gets a
            // toast, and the switch is flipped back. Otherwise the new state is written behind a
            // wait dialog that the update callback dismisses, with an error alert on failure.
            case R.id.wifi_led_switch:
                // Check state of wifi led
                if (!(!NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline())
                        && buttonView.isPressed()) {
                    if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
                        // disable toggle
                        MakeToast.makeToastString(fujitsuDevice.getDeviceName() + " " + MainActivity.getInstance().getString(R.string.is_offline));
                        resetChecked(buttonView);
                    } else {
                        Log.i(TAG, "onCheckedChanged: for WiFi led set to " + isChecked);
                        // Start the wait dialog and then make the call
                        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                        // buttonView.isChecked() already holds the new state here, the same value
                        // as isChecked.
                        fujitsuDevice.setWifiLedWithListener(buttonView.isChecked(), new PropertyUpdateUtils.PropertyUpdateListener() {
                            @Override
                            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                                MainActivity.getInstance().dismissWaitDialog();
                                if (success) {
                                    Log.i(TAG, "onPropertyUpdated: WiFi led set to " + isChecked);
                                } else {
                                    MainActivity.getInstance().showAlertDialog(getString(R.string.error), getString(R.string.cannot_update_wifi_led), true);
                                    Log.e(TAG, "onPropertyUpdated: failed to set WiFi led to " + isChecked);
                                }
                            }
                            @Override public void onPropertyChanged(String deviceKey) {
                                Log.w(TAG, "onPropertyChanged: for device " + deviceKey);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Debounces taps. Each click stores its view id and restarts a 250 ms timer, so only the last
     * of several taps within 250 ms is handled, and only once. Example: a tap on the name and then
     * on the time zone 100 ms later opens only the time zone screen.
     */
    @Override
    public void onClick(View v) {
        // Handle event clicks from all items we've set a click or change listener on
        // Save the tag id
        tagIdOfClickedItem = v.getId();
        // Stop the delay handler and remove the old runnable
        _debounceHandler.removeCallbacks(runnableCode);
        // Restart the runnable
        _debounceHandler.postDelayed(runnableCode, 250);
    }

    /**
     * Dispatches the debounced click by view id to an edit dialog, a pushed fragment or
     * unregistration. It then clears runnableAlreadyRan so the next debounced click is handled.
     * Ids without a case do nothing.
     */
    private void handleItemClick() {
        // Handle an item click.
        switch (tagIdOfClickedItem) {
            case R.id.device_name_label:
            case R.id.device_name_layout:
                // The last argument is the tag that textChanged matches to choose the property to
                // write. The dialog starts with whatever the view shows now, which may be a
                // placeholder label.
                showTextEditDialog(false, fujitsuDevice.getDeviceKey(), getString(R.string.change_ac_room_name), getString(R.string.change_ac_room_name_message), deviceNameText.getText().toString(), "device_Name");
                break;

            case R.id.device_timezone_layout:
            case R.id.device_timezone_value:
                // Availability is checked again at click time, since it can change after
                // initControls wired the listener.
                if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                    // launch the time zone selection fragment.
                    TimeZoneSelectionFragment frag = TimeZoneSelectionFragment.newInstance();
                    MainActivity.getInstance().pushFragment(frag);
                }
                break;

            case R.id.servicetech_name_layout:
                showTextEditDialog(false, fujitsuDevice.getDeviceKey(), getString(R.string.change_service_contact_name), getString(R.string.change_service_contact_name_message), serviceNameText.getText().toString(), "service_Name");
                break;
            case R.id.servicetech_number_layout:
                // The first argument is true only for the phone number dialog.
                showTextEditDialog(true, fujitsuDevice.getDeviceKey(), getString(R.string.change_service_contact_phone_number), getString(R.string.change_service_contact_phone_number_message), serviceNumberText.getText().toString(), "service_Number");
                break;
            case R.id.servicetech_email_layout:
                showTextEditDialog(false, fujitsuDevice.getDeviceKey(), getString(R.string.change_service_contact_email_address), getString(R.string.change_service_contact_email_address_message), serviceEmailText.getText().toString(), "service_Email");
                break;

            case R.id.edit_buildings_layout:
                launchBuildingSettings();
                break;
            case R.id.building_name_tv:
            case R.id.building_name_layout:
                showBuildingNameEditDialog();
                break;
            case R.id.unregister_remove_edit_button:
                // Rechecked at click time, as for the time zone entry.
                if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                    unregisterTheDevice();
                }
                break;

            case R.id.zones_title_layout:
                // The device key is passed to the pushed fragment; the false flag is passed
                // unchanged to its newInstance.
                ZoneOutletSettingsFragment fragment = ZoneOutletSettingsFragment.newInstance(fujitsuDevice.getDeviceKey(), false);
                MainActivity.getInstance().pushFragment(fragment);
                break;
            case R.id.sensor_title_layout:
                ZoneSettingsFragment zoneSettingsFragment = ZoneSettingsFragment.newInstance(fujitsuDevice.getDeviceKey(), false);
                MainActivity.getInstance().pushFragment(zoneSettingsFragment);
            default:
                break;
        }
        runnableAlreadyRan = false;
    }

    /**
     * Opens a dialog prefilled with the stored building name. A null name or the "Home Group"
     * sentinel is shown as the localized home name. Its tag "edit_building_name" is what
     * textChanged matches. Nothing is shown when the fragment has no fragment manager.
     */
    private void showBuildingNameEditDialog() {
        String buildingName = fujitsuDevice.getFujitsuBuildingName();
        if (buildingName == null || TextUtils.equals(buildingName, "Home Group")) {
            buildingName = MainActivity.getInstance().getResources().getString(R.string.home_name);
        }
        TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(fujitsuDevice.getDeviceKey(), buildingName, "edit_building_name");
        dialogFragment.setTextChangedListener(this);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), "edit_building_name");
        }
    }

    /**
     * Pushes the building info editor for the device; does nothing without a device.
     */
    private void launchBuildingSettings() {
        if (fujitsuDevice != null) {
            EditBuildingInfoFragment fragment = EditBuildingInfoFragment.newInstance(fujitsuDevice);
            MainActivity.getInstance().pushFragment(fragment);
        }
    }

    /**
     * Opens the edit dialog with only key, text and tag. The result comes back through
     * textChanged, which matches it by tag.
     */
    private void showTextEditDialog(String deviceKey, String text, String tag) {
        TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(deviceKey, text, tag);
        dialogFragment.setTextChangedListener(this);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), tag);
        }
    }

    /**
     * Opens the edit dialog with a title and message and registers this fragment for its result.
     * The tag serves both as the fragment manager tag and as the key textChanged matches.
     */
    private void showTextEditDialog(boolean digits, String deviceKey, String title, String message, String editText, String tag) {
        TextEditDialogFragment dialogFragment = TextEditDialogFragment.newInstance(digits, deviceKey, title, message, editText, tag);
        dialogFragment.setTextChangedListener(this);
        if (getFragmentManager() != null) {
            dialogFragment.show(getFragmentManager(), tag);
        }
    }

    /**
     * Asks for confirmation before renaming. The message names the existing building, showing the
     * "Home Group" sentinel as the localized home group string. Only OK calls renameBuildingName;
     * cancel and back only dismiss.
     */
    private void showAlertDialog(String existingBuildingName, final String newName, boolean isAddNewBuilding) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);

        String buildingName = existingBuildingName;
        if (existingBuildingName.equals("Home Group")) {
            buildingName = (MainActivity.getInstance().getString(R.string.home_group_local));
        }

        // The resource string is formatted with the building name as its argument.
        builder.setMessage(String.format(getString(R.string.building_rename_alert), buildingName));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                renameBuildingName(newName);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Writes newName as the device's building_name property and pauses data-model polling for the
     * duration. The device is looked up with its SDK DSN as the data model key. Every branch ends
     * by dismissing the wait dialog and restarting polling, so polling is not left stopped when
     * the device is offline or missing. After the write, with either outcome, the section is
     * redrawn with newName and the activity is told the device changed.
     */
    public void renameBuildingName(final String newName) {
        MainActivity.getInstance().showWaitDialog(R.string.renamingBuildings, R.string.please_wait);
        dataModel.getFujitsuDevices();
        dataModel.stopPolling();
        if (dataModel.isOnline(fujitsuDevice.getDevice().getDsn())) {
            FujitsuDevice device = dataModel.getDevice(fujitsuDevice.getDevice().getDsn());
            if (device != null) {
                device.setFujitsuProperty("building_name", newName, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                        MainActivity.getInstance().dismissWaitDialog();
                        if (success) {
                            Log.d(TAG, "Device building_name set to " + newName);
                        } else {
                            Log.e(TAG, "Failed to set building_name to " + newName);
                            String title = getString(R.string.error);
                            String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.cannot_update_building_name, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
                            MainActivity.getInstance().showAlertDialog(title, message, true);
                        }
                        buildBuildingSettings(newName);
                        dataModel.startPolling();
                        MainActivity.getInstance().onCurrentDeviceUpdated(fujitsuDevice);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {

                    }
                });
            } else {
                MainActivity.getInstance().dismissWaitDialog();
                dataModel.startPolling();
            }
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            dataModel.startPolling();
        }
    }

    /**
     * Receives edited text from the edit dialogs and ignores results for any other device key. The
     * tag, compared case-insensitively, selects the target: device name, a service contact field
     * or building name.
     */
    @Override
    public void textChanged(String tag, String newValue, String deviceKey) {
        if (deviceKey.equals(fujitsuDevice.getDeviceKey())) {
            if ("device_Name".equalsIgnoreCase(tag)) {
                // deviceName is updated before the write, so a later deviceChanged compares
                // against the name just entered.
                deviceName = newValue;
                Log.d(TAG, "textChanged: new device name: " + deviceName);
                if (!TextUtils.isEmpty(deviceName)) {
                    if ("Cooljitsu".equals("FGLairChina")) {
                        if (deviceName.length() > 0) {
                            deviceNameText.setText(deviceName);
                            setDeviceName(deviceName);
                        }
                    } else {
                        if (deviceName.length() >= 1) {
                            deviceNameText.setText(deviceName);
                            setDeviceName(deviceName);
                        }
                    }
                }
            } else if ("service_Name".equalsIgnoreCase(tag)) {
                // An empty value becomes one space before sending, so the property is not written
                // as empty here. trim then treats that space as blank, and the placeholder label
                // is shown.
                if (TextUtils.isEmpty(newValue)) {
                    newValue = " ";
                }
                setServiceContactName(newValue);
                if(newValue.trim().isEmpty()) {
                    serviceNameText.setText(R.string.name_building_settings);
                } else {
                    serviceNameText.setText(newValue);
                }
            } else if ("service_Number".equalsIgnoreCase(tag)) {
                if (TextUtils.isEmpty(newValue)) {
                    newValue = " ";
                }
                setServiceContactNumber(newValue);
                if(newValue.trim().isEmpty()) {
                    serviceNumberText.setText(R.string.servicetech_number);
                } else {
                    serviceNumberText.setText(newValue);
                }
            } else if ("service_Email".equalsIgnoreCase(tag)) {
                // Check for a valid email if value is not Empty, we can proceed only if it matches the email pattern.
                String emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";
                // matches needs the whole string to fit the pattern: allowed characters, an @, a
                // domain, a dot and 2 to 64 letters. A value with no dot after the @ part, such as
                // a bare host name, fails and only raises an alert. An empty value skips the check
                // and clears the field.
                if (!TextUtils.isEmpty(newValue) && !(newValue.matches(emailPattern))) {
                    MainActivity.getInstance().showAlertDialog(getString(R.string.Please_enter_a_valid_email_address), null, true);
                } else {
                    if (TextUtils.isEmpty(newValue)) {
                        newValue = " ";
                    }
                    setServiceContactEmail(newValue);
                    if(newValue.trim().isEmpty()) {
                        serviceEmailText.setText(R.string.service_tech_email);
                    } else {
                        serviceEmailText.setText(newValue);
                    }
                }
            } else if ("building_Name".equalsIgnoreCase(tag) || "edit_building_name".equalsIgnoreCase(tag)) {
                // Blank input, or "Home" in any letter case, becomes the sentinel "Home Group",
                // which the display code turns back into the localized home name.
                if (!newValue.trim().isEmpty() && !(newValue.equalsIgnoreCase("Home"))) {
                    editBuildingName(newValue);
                } else {
                    editBuildingName("Home Group");
                }
            }
        }
    }

    /**
     * Renames directly when the current building holds zero or several devices. When this device
     * is the building's only room, a confirmation naming the existing building is shown first.
     * Example: building Lab with one device gives "1" and the alert; with two devices the rename
     * runs at once.
     */
    private void editBuildingName(String newValue) {
        String existingBuildingName = fujitsuDevice.getFujitsuBuildingName();
        if (getNumberOfRooms(existingBuildingName).equals(String.valueOf(1))) {
            showAlertDialog(existingBuildingName, newValue, false);
        } else {
            renameBuildingName(newValue);
        }
    }

    /**
     * Reacts only to changes for this device, matching the SDK DSN against the device key.
     * Property changes refresh the LED, service info and building section, and the name only when
     * deviceName is set and differs from the device's name. Field or list changes that find the
     * device offline call handleDeviceOffline.
     */
    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        String deviceKey = device.getDsn();
        if (deviceKey.equals(fujitsuDevice.getDeviceKey()) && change != null) {
            if (change.getType().equals(Change.ChangeType.Property)) {
                // a property has changed on this device, rebuild
                Log.d(TAG, "deviceChanged: property change");
                buildWifiLed();
                // Only rebuild the name if it differs from the one we hold
                if (deviceName != null && !deviceName.equals(fujitsuDevice.getDeviceName())) {
                    buildDeviceName();
                }
                buildServiceInfo();
                buildBuildingSettings(null);
            }

            if (change.getType().equals(Change.ChangeType.Field) || change.getType().equals(Change.ChangeType.List)) {
                // A field or list has changed
                Log.d(TAG, "deviceChanged: field or list change");
                if (!fujitsuDevice.isOnline()) {
                    fujitsuDevice.handleDeviceOffline();
                }
            }
        }
    }

    /**
     * Device errors and LAN state changes are received but cause no action here.
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {
    }

    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanModeEnabled, AylaError error) {
    }

    /**
     * Of the device manager callbacks, only deviceListChanged does anything in this fragment.
     */
    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceFailures) {
    }

    @Override
    public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState failureState) {
    }

    /**
     * Leaves the screen when the device manager reports this device's key among the removed
     * identifiers of a list change.
     */
    @Override
    public void deviceListChanged(ListChange change) {
        // Check to see if the device we're looking at is no longer in the list
        if (change != null && change.getType().equals(Change.ChangeType.List)) {
            if (change.getRemovedIdentifiers().contains(fujitsuDevice.getDeviceKey())) {
                Log.w(TAG, "deviceListChanged: " + fujitsuDevice.getDeviceKey() + " is no longer in our list of A/C units");
                fujitsuDevice.popBackStack();
            }
        }
    }

    @Override
    public void deviceManagerError(AylaError error) {
    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {
    }

    /**
     * Writes the new name behind a wait dialog. On failure an alert is shown, and in both cases
     * the activity is told the device changed.
     */
    private void setDeviceName(String deviceName) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.setDeviceNameWithListener(deviceName, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if (!success) {
                    String title = getString(R.string.error);
                    String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.cannot_update_device_name, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
                    MainActivity.getInstance().showAlertDialog(title, message, true);
                }
                MainActivity.getInstance().onCurrentDeviceUpdated(fujitsuDevice);
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Writes service_contact_email behind a wait dialog; the callback dismisses it and shows an
     * alert on failure. The text set by textChanged is kept either way.
     */
    private void setServiceContactEmail(String email) {
        MainActivity.getInstance().showWaitDialog(com.belnonex.fglair.R.string.working_title, com.belnonex.fglair.R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_email", email, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if (!success) {
                    String title = getString(R.string.error);
                    String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.cannot_update_service_email, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
                    MainActivity.getInstance().showAlertDialog(title, message, true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Same flow as the email write, for service_contact_name.
     */
    private void setServiceContactName(String name) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_name", name, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if (!success) {
                    String title = getString(R.string.error);
                    String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.cannot_update_service_name, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
                    MainActivity.getInstance().showAlertDialog(title, message, true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Same flow as the email write, for service_contact_phone.
     */
    private void setServiceContactNumber(String number) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        fujitsuDevice.updateProperty("service_contact_phone", number, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                MainActivity.getInstance().dismissWaitDialog();
                if (!success) {
                    String title = getString(com.belnonex.fglair.R.string.error);
                    String message = String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.cannot_update_service_phone, fujitsuDevice.getDeviceName()), getString(R.string.please_try_again));
                    MainActivity.getInstance().showAlertDialog(title, message, true);
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Debounce body posted by onClick. It runs handleItemClick for the stored id unless the static
     * flag shows that an earlier run has not yet reached the end of handleItemClick.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // Check if we've already run this code. If we have, ignore it
            if (!runnableAlreadyRan) {
                // Set our flag
                runnableAlreadyRan = true;
                // Call the method to handle the item click
                Log.w(TAG, "debounceRunnable: calling handleItemClick() for tagId " + tagIdOfClickedItem);
                handleItemClick();
            } else {
                Log.e(TAG, "debounceRunnable: already ran");
            }
        }
    };
}
