/*
 * Drives a single air-conditioner dashboard screen. It reads the device's mode, setpoint,
 * capabilities and status bits, then rebuilds the views from them. The fragment is created with a
 * device key, looks the device up in onCreate, and gives that one instance to each helper. The
 * helpers post change callbacks while the fragment is resumed. User taps, drags and switch toggles
 * go out through those helpers or the property manager. Each result or cloud change comes back
 * through a callback that calls buildLayout, or one part of it, again. Two pieces of shared state,
 * temperatureSettingPending and seekProgress, keep a setpoint the user has chosen from being
 * overwritten before the cloud confirms it.
 */
package com.belnonex.cooljitsu.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.belnonex.cooljitsu.Utils.AdjustTemperatureUtils;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.DeviceStartUpUtils;
import com.belnonex.cooljitsu.Utils.ErrorCodeUtils;
import com.belnonex.cooljitsu.Utils.FeatureFunctionUtils;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.Utils.FujitsuUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.OpModeUtils;
import com.belnonex.cooljitsu.Utils.OpStatusContract;
import com.belnonex.cooljitsu.Utils.PropertyChangeContract;
import com.belnonex.cooljitsu.Utils.RoomTemperatureUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.OpStatus;
import com.belnonex.cooljitsu.model.TemperatureDatabaseAdapter;
import com.belnonex.cooljitsu.propertyutils.PropertyManager;
import com.belnonex.fglair.R;

import java.util.Locale;

import triggertrap.seekarc.SeekArc;

/**
 * Implements one listener interface per helper, so every helper can report back to this same
 * object. The callbacks near the end of the class are the only paths by which cloud-side changes
 * reach the views.
 */
public class DeviceDashboardFragment extends Fragment implements View.OnClickListener,
        DeviceStartUpUtils.DeviceStartUpListener,
        CompoundButton.OnCheckedChangeListener,
        SeekArc.OnSeekArcChangeListener,
        AdjustTemperatureUtils.TemperatureChangeListener,
        OpModeUtils.OpModeChangeListener,
        OpStatusContract.OpStatusChangeListener,
        RoomTemperatureUtils.RoomTemperatureInterface,
        FeatureFunctionUtils.FeatureFunctionsListener,
        ErrorCodeUtils.ErrorCodeListener,
        PropertyChangeContract.PropertyChangeListener
{

    private static final String LOG_TAG = "DeviceDashboardFragment";
    private static final String DEVICE_KEY_PARAM = "device_key";
    /**
     * Fan, op-mode and op-status tags are all searched by isDialogShowing, so any one of them
     * being present blocks opening another dialog.
     */
    private static final String FAN_DIALOG_TAG = "FanSettingsDialog";
    private static final String OPMODE_DIALOG_TAG = "OpmodeDialog";
    private static final String OPSTATUS_DIALOG_TAG = "OpstatusDialog";

    /**
     * Static and shared by every instance; each view that gets "full" opacity is set through it,
     * so changing it changes them all together.
     */
    private static float ALPHA_SETTING = 1f;
    /**
     * The setpoint shown on screen, in the device's current units. Buttons and drags change it
     * locally before the cloud confirms the value.
     */
    private float temperatureSetting ;
    private Switch powerSwitch ;
    private TextView temperatureSettingTextView ;
    private TextView fanSpeedLabel ;
    private ImageButton temperatureDown;
    private ImageButton temperatureUp;
    private SeekArc innerSeek;
    private SeekArc outerSeek;
    /**
     * Set when a drag on either arc starts and cleared when the cloud reports back;
     * enableTemperatureSetting uses it to keep the dragged value on rebuild.
     */
    boolean userTouchSeekArc = false ;
    private TextView roomTemperature;
    private ImageButton roomTemperatureIcon;
    private ImageButton fanSpeed;
    /**
     * The last setpoint the user committed, compared against the cloud value on each rebuild. A
     * value of 0 means nothing has been committed yet, so the cloud value is taken as is.
     */
    private float seekProgress;
    /**
     * Start and end colours of the outer arc's progress gradient. They are refreshed per mode in
     * the build methods and read again in onProgressChanged while dragging.
     */
    int startGradient ;
    int endGradient ;
    private ImageButton powerfulModeButton ;
    private ImageButton minHeatModeButton ;
    private ImageButton economyModeButton;
    private ImageButton economyModeGreyButton;
    private ImageButton dotButton ;
    private View opModeIndicator ;
    private TextView opModeName ;
    private ImageView opModeIcon ;
    private ImageView demandControlIcon ;
    private ImageView economyModeIcon;
    private ImageView remoteControlIcon;
    private ImageView weeklyTimerIcon;
    private ImageView modeMismatch;
    private ImageView defrostIconTypeB;
    private ImageView defrostIconTypeA;
    private ImageView rcProhibitionIcon;
    private ImageView filterIcon;
    private ImageButton errorIcon;
    private View opStatusArea;
    private ImageView oilRecoveryIcon;
    private FujitsuDevice fujitsuDevice;
    /**
     * Set only by configureSeekMode from the device; they anchor arc progress to temperature in
     * updateSeekProgress and enoughProgressToMakeIncrementJump.
     */
    private float minTemperature;
    private float maxTemperature;
    private ImageButton zoneControlBtn;
    private TextView roomName;
    private ImageView setbackSetupIcon;
    private String deviceKey;

    // Utils class that sets the temperature setting
    // and receives updates of temperature changes from the cloud
    AdjustTemperatureUtils adjustTemperatureUtils;

    // Used for op mode requests
    OpModeUtils opModeUtils;
    DeviceStartUpUtils startUpUtils;
    RoomTemperatureUtils roomTempUtils;
    /**
     * Written only by buildCoilDryLayout, which uses it to choose the power switch state.
     */
    int opMode;
    /**
     * Snapshot of the device's op-status bits, taken at the start of buildOpStatusLayout and read
     * by most of the enable*OpStatus checks that follow it.
     */
    int deviceOpStatus ;
    AylaDeviceManager deviceManager;
    FujitsuDataModel dataModel;
    FujitsuDeviceUtils deviceUtils;
    OpStatusContract opStatusContract;
    PropertyChangeContract propertyChangeContract;
    FeatureFunctionUtils featureFunctionUtils;
    ErrorCodeUtils errorCodeUtils;
    TemperatureDatabaseAdapter databaseAdapter;

    /**
     * True from the moment a new setpoint is sent until onTemperatureUpdated reports completion.
     * While it is set, enableTemperatureSetting leaves the displayed setpoint and arcs untouched,
     * so a rebuild cannot snap back to the old cloud value.
     */
    private boolean temperatureSettingPending = false;
    /**
     * Refreshed from the device in showPowerfulMode before any capability check there.
     */
    int deviceDevCaps;

    /**
     * @return A new instance of fragment deviceDashboardFragment.
     */
    @NonNull
    public static DeviceDashboardFragment newInstance(String deviceKey) {
        // The device key travels in the arguments bundle, so it is still there when the fragment
        // is recreated; onCreate reads it back.
        DeviceDashboardFragment fragment = new DeviceDashboardFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_KEY_PARAM, deviceKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the core singleton is not set up yet, for example when the process is restored
        // straight into this screen, it is initialised here before the device manager is fetched.
        if(AMAPCore.sharedInstance() == null) {
            AylaLog.e(LOG_TAG, "onCreate: AMAPCore shared instance not available, initialize AMAPCore");
            AMAPCore.initialize(MainActivity.getAppParameters(getContext()), getContext());
        }
        deviceManager = AMAPCore.sharedInstance().getDeviceManager();

        deviceUtils = new FujitsuDeviceUtils();
        if(getArguments() != null) {
            deviceKey = getArguments().getString(DEVICE_KEY_PARAM);
        }
        // With an empty or missing key no lookup happens and fujitsuDevice stays null. The helpers
        // below are still built with whatever value it holds.
        if (!TextUtils.isEmpty(deviceKey)) {
            fujitsuDevice = deviceUtils.getDevice(deviceKey);
        }
        dataModel = FujitsuDataModel.getInstance();
        // Registers this device as the data model's current one before the helpers that read the
        // data model are created.
        dataModel.setCurrentDevice(fujitsuDevice, true);
        adjustTemperatureUtils = new AdjustTemperatureUtils(fujitsuDevice, this);
        opModeUtils = new OpModeUtils(fujitsuDevice, this);
        // Seeds the op-mode helper with the device's present mode, so the first mode request has a
        // mode to compare against.
        opModeUtils.setCurrentOpMode(fujitsuDevice.getOpMode());
        opStatusContract = new OpStatusContract(fujitsuDevice, this);
        featureFunctionUtils = new FeatureFunctionUtils(fujitsuDevice, this);
        errorCodeUtils = new ErrorCodeUtils(fujitsuDevice);
        // Each helper gets the same device and this fragment as its listener; their listening
        // starts only in onResume.
        propertyChangeContract = new PropertyChangeContract(fujitsuDevice, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_dashboard, container, false);
        String actionBarTitle = "";
        // If the building name property is missing, the NullPointerException is caught and the
        // title stays empty, which falls back to the app name below.
        try {
          if (null != fujitsuDevice) {
              actionBarTitle = (String) fujitsuDevice.getProperty("building_name").getValue();
          }
        } catch (NullPointerException ex) {
            Log.e(LOG_TAG, "onCreateView: error trying to set action bar title to the fujitsu device's building name");
            ex.printStackTrace();
        }
        if(TextUtils.isEmpty(actionBarTitle)){
            MainActivity.getInstance().updateActionBar(getString(R.string.app_name));
        } else {
            // The literal group name is swapped for the localised home string, so that group is
            // shown in the user's language.
            if (actionBarTitle.equals("Home Group")) {
                MainActivity.getInstance().updateActionBar(FujitsuUtils.getHomeString());
            } else {
                MainActivity.getInstance().updateActionBar(actionBarTitle);
            }
        }
        // Views are found and the device-independent listeners are attached here. The
        // device-dependent state is filled later by buildLayout in onResume.
        initControls(rootView);

        return rootView ;
    }

    /**
     * Runs the animated dots while a room temperature reading is being fetched. Its callbacks are
     * cleared when the reading arrives and again in onDestroyView, so they never touch views after
     * the view is gone.
     */
    Handler dotChangeHandler = new Handler();

    // Find the UI controls and set up the listeners that don't depend
    // on the current device state
    private void initControls(View rootView) {
        // Only the zone control, power switch, error icon and, when shown, the room temperature
        // icon get listeners here; every other control is wired by enableUserInput or the build
        // methods.
        powerSwitch = (Switch) rootView.findViewById(R.id.power_switch);
        fanSpeed = (ImageButton) rootView.findViewById(R.id.fan_speed);
        fanSpeedLabel = (TextView) rootView.findViewById(R.id.fan_speed_label);

        // Updating ModeButtons Layout
        powerfulModeButton = (ImageButton) rootView.findViewById(R.id.powerful_mode);
        minHeatModeButton = (ImageButton) rootView.findViewById(R.id.minHeat_mode);
        economyModeButton = (ImageButton) rootView.findViewById(R.id.economy_mode);
        economyModeGreyButton = (ImageButton) rootView.findViewById(R.id.economy_mode_grey);
        dotButton = (ImageButton) rootView.findViewById(R.id.dot_mode);

        temperatureSettingTextView = (TextView) rootView.findViewById(R.id.temperature_setting);
        temperatureDown = (ImageButton) rootView.findViewById(R.id.temperature_down);
        temperatureUp = (ImageButton) rootView.findViewById(R.id.temperature_up);
        opModeIndicator = rootView.findViewById(R.id.op_mode_indicator_layout);
        opModeName = (TextView) rootView.findViewById(R.id.op_mode_name);
        opModeIcon = (ImageView) rootView.findViewById(R.id.op_mode_icon) ;

        // op_status_status icon
        opStatusArea = rootView.findViewById(R.id.op_status_layout);
        demandControlIcon = (ImageView) rootView.findViewById(R.id.demand_control_icon);
        economyModeIcon = (ImageView) rootView.findViewById(R.id.economy_mode_icon);
        errorIcon = (ImageButton) rootView.findViewById(R.id.error_icon);
        weeklyTimerIcon = (ImageView) rootView.findViewById(R.id.weekly_timer_icon);
        remoteControlIcon = (ImageView) rootView.findViewById(R.id.remote_icon);
        defrostIconTypeB = (ImageView) rootView.findViewById(R.id.defrost_icon_typeb);
        defrostIconTypeA = (ImageView) rootView.findViewById(R.id.defrost_icon_typea);
        modeMismatch = (ImageView) rootView.findViewById(R.id.defrost_mode_mismatch_icon_typeb);
        rcProhibitionIcon = (ImageView) rootView.findViewById(R.id.prohibition_icon);
        filterIcon = (ImageView) rootView.findViewById(R.id.filter_icon);
        setbackSetupIcon = (ImageView) rootView.findViewById(R.id.setback_setup_icon);
        oilRecoveryIcon = (ImageView) rootView.findViewById(R.id.oil_recovery_icon);


        innerSeek = (SeekArc) rootView.findViewById(R.id.seekArcInner);
        outerSeek = (SeekArc) rootView.findViewById(R.id.seekArcOuter);
        zoneControlBtn = (ImageButton) rootView.findViewById(R.id.zone_control);
        zoneControlBtn.setOnClickListener(this);
        roomName = (TextView) rootView.findViewById(R.id.room_name);
        roomTemperature = (TextView) rootView.findViewById(R.id.room_temperature);
        roomTemperatureIcon = (ImageButton) rootView.findViewById(R.id.room_temperature_icon);
        // The room temperature text always starts hidden. It is shown only after the icon is
        // tapped and a fetch begins.
        roomTemperature.setAlpha(ALPHA_SETTING);
        roomTemperature.setVisibility(View.GONE);
        // Devices that are not type A lose the powerful, min heat and economy buttons and all room
        // temperature views.
        if (!fujitsuDevice.isDeviceTypeA()) {
            powerfulModeButton.setVisibility(View.GONE);
            minHeatModeButton.setVisibility(View.GONE);
            economyModeButton.setVisibility(View.GONE);
            roomTemperature.setVisibility(View.GONE);
            roomTemperatureIcon.setVisibility(View.GONE);
        } else {
            roomTemperatureIcon.setVisibility(View.VISIBLE);
        }
        // Show room temperature icon
        if (fujitsuDevice.isTempDisplaySupressed() && fujitsuDevice.isDeviceTypeA()) {
            roomTemperatureIcon.setVisibility(View.VISIBLE);
            roomTemperatureIcon.setOnClickListener(this);
            roomTemperature.setVisibility(View.GONE);
        } else {
            roomTemperature.setVisibility(View.GONE);
            roomTemperatureIcon.setVisibility(View.GONE);
        }
        // Power on/off goes through the start-up helper keyed by device key. The room temperature
        // helper is bound to the device object.
        startUpUtils = new DeviceStartUpUtils(deviceKey, this);
        roomTempUtils = new RoomTemperatureUtils(fujitsuDevice, this);

        powerSwitch.setOnCheckedChangeListener(this);
        errorIcon.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout is rebuilt from the device's current state before listening starts, so
        // changes made while paused are shown first and later changes arrive as callbacks.
        buildLayout("onResume");
        startListening();
    }

    void startListening() {
        // Each start here is paired with a stop in stopListening, called from onPause, so
        // callbacks arrive only while the fragment is resumed.
        adjustTemperatureUtils.startListening(this);
        opStatusContract.startListening(this);
        featureFunctionUtils.startListening(this);
        opModeUtils.startListening(this);
        errorCodeUtils.startListening(this);
        propertyChangeContract.startListening(this);
    }

    void stopListening() {
        adjustTemperatureUtils.stopListening();
        opStatusContract.stopListening();
        featureFunctionUtils.stopListening();
        opModeUtils.stopListening();
        errorCodeUtils.stopListening();
        propertyChangeContract.stopListening();
    }
    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    @Override
    public void onDestroyView() {
        // Passing null clears every pending dot-animation runnable, so no dot update runs against
        // a destroyed view.
        dotChangeHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // Handle all onclick listeners here
    @Override
    public void onClick(View v) {
        // While the device is neither online nor reachable over LAN, every tap only shows an
        // offline toast and nothing is sent.
        if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
            MakeToast.makeToastString(fujitsuDevice.getDeviceName() + " " + MainActivity.getInstance().getString(R.string.is_offline));
        } else {
            switch (v.getId()) {
                case R.id.op_mode_indicator_layout:
                    showOpmodeDialog();
                    break;
                case R.id.temperature_up:
                    updateTemperatureDisplay(true);
                    break;
                case R.id.temperature_down:
                    updateTemperatureDisplay(false);
                    break;
                // The numbers passed are the op-mode codes that buildOpModeLayout maps to layouts:
                // 2 auto, 3 cool, 4 dry, 5 fan and 6 heat.
                case R.id.mode_auto:
                    setOperatingMode(2);
                    break;
                case R.id.mode_dry:
                    setOperatingMode(4);
                    break;
                case R.id.mode_fan:
                    setOperatingMode(5);
                    break;
                case R.id.mode_cool:
                    setOperatingMode(3);
                    break;
                case R.id.mode_heat:
                    // While minimum heat is active, tapping heat does not change mode. It sends a
                    // temperature setting of 24 in Celsius or 76 in Fahrenheit instead.
                    if (fujitsuDevice.getMinHeat()) {
                        // Either 24 Celsius or 76 Fahrenheit
                        // Get units from data model
                        float minHeatSetTemp = 24f;
                        // Units 1 is Fahrenheit, and 0 is Celsius, as in
                        // showMinimumHeatTemperatureSetting.
                        if (FujitsuDataModel.getInstance().getTemperatureUnits() == 1) {
                            minHeatSetTemp = 76f;
                        }
                        adjustTemperatureUtils.setTemperatureSetting(minHeatSetTemp, true);
                    } else {
                        setOperatingMode(6);
                    }
                    break;
                case R.id.room_temperature_icon:
                    checkRoomTemperature();
                    break;
                case R.id.fan_speed:
                    // Opens the fan settings screen
                    showFanSpeedDialog();
                    break;
                // All mode buttons share one path. While coil dry is on they do nothing. Type B
                // devices toggle economy directly. Other devices open the op-status dialog with
                // the powerful flag, but only when the capabilities list at least one of economy,
                // min heat or powerful.
                case R.id.economy_mode:
                case R.id.economy_mode_grey:
                case R.id.powerful_mode:
                case R.id.minHeat_mode:
                case R.id.dot_mode:
                    if (!fujitsuDevice.getCoilDry()) {
                        if (fujitsuDevice.isDeviceTypeB()) {
                            toggleEconomyMode();
                        } else {
                            if (checkModesSupportedInDevCaps()) {
                                showOpStatusDialog(false, true);
                            }
                        }
                    }
                    break;
                // The op-status area is clickable only when buildOpStatusLayout found at least one
                // status icon to show.
                case R.id.op_status_layout:
                    showOpStatusDialog(false, false);
                    break;
                case R.id.error_icon:
                    showOpStatusDialog(true, false);
                    break;
                case R.id.zone_control:
                    launchZoneManualControl();
                    break;
                default:
                    break;
            }
        }
    }

    private void launchZoneManualControl() {
        // Zone manual control opens as a new screen pushed on the activity's back stack, not as a
        // dialog.
        ZoneControlManualFragment fragment = ZoneControlManualFragment.newInstance(fujitsuDevice);
        MainActivity.getInstance().pushFragment(fragment);
    }

    private void showFanSpeedDialog() {
        // The fan screen does not open while the device is in mode 0 (off), or while one of the
        // tagged dialogs is showing.
        if (fujitsuDevice.getOpMode() != 0 && !isDialogShowing()) {
            if (fujitsuDevice != null) {
                FanSettingFragment fragment = FanSettingFragment.newInstance(fujitsuDevice);
                MainActivity.getInstance().pushFragment(fragment);
            }
        }
    }


    private void toggleEconomyMode() {
        // The wait dialog opened here is dismissed in onModeChanged when the helper reports the
        // result. The requested value is the opposite of the device's current economy flag.
        MainActivity.getInstance().showWaitDialog(R.string.updating_settings, R.string.please_wait);
        if (fujitsuDevice.getEconomyMode()) {
            featureFunctionUtils.toggleMode("economy_mode", false, this);
        } else {
            featureFunctionUtils.toggleMode("economy_mode", true, this);
        }
    }


    private void showOpStatusDialog(boolean isErrorDialog, boolean isPowerfulDialog) {
        if (!isDialogShowing()) {
            // The same dialog class serves three purposes, chosen by the two flags: error details,
            // the powerful/economy selector, or general status.
            OpStatusDialogFragment dialogFragment = OpStatusDialogFragment.newInstance(deviceKey,isErrorDialog ,isPowerfulDialog);
            if(null != getFragmentManager()) {
                dialogFragment.show(getFragmentManager(), OPSTATUS_DIALOG_TAG);
            }
        }
    }

    // This method validates the minTemp and maxTemp
    // only after that it checks what the previous user
    // or setting has been set and moves up or down accordingly
    private synchronized void updateTemperatureDisplay(boolean increment) {
            float maxTemp = fujitsuDevice.getMaxTemperature();
            float minTemp = fujitsuDevice.getMinTemperature();
            float degreeIncrement = fujitsuDevice.getTemperatureIncrement();

            if (increment && temperatureSetting + degreeIncrement > maxTemp ||
                    !increment && temperatureSetting - degreeIncrement < minTemp) {
                // Don't touch anything, these are invalid values
            } else {
                if (increment) {
                    temperatureSetting += degreeIncrement;
                } else {
                    temperatureSetting -= degreeIncrement;
                }
                // seekProgress follows the button-driven value, so a rebuild before the cloud
                // confirms it keeps showing the new value instead of the old one.
                seekProgress = temperatureSetting;
                setTemperatureTextView();
                updateSeekProgress(increment, temperatureSetting);

                debounceTemperatureSetting(temperatureSetting, new PropertyManager.PropertyDebounceUpdateListener() {
                    @Override
                    public void propertyUpdateSent(String propertyName) {
                        temperatureSettingPending = true;
                        seekProgress = temperatureSetting;
                        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
                        disableUserInput();
                    }
                });
            }
        }

    /**
     * A null device skips sending; otherwise the value is handed to the property manager under the
     * adjust_temperature name.
     */
    public void debounceTemperatureSetting(float temperature, PropertyManager.PropertyDebounceUpdateListener listener) {
        if (fujitsuDevice != null) {
            sendUpTemperatureDebounce(temperature, listener);
        }
    }
    private void sendUpTemperatureDebounce(float temperature, PropertyManager.PropertyDebounceUpdateListener listener) {
        // Sending through the shared property manager with a debounce lets rapid taps merge into
        // one update, and onStartTrackingTouch can cancel that update by property name.
        PropertyManager mgr = PropertyManager.getInstance(AgileLinkApplication.getAppContext());
        mgr.setProperty(fujitsuDevice, "adjust_temperature", temperature, this, listener);
    }

    private void showOpmodeDialog() {
        if (!isDialogShowing()) {
            if (null != getFragmentManager()) {
                OpmodeDialogFragment dialogFragment = OpmodeDialogFragment.newInstance(fujitsuDevice, this);
                dialogFragment.show(getFragmentManager(), OPMODE_DIALOG_TAG);
            }
        }
    }

    /**
     * Pending fragment transactions are run first, so a dialog that was just committed is found by
     * tag and a second quick tap does not open a duplicate.
     */
    private boolean isDialogShowing() {
        boolean result = false;
        if(null != getFragmentManager()) {
            getFragmentManager().executePendingTransactions();

            Fragment dialog = getFragmentManager().findFragmentByTag(FAN_DIALOG_TAG);
            if (dialog == null) {
                dialog = getFragmentManager().findFragmentByTag(OPMODE_DIALOG_TAG);
            }
            if (dialog == null) {
                dialog = getFragmentManager().findFragmentByTag(OPSTATUS_DIALOG_TAG);
            }
            if (dialog != null) {
                result = true;
            }
        }
        return result;
    }

    private void checkRoomTemperature() {
        roomTempUtils.checkRoomTemperature(fujitsuDevice);
    }

    // Handle operating mode setting here
    private void setOperatingMode(int operatingMode) {
        // The power switch listener is detached until onOpModeUpdated calls enableUserInput. The
        // current mode is recorded as the previous one before the request, so the helper has it
        // when the request is made.
        disableUserInput();
        opModeUtils.setPreviousOpMode(fujitsuDevice.getOpMode());
        opModeUtils.setOperationMode(operatingMode, false);
    }

    // Build the layout after getting the operating mode from the cloud
    private void buildLayout(String calledFrom) {
        // Callbacks can arrive when the fragment is not attached; the isAdded check keeps them
        // from reading resources or touching views then.
        if(isAdded()) {
            Log.d(LOG_TAG, "buildLayout: called from " + calledFrom);
            // Detaching the power switch listener while the layout sets the switch
            // programmatically keeps those changes from being read as user toggles;
            // enableUserInput re-attaches it at the end.
            disableUserInput();
            roomName.setText(fujitsuDevice.getDeviceName());
            buildOpStatusLayout();

            buildOpModeLayout(fujitsuDevice.getOpMode());
            // The zone control button is only ever hidden here, never shown again, so a capability
            // that appears later takes a new view to show it.
            if (!DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
                zoneControlBtn.setVisibility(View.INVISIBLE);
            }
            enableUserInput();
            enableErrorCode();
        }
    }

    private void buildOpStatusLayout() {
        // Snapshot taken first because most of the checks below read deviceOpStatus rather than
        // the device.
        deviceOpStatus = fujitsuDevice.getOpStatusBits();
        boolean isOpStatusClickable = false;
        // Each check sets its own icon's visibility and reports whether it showed it. The OR of
        // the results decides whether the status area reacts to taps.
        isOpStatusClickable |= enableEconomyMode();
        isOpStatusClickable |= enableWeeklyTimer();
        isOpStatusClickable |= enableDefrostOpStatusTypeB();
        isOpStatusClickable |= enableDefrostOpStatusTypeA();
        isOpStatusClickable |= enableModeMismatch();
        isOpStatusClickable |= enableFilterOpStatus();
        isOpStatusClickable |= enableProhibitionOpStatus();
        isOpStatusClickable |= enableRemoteControlOpStatus();
        isOpStatusClickable |= enableSetbackSetupOpStatus();
        // Order matters here. This check writes the same defrost type B icon as
        // enableDefrostOpStatusTypeB above, and enableFilterReset writes the same filter icon as
        // enableFilterOpStatus, so the later check decides the final visibility.
        isOpStatusClickable |= enableOilRecoveryStatusAndDifferent();
        isOpStatusClickable |= enableFilterReset();
        isOpStatusClickable |= enableOilRecoveryOpStatus();
        isOpStatusClickable |= enableDemandControl();
        if (isOpStatusClickable) {
            opStatusArea.setOnClickListener(this);
        } else {
            opStatusArea.setOnClickListener(null);
        }
    }

    private void buildOpModeLayout(int opMode) {
        Log.d(LOG_TAG, "buildOpModeLayout: opMode " + opMode);
        // Minimum heat wins over coil dry, and coil dry (when the capabilities support it) wins
        // over the op-mode code. Only the op-mode path updates the helper's current mode.
        if (fujitsuDevice.getMinHeat()) {
            buildMinimumHeatLayout();
        } else if (DeviceCapabilitiesUtils.isCoilDrySupported(fujitsuDevice.getDeviceCapabilities()) && fujitsuDevice.getCoilDry()) {
            buildCoilDryLayout();
        } else {
            switch (opMode) {
                // Mode 1 only turns the power switch off; every other view keeps whatever the
                // previous build left.
                case 0: buildOffLayout();             break;
                case 1: buildStartupLayout();         break;
                case 2: buildAutoLayout();            break;
                case 3: buildCoolLayout();            break;
                case 4: buildDryLayout();             break;
                case 5: buildFanLayout();             break;
                case 6: buildHeatLayout();            break;
                default:
                    Log.e(LOG_TAG, "Undefined operating mode " + opMode);
                    break;
            }
            if(opModeUtils != null) {
                // Keeps the helper's idea of the current mode in step with what was just drawn, so
                // the next request compares against the shown mode.
                opModeUtils.setCurrentOpMode(opMode);
            }
        }
    }

    private void disableCheckedChangedListeners() {
        powerSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Currently only the power switch is detached; the other controls keep their listeners until
     * the build methods or enableUserInput replace them.
     */
    private void disableUserInput() {
        disableCheckedChangedListeners();
    }

    private void buildStartupLayout() {
        disablePower();
    }

    private void buildFanLayout() {
        enablePower();
        fanSpeedLabel.setVisibility(View.GONE);
        // Fan mode has no setpoint, so the temperature controls are disabled. The arcs are then
        // cleared again: the outer gradient is set to nothing, both progresses are 0 and the inner
        // thumb is removed.
        disableTemperatureSetting();
        enableFanSettings();
        showOpModeIndicator(5);
        showPowerfulMode();
        startGradient = getResources().getColor(R.color.temperature_gradient_start);
        endGradient = getOpModeBackgroundColor(fujitsuDevice.getOpMode());
        // Make the seek Arc Visible but make sure
        // there is no progress
        outerSeek.setVisibility(View.VISIBLE);
        innerSeek.setThumb(null);
        outerSeek.setProgressGradient(0, 0);
        outerSeek.setProgress(0);
        innerSeek.setProgress(0);
    }

    private void buildDryLayout() {
        enablePower();
        enableTemperatureSetting();
        // Passing 4 (dry) takes the branch of enableFanSettings that always enables the fan
        // button.
        enableFanSettings(4);
        fanSpeedLabel.setVisibility(View.GONE);
        showOpModeIndicator(4);
        showPowerfulMode();
    }

    private void buildHeatLayout() {
        enablePower();
        enableTemperatureSetting();
        enableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        showOpModeIndicator(6);
        showPowerfulMode();
    }

    private void buildMinimumHeatLayout() {
        Log.d(LOG_TAG, "buildMinimumHeatLayout:");
        enablePower();
        enableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        // Minimum heat has no op-mode code in FujitsuDeviceUtils, so the indicator is filled by
        // hand with the heat colour and the icon for code 7.
        opModeName.setText(R.string.minimum_heat_opmode);
        opModeIndicator.setBackgroundColor(getResources().getColor(R.color.op_mode_heat_color));
        opModeIndicator.setVisibility(View.VISIBLE);
        opModeIndicator.setOnClickListener(this);
        opModeIcon.setImageResource(getOpModeDrawableId(7));
        showMinimumHeatTemperatureSetting();
        showPowerfulMode();
        // For type A devices this also wires the powerful, economy, min heat and dot buttons
        // through enableUserInputTypeA.
        if (fujitsuDevice.isDeviceTypeA()) {
            enableUserInput();
        }
    }

    /**
     * Minimum heat shows a fixed setpoint: 10.0° when units are 0 (Celsius), otherwise 50°. The
     * arcs and temperature buttons are shown but made inert, so no setpoint can be dragged or
     * tapped.
     */
    private void showMinimumHeatTemperatureSetting() {
        temperatureSettingTextView.setAlpha(ALPHA_SETTING);
        if (dataModel.getTemperatureUnits() == 0) {
            temperatureSettingTextView.setText("10.0°");
        } else {
            temperatureSettingTextView.setText("50°");
        }

        innerSeek.setVisibility(View.INVISIBLE);
        innerSeek.setEnabled(false);
        outerSeek.setVisibility(View.VISIBLE);
        outerSeek.setEnabled(false);
        innerSeek.setOnSeekArcChangeListener(null);
        outerSeek.setOnSeekArcChangeListener(null);
        outerSeek.setProgressGradient(0, 0);
        innerSeek.setProgressGradient(0, 0);
        innerSeek.setAlpha(1);
        outerSeek.setAlpha(1);
        startGradient = getResources().getColor(R.color.temperature_gradient_start);
        // Uses 6 (heat) for the end colour since minimum heat is drawn as a heat variant.
        endGradient = getOpModeBackgroundColor(6);
        temperatureDown.setVisibility(View.INVISIBLE);
        temperatureUp.setVisibility(View.INVISIBLE);
        temperatureDown.setOnClickListener(null);
        temperatureUp.setOnClickListener(null);
    }

    private void buildCoolLayout() {
        enablePower();
        enableTemperatureSetting();
        enableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        showOpModeIndicator(3);
        showPowerfulMode();
    }

    private void buildAutoLayout() {
        enablePower();
        enableTemperatureSetting();
        enableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        showOpModeIndicator(2);
        showPowerfulMode();
    }


    private void buildCoilDryLayout() {
        opMode = fujitsuDevice.getOpMode();
        Log.d(LOG_TAG, "buildCoilDryLayout: opMode " + opMode);
        // Coil dry can be active while the device reports mode 0, so the power switch follows the
        // mode instead of always turning on.
        if (opMode != 0) {
            enablePower();
        } else {
            disablePower();
        }
        disableTemperatureSetting();
        disableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        hideOpModeIndicator();
        showPowerfulMode();
        temperatureSettingTextView.setVisibility(View.VISIBLE);
        temperatureSettingTextView.setAlpha(ALPHA_SETTING);
        temperatureSettingTextView.setText(R.string.coil_dry);
        outerSeek.setProgressGradient(0, 0);
        outerSeek.setProgress(0);
        innerSeek.setThumb(null);
    }

    /**
     * Off shows the mode-off text in place of a setpoint, hides the fan button and mode indicator,
     * and empties both arcs.
     */
    private void buildOffLayout() {
        disablePower();
        disableTemperatureSetting();
        disableFanSettings();
        fanSpeedLabel.setVisibility(View.GONE);
        hideOpModeIndicator();
        showPowerfulMode();
        temperatureSettingTextView.setVisibility(View.VISIBLE);
        temperatureSettingTextView.setText(R.string.temp_setting_op_mode_off);
        temperatureSettingTextView.setAlpha(ALPHA_SETTING);
        outerSeek.setProgressGradient(0, 0) ;
        outerSeek.setProgress(0);
        innerSeek.setThumb(null);
        outerSeek.refreshDrawableState();
    }

    /**
     * Makes the fan button fully opaque, visible and clickable regardless of mode or capabilities.
     */
    private void enableFanSettings() {
        fanSpeed.setVisibility(View.VISIBLE);
        fanSpeed.setAlpha(1.0f);
        fanSpeed.setOnClickListener(this);
    }

    // In dry mode the fan button is always enabled; in other modes
    // it only stays clickable when an airflow swing is supported
    private void enableFanSettings(int opMode) {
        // Outside dry mode the button keeps a click listener only if horizontal or vertical swing
        // is supported. Otherwise it stays visible with its listener removed.
        if (opMode != 4) {
            fanSpeed.setOnClickListener(this);
            fanSpeed.setAlpha(ALPHA_SETTING);
            boolean isAirflowSupported = fujitsuDevice.isHorizontalAirflowSwingSupported();
            if (!isAirflowSupported) {
                isAirflowSupported = fujitsuDevice.isVerticalAirflowSwingSupported();
            }
            if(isAirflowSupported) {
                enableFanSettings();
            } else {
                fanSpeed.setOnClickListener(null);
                fanSpeed.setVisibility(View.VISIBLE);
            }
        } else {
            enableFanSettings();
        }
    }

    /**
     * Hides the fan button and removes its listener.
     */
    private void disableFanSettings() {
        hideFanSettings();
        fanSpeed.setOnClickListener(null);
        fanSpeed.setAlpha(ALPHA_SETTING);
    }

    private void hideFanSettings() {
        fanSpeed.setVisibility(View.GONE);
    }

    private void hideOpModeIndicator() {
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
        // when mode 0 hides it.
        opModeIndicator.setVisibility(View.INVISIBLE);
        opModeIndicator.setOnClickListener(null);

    }

    private void showOpModeIndicator(int opMode) {
        opModeName.setText(FujitsuDeviceUtils.getOpMode(opMode));
        opModeIndicator.setBackgroundColor(getOpModeBackgroundColor(opMode));
        opModeIndicator.setVisibility(View.VISIBLE);
        opModeIndicator.setOnClickListener(this);
        opModeIcon.setImageResource(getOpModeDrawableId(opMode));
    }

    /**
     * Modes without a case here, such as 0 (off), 1 (startup) and 7 (minimum heat), fall back to
     * the off colour.
     */
    private int getOpModeBackgroundColor(int opMode) {
        int color = getResources().getColor(R.color.op_mode_off_color);
        switch(opMode) {
            case 2:
                color = getResources().getColor(R.color.op_mode_auto_color);
                break;
            case 3:
                color = getResources().getColor(R.color.op_mode_cool_color);
                break;
            case 4:
                color = getResources().getColor(R.color.op_mode_dry_color);
                break;
            case 5:
                color = getResources().getColor(R.color.op_mode_fan_color);
                break;
            case 6:
                color = getResources().getColor(R.color.op_mode_heat_color);
                break;
        }
        return color;
    }

    /**
     * Returns 0 for codes without a case, such as 0 and 1.
     */
    private int getOpModeDrawableId(int opMode) {
        int drawableId = 0;
        switch(opMode) {
            case 2:
                drawableId = R.drawable.ic_auto_white;
                break;
            case 3:
                drawableId = R.drawable.ic_cool_white;
                break;
            case 4:
                drawableId = R.drawable.ic_dry_white;
                break;
            case 5:
                drawableId = R.drawable.ic_fan_white;
                break;
            case 6:
                drawableId = R.drawable.ic_heat_white;
                break;
            case 7:
                drawableId = R.drawable.ic_min_heat_white;
                break;
        }
        return drawableId;
    }

    private void disablePower() {
        // Setting the switch programmatically also fires its change listener if one is attached;
        // onCheckedChanged ignores such calls because the switch is not pressed.
        powerSwitch.setChecked(false);
    }

    private void enablePower() {
        powerSwitch.setChecked(true);
    }

    // The seek range is the number of temperature increments
    // between the device's min and max temperature
    private void configureSeekMode() {

        minTemperature = fujitsuDevice.getMinTemperature();
        maxTemperature = fujitsuDevice.getMaxTemperature();
        float maxSeek = (maxTemperature - minTemperature) / fujitsuDevice.getTemperatureIncrement();
        innerSeek.setMax(Math.round(maxSeek));
        outerSeek.setMax(Math.round(maxSeek));
        // Modes 0 and 5 (fan) get a null thumb from getOpModeThumb, so the arc shows no handle.
        innerSeek.setThumb(getOpModeThumb(fujitsuDevice.getOpMode()));
        innerSeek.setEnabled(true);
        outerSeek.setEnabled(true);
    }

    private void disableTemperatureSetting() {
        temperatureSettingTextView.setVisibility(View.VISIBLE);
        // The placeholder text replaces the setpoint. Both arcs are zeroed, disabled, detached
        // from this listener and given a solid outer stroke, while staying visible.
        temperatureSettingTextView.setText("- -");
        temperatureSettingTextView.setAlpha(ALPHA_SETTING);
        temperatureDown.setVisibility(View.INVISIBLE);
        temperatureDown.setOnClickListener(null);
        temperatureUp.setVisibility(View.INVISIBLE);
        temperatureUp.setOnClickListener(null);
        innerSeek.setOnSeekArcChangeListener(null);
        outerSeek.setOnSeekArcChangeListener(null);
        innerSeek.setProgress(0);
        outerSeek.setProgress(0);
        innerSeek.setEnabled(false);
        outerSeek.setEnabled(false);
        innerSeek.setAlpha(ALPHA_SETTING);
        outerSeek.setAlpha(ALPHA_SETTING);
        outerSeek.setSolidStroke();
        innerSeek.setVisibility(View.VISIBLE);
        outerSeek.setVisibility(View.VISIBLE);
    }



    /**
     * Re-attaches this fragment to every control that the build methods or disableUserInput may
     * have detached, including the power switch. It runs at the end of buildLayout and after each
     * op-mode result.
     */
    private void enableUserInput() {
        fanSpeed.setOnClickListener(this);
        innerSeek.setOnSeekArcChangeListener(this);
        outerSeek.setOnSeekArcChangeListener(this);
        temperatureUp.setOnClickListener(this);
        temperatureDown.setOnClickListener(this);
        opModeIndicator.setOnClickListener(this);
        opModeIndicator.setEnabled(true);
        // The room temperature text gets the fragment's click handler. onClick has no case for it,
        // so a tap on it does nothing; the fetch is started from the icon instead.
        roomTemperature.setOnClickListener(this);
        if (fujitsuDevice.isDeviceTypeA()) {
            enableUserInputTypeA();
        }
        powerSwitch.setOnCheckedChangeListener(this);
        powerSwitch.setEnabled(true);
    }


    /**
     * Only type A devices get these four mode buttons wired, matching initControls, which hides
     * them for other types.
     */
    private void enableUserInputTypeA() {
        powerfulModeButton.setOnClickListener(this);
        economyModeButton.setOnClickListener(this);
        minHeatModeButton.setOnClickListener(this);
        dotButton.setOnClickListener(this);
    }

    /**
     * Maps each op-mode code to the arc thumb drawable. Modes 0 (off) and 5 (fan), and any code
     * without a case, return null, so the arc is drawn without a thumb.
     */
    private Drawable getOpModeThumb(int opMode) {
        getResources().getDrawable(R.drawable.custom_seek_arc_control_selector);
        Drawable thumb = null;
        switch(opMode) {
            case 2:
                thumb = getResources().getDrawable(R.drawable.filled_circle_auto_color);
                break;
            case 3:
                thumb = getResources().getDrawable(R.drawable.filled_circle_cool_color);
                break;
            case 4:
                thumb = getResources().getDrawable(R.drawable.filled_circle_dry_color);
                break;
            case 5:
                thumb = null;
                break;
            case 6:
                thumb = getResources().getDrawable(R.drawable.filled_circle_heat_color);
                break;
            case 0:
                thumb = null;
                break;
        }
        return thumb;
    }

    private void showPowerfulMode() {

        // deviceDevCaps is read from the device here, so this check sees the current value.
        deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        // Coil dry takes priority: only the dot button stays and every mode button is hidden.
        if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps) && fujitsuDevice.getCoilDry()) {
            dotButton.setVisibility(View.VISIBLE);
            minHeatModeButton.setVisibility(View.GONE);
            powerfulModeButton.setVisibility(View.GONE);
            economyModeButton.setVisibility(View.GONE);
            economyModeGreyButton.setVisibility(View.GONE);
            return;
        }
        // Type B devices only show the economy toggle

        if (fujitsuDevice.isDeviceTypeB()) {
            dotButton.setVisibility(View.GONE);
            minHeatModeButton.setVisibility(View.GONE);
            powerfulModeButton.setVisibility(View.GONE);
            economyModeButton.setVisibility(View.VISIBLE);
            economyModeButton.setOnClickListener(this);
            economyModeGreyButton.setOnClickListener(this);
            if (!fujitsuDevice.getEconomyMode()) {
                economyModeButton.setVisibility(View.GONE);
                economyModeGreyButton.setVisibility(View.VISIBLE);
            } else {
                economyModeButton.setVisibility(View.VISIBLE);
                economyModeGreyButton.setVisibility(View.GONE);
            }
            return;
        }

        deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        economyModeGreyButton.setVisibility(View.GONE);
        // When the capabilities support none of economy, min heat or powerful, every mode button
        // including the dot is hidden.
        if (!checkModesSupportedInDevCaps()) {
            minHeatModeButton.setVisibility(View.GONE);
            powerfulModeButton.setVisibility(View.GONE);
            economyModeButton.setVisibility(View.GONE);
            dotButton.setVisibility(View.GONE);
            return;
        }

        boolean minHeat = fujitsuDevice.getMinHeat();
        boolean powerful = fujitsuDevice.getPowerfulMode();
        boolean economy = fujitsuDevice.getEconomyMode();
        // Priority is min heat, then economy, then powerful, then the dot button; each active flag
        // counts only if its capability is supported.
        if (minHeat && isMinHeatSupported()) {
            dotButton.setVisibility(View.GONE);
            minHeatModeButton.setVisibility(View.VISIBLE);
            powerfulModeButton.setVisibility(View.GONE);
            economyModeButton.setVisibility(View.GONE);
        } else {
            // This condition is true whenever economy is on, whatever powerful is. If economy is
            // on but unsupported, no visibility is changed and the buttons keep their previous
            // state.
            if( powerful && economy || !powerful && economy) {
                if (isEconomyModeSupported()) {
                    dotButton.setVisibility(View.GONE);
                    minHeatModeButton.setVisibility(View.GONE);
                    powerfulModeButton.setVisibility(View.GONE);
                    economyModeButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (powerful && isPowerfulModeSupported()) {
                    dotButton.setVisibility(View.GONE);
                    minHeatModeButton.setVisibility(View.GONE);
                    powerfulModeButton.setVisibility(View.VISIBLE);
                    economyModeButton.setVisibility(View.GONE);
                    powerfulModeButton.setAlpha(1f);
                } else {
                    minHeatModeButton.setVisibility(View.GONE);
                    powerfulModeButton.setVisibility(View.GONE);
                    economyModeButton.setVisibility(View.GONE);
                    dotButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * True if the device capabilities support at least one of economy, min heat or powerful.
     * onClick and showPowerfulMode both use it to decide whether mode controls apply.
     */
    private boolean checkModesSupportedInDevCaps() {
        boolean result = false ;
        int devCaps = fujitsuDevice.getDeviceCapabilities() ;
        if(DeviceCapabilitiesUtils.isEconomyModeSupported(devCaps)
                || DeviceCapabilitiesUtils.isMinHeatSupported(devCaps)
                || DeviceCapabilitiesUtils.isPowerfulSupported(devCaps)) {
            result = true ;
        }
        return result ;
    }


    private boolean isMinHeatSupported(){
        return DeviceCapabilitiesUtils.isMinHeatSupported(fujitsuDevice.getDeviceCapabilities());
    }

    private boolean isEconomyModeSupported(){
           return DeviceCapabilitiesUtils.isEconomyModeSupported(fujitsuDevice.getDeviceCapabilities());
    }

 private boolean isPowerfulModeSupported(){
      return DeviceCapabilitiesUtils.isPowerfulSupported(fujitsuDevice.getDeviceCapabilities());
    }

    // Maintain the settings that the user has set until
    // it is changed on the cloud
    private void enableTemperatureSetting() {
        int operatingMode = fujitsuDevice.getOpMode();
        databaseAdapter = dataModel.getDatabaseAdapter(getContext());
        // While a setpoint is pending, the stored setting and arcs are left as the user set them;
        // only the temperature buttons below are re-enabled.
        if (!(temperatureSettingPending)) {
            // The cloud value is read from the data model and also passed to the temperature
            // helper before the branches below choose what to display.
            float temperatureSettingCloud = dataModel.getTemperatureSetting(getActivity(), fujitsuDevice);
            adjustTemperatureUtils.setCurrentTemperatureSetting(temperatureSettingCloud);
            // The branches are tried in order. A match with the cloud means the user's value was
            // confirmed. A seekProgress of 0 means nothing committed yet. A units change converts
            // the local value through the database tables. Otherwise an untouched arc takes the
            // cloud value and a touched arc keeps the dragged one.
            if (seekProgress == temperatureSettingCloud) { // user has received an update from the Cloud or it was already present; no need to modify temperature setting
                temperatureSetting = temperatureSettingCloud;
                userTouchSeekArc = false ;
            } else if ( seekProgress == 0 ) {
                temperatureSetting = temperatureSettingCloud;
            } else if ( (adjustTemperatureUtils.getTemperatureChanges())) { // temperature units changed; convert the current setting
                if ( (dataModel.getTemperatureUnits() == 0) ) {
                    temperatureSetting = databaseAdapter.getCelsiusForFahrenheit(temperatureSetting);
                    seekProgress = temperatureSetting;
                } else {
                    temperatureSetting = databaseAdapter.getFahrenheitForCelsius(temperatureSetting);
                    seekProgress = temperatureSetting;
                }
                adjustTemperatureUtils.setTemperatureChanged(false);
            } else if (!(userTouchSeekArc)) { // user has just entered the idle fragment; initialize temperature setting
                temperatureSetting = temperatureSettingCloud;
            } else if ( userTouchSeekArc ) {  // user has touched the seek arc but not received an update from the cloud; maintain the seekProgress
                temperatureSetting = seekProgress;
            }

            float maxTemp = fujitsuDevice.getMaxTemperature();
            float minTemp = fujitsuDevice.getMinTemperature();
            // Clamps into the device range. Example with range 16 to 30: 31 becomes 30 and 15.5
            // becomes 16; anything in between is kept.
            if (temperatureSetting > maxTemp || temperatureSetting == maxTemp) {
                temperatureSetting = maxTemp;
            } else if (temperatureSetting < minTemp || temperatureSetting == minTemp) {
                temperatureSetting = minTemp;
            }

            // Figure the max seek from temperature increment
            configureSeekMode();
            setTemperatureTextView();
            temperatureSettingTextView.setAlpha(ALPHA_SETTING);
            innerSeek.setVisibility(View.VISIBLE);
            innerSeek.setEnabled(true);
            outerSeek.setVisibility(View.VISIBLE);
            outerSeek.setEnabled(true);
            innerSeek.setOnSeekArcChangeListener(this);
            outerSeek.setOnSeekArcChangeListener(this);
            startGradient = getResources().getColor(R.color.temperature_gradient_start);
            endGradient = getOpModeBackgroundColor(operatingMode);
            innerSeek.setThumb(getOpModeThumb(operatingMode));
            outerSeek.setDashedStroke();
            // At the minimum the outer arc is shown empty with no gradient, so there is no
            // progress to colour.
            if (temperatureSetting == minTemp) {
                outerSeek.setProgressGradient(0,0);
                outerSeek.setProgress(0);
            } else {
                outerSeek.setProgressGradient(startGradient, endGradient);
            }
            // The direction flag is only logged by updateSeekProgress, so false has no effect on
            // the progress drawn.
            updateSeekProgress(false, temperatureSetting);
            innerSeek.setAlpha(ALPHA_SETTING);
            outerSeek.setAlpha(ALPHA_SETTING);
        }
        temperatureDown.setVisibility(View.VISIBLE);
        temperatureDown.setOnClickListener(this);
        temperatureUp.setVisibility(View.VISIBLE);
        temperatureUp.setOnClickListener(this);
    }

    private void setTemperatureTextView() {

        // Integer truncation picks the format. Increment 0.5 gives 5, and 5 / 5 = 1, so one
        // decimal is shown (for example 22.5°). Increment 1.0 gives 10, and 10 / 5 = 2, so the
        // value is rounded to a whole degree (for example 22°).
        int degreeIncrementTimesTen = (int) (fujitsuDevice.getTemperatureIncrement() * 10);
        if ((degreeIncrementTimesTen / 5) == 1) {
            temperatureSettingTextView.setText(String.format(Locale.getDefault(), "%.1f°", temperatureSetting));
        } else {
            temperatureSettingTextView.setText(String.format(Locale.getDefault(), "%.0f°", temperatureSetting)); // Gives an integer as 24
        }
    }

    /**
     * Converts a setpoint into arc steps from the rounded stored minimum. Example: minimum 16,
     * increment 0.5, setpoint 22 gives (22 − 16) / 0.5 = 12. A setpoint equal to the device's
     * minimum forces both arcs to 0.
     */
    private void updateSeekProgress(boolean increment, float temperatureSetting) {

        float progress = (temperatureSetting - Math.round(minTemperature)) / fujitsuDevice.getTemperatureIncrement();

        Log.e(LOG_TAG, "Progress " + progress + " Increment " + increment);

        float minTemp = fujitsuDevice.getMinTemperature();
        if (temperatureSetting == minTemp) {
            innerSeek.setProgress(0);
            outerSeek.setProgress(0);
        } else {
            innerSeek.setProgress(progress);
            outerSeek.setProgress(progress);
        }
    }


    // use this method to show, hide and handle tapping on demand control icon
    private boolean enableDemandControl() {
        boolean result = false ;
        // The demand control icon follows the device's demand control flag; the return value feeds
        // the status area's clickability.
        if (!fujitsuDevice.isDemandControl()) {
            demandControlIcon.setVisibility(View.GONE);
        } else {
            demandControlIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * The economy status icon is always hidden here and never counts toward making the status area
     * clickable.
     */
    private boolean enableEconomyMode() {
        boolean result = false ;
        economyModeIcon.setVisibility(View.GONE);
        return result;
    }

    /**
     * An error code of 0 hides the icon; any other code shows it and makes it open the error
     * dialog. buildLayout calls this after enableUserInput and ignores the return value.
     */
    private boolean enableErrorCode() {
        boolean result = false ;
        if (fujitsuDevice.getErrorCode() == 0x00) {
            this.hideErrorCode();
        } else {
            errorIcon.setEnabled(true);
            errorIcon.setOnClickListener(this);
            errorIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * Removing the listener and disabling the button keeps a hidden error icon from reacting to
     * taps.
     */
    private void hideErrorCode() {
        errorIcon.setVisibility(View.GONE);
        errorIcon.setOnClickListener(null);
        errorIcon.setClickable(false);
        errorIcon.setEnabled(false);
    }

    private boolean enableWeeklyTimer() {
        boolean result = false ;
        if (!fujitsuDevice.isWeeklyTimerActive()) {
            weeklyTimerIcon.setVisibility(View.GONE);
        } else {
            weeklyTimerIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    private boolean enableProhibitionOpStatus() {
        boolean result = false ;
        // Each status-bit check below asks OpStatus for the matching entries in the snapshot and
        // shows its icon only when the result is not empty.
        if (OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).isEmpty()) {
            rcProhibitionIcon.setVisibility(View.GONE);
        } else {
            rcProhibitionIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableFilterOpStatus() {
        boolean result = false ;
        if (OpStatus.getFilerOpStatusforIcons(deviceOpStatus).isEmpty()) {
            filterIcon.setVisibility(View.GONE);
        } else { // show the filter icon
            filterIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableOilRecoveryOpStatus() {
        boolean result = false ;
        // Unlike the list-based checks above, this tests a single named flag against the snapshot.
        boolean oilRecovery = (OpStatus.isOpStatusPresent(OpStatus.OIL_RECOVERY_OPERATION_START_DISPLAY, deviceOpStatus));
        if (!oilRecovery) {
            oilRecoveryIcon.setVisibility(View.GONE);
        } else {
            oilRecoveryIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableDefrostOpStatusTypeB() {
        boolean result = false ;
        if (OpStatus.getDefrostOpstatusforIconsTypeB(deviceOpStatus).isEmpty()) {
            defrostIconTypeB.setVisibility(View.GONE);
        } else { // show the defrost icon
            defrostIconTypeB.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableDefrostOpStatusTypeA() {
        boolean result = false ;
        if (OpStatus.getDefrostOpstatusforIconsTypeA(deviceOpStatus).isEmpty()) {
            defrostIconTypeA.setVisibility(View.GONE);
        } else { // show the defrost icon
            defrostIconTypeA.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableModeMismatch() {
        boolean result = false ;
        if (OpStatus.getModeMismatch(deviceOpStatus).isEmpty()) {
            modeMismatch.setVisibility(View.GONE);
        } else {
            modeMismatch.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableRemoteControlOpStatus() {
        boolean result = false ;
        if (OpStatus.getRemoteControlOpstatusforIcons(deviceOpStatus).isEmpty()) {
            remoteControlIcon.setVisibility(View.GONE);
        } else { // show the remote Control Status icon
            remoteControlIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableSetbackSetupOpStatus() {
        boolean result = false ;
        if (OpStatus.getSetbackSetupOpStausforIcons(deviceOpStatus).isEmpty()) {
            setbackSetupIcon.setVisibility(View.GONE);
        } else { // show the setup Icon
            setbackSetupIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }

    private boolean enableOilRecoveryStatusAndDifferent() {
        boolean result = false ;
        // This reads fresh bits from the device rather than the deviceOpStatus snapshot used by
        // the other checks.
        if (OpStatus.isOpStatusPresent(OpStatus.OIL_STATUS_AND_DIFFERENT_DEVICE_B, fujitsuDevice.getOpStatusBits())) {
            defrostIconTypeB.setVisibility(View.VISIBLE);
            result = true;
        } else {
            defrostIconTypeB.setVisibility(View.GONE);
        }
        return result ;
    }

    private boolean enableFilterReset() {
        boolean result = false ;
        // Runs after enableFilterOpStatus in buildOpStatusLayout and writes the same icon, so the
        // device's filter reset flag decides the filter icon in the end.
        if (!fujitsuDevice.getFilterSignResetDisplay()) {
            filterIcon.setVisibility(View.GONE);
        } else { // show the filter icon
            filterIcon.setVisibility(View.VISIBLE);
            result = true;
        }
        return result ;
    }


    // Handle changes in isChecked state of power switch here
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            case R.id.power_switch:
                // isPressed separates a user toggle from setChecked calls made while building the
                // layout. Device polling is stopped before the power request is sent.
                if(powerSwitch.isPressed()) { // We handle only those events that are raised from a user interaction and not programmatically
                    fujitsuDevice.stopPolling();
                    Log.e(LOG_TAG, "Previous op mode " + fujitsuDevice.getOpMode());
                    handlePowerToggle(buttonView);
                }
                break;
        }
    }

    private void handlePowerToggle(CompoundButton button) {
        Log.e(LOG_TAG, "Handling power toggle, is it checked ? " + button.isChecked());
        // The switch's new state is the request: checked asks to power on, unchecked to power off.
        // Results come back through onDeviceStartUpCompleted and onDeviceTurnedOff.
        if(button.isChecked()) {
            startUpUtils.toggleDevice(true);
        } else {
            startUpUtils.toggleDevice(false);
        }
    }

    // This method handles seek progress for both inner and outer seek bars of the SeekArc
    // Progress changes only when temperature change is valid. The user
    // perceives progress as a change in temperature
    @Override
    public void onProgressChanged(SeekArc seekArc, float progress, boolean fromUser) {
        // Only user drags count. The dragged arc's progress is copied to the other arc, but only
        // when it lands on a whole increment inside the range, so both arcs move in whole steps
        // together. At 0 the outer gradient is cleared so an empty arc is not coloured.
        if (fromUser) {
            Log.e(LOG_TAG, "progress changed " + progress);
            if (enoughProgressToMakeIncrementJump(progress)) {
                if (seekArc == innerSeek) {
                    if (progress == 0) {
                        outerSeek.setProgress(progress);
                        outerSeek.setProgressGradient(0, 0);
                    } else {
                        outerSeek.setProgress(progress);
                        outerSeek.setProgressGradient(startGradient, endGradient);
                    }
                } else  {
                    innerSeek.setProgress(progress);
                }
                setTemperatureTextView();
            }
        }
    }

    /**
     * Checks whether the dragged progress lands on a whole temperature
     * increment away from the current setting, within the device's
     * min and max temperature. If it does, the temperature setting is
     * moved to the dragged temperature.
     * @return True if the temperature setting was changed
     */
    private boolean enoughProgressToMakeIncrementJump(float progress) {
        boolean result = false ;
        float degreeIncrement = fujitsuDevice.getTemperatureIncrement();
        int degreeIncrementTimesTen = (int) (degreeIncrement * 10) ;
        float progressTemp = progress * degreeIncrement;
        float userDragToTemp = progressTemp + minTemperature;
        float deltaTemp = userDragToTemp - temperatureSetting;
        if (deltaTemp == 0 || deltaTemp < 0 && temperatureSetting == minTemperature ||
                deltaTemp > 0 && temperatureSetting == maxTemperature) {
          // Returns false
          // We don't do anything since we are past the boundaries
          // set by the device for min and max temp
        } else {
            int progressTempTimesTen = (int) (progressTemp * 10);
            if (progressTempTimesTen % degreeIncrementTimesTen == 0) {
                temperatureSetting = userDragToTemp;
                result = true;
            }
        }
        return result ;
    }

    @Override
    public void onStartTrackingTouch(SeekArc seekArc) {
        Log.e(LOG_TAG, "started tracking");
        // Cancelling the debounced adjust_temperature update lets a drag override a button step
        // that has not been sent yet, so two different values are not sent.
        userTouchSeekArc = true ;
        PropertyManager.getInstance(AgileLinkApplication.getAppContext()).cancelPropertyUpdate("adjust_temperature");
    }


    @Override
    public void onStopTrackingTouch(SeekArc seekArc) {
        Log.e(LOG_TAG, "Stop tracking");
        // Letting go on the cloud's own value just rebuilds the layout. Any other value is marked
        // pending, committed to seekProgress and sent, with the wait dialog shown until
        // onTemperatureUpdated reports the result.
        if (temperatureSetting == dataModel.getTemperatureSetting(AgileLinkApplication.getAppContext(), fujitsuDevice)) {
            buildLayout("onStopTrackingTouch");
        } else {
            temperatureSettingPending = true;
            MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            seekProgress = temperatureSetting;
            adjustTemperatureUtils.setTemperatureSetting(temperatureSetting, false);
        }

    }

    @Override
    public void onTemperatureChanged(boolean changed) {
        // A false flag means nothing changed and the layout is left as it is.
        if (changed) {
            Log.e(LOG_TAG, "Okay temperature has changed on the cloud update values");
            buildLayout("onTemperatureChanged:");
        }
    }

    @Override
    public void onTemperatureUpdated(boolean isRunning, boolean success) {
        // While the update is running the wait dialog is shown unless one is already up. When it
        // finishes, pending and drag state are cleared before the rebuild, so
        // enableTemperatureSetting reads the cloud value again. A failure also shows the
        // not-responding dialog.
        if (isRunning) {
            if (!MainActivity.getInstance().isWaitDialogUp()) {
                MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
            }
        } else {
            temperatureSettingPending = false;
            userTouchSeekArc = false ;
           if (success) {
                MainActivity.getInstance().dismissWaitDialog();
                Log.d(LOG_TAG, "Temperature updated successfully");
            } else {
                Log.d(LOG_TAG, "Temperature update failed");
                userTouchSeekArc = false ;
                MainActivity.getInstance().dismissWaitDialog();
                MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
            }
            buildLayout("onTemperatureUpdated:");
        }
    }

    @Override
    public void onOpModeChanged(int opMode) {
        Log.e(LOG_TAG, "Op Mode changed to " + opMode);
        // A cloud-side mode change redraws only the mode-dependent views; the status icons are
        // left as they are.
        buildOpModeLayout(opMode);
    }

    @Override
    public void onOpModeUpdated(boolean success, int opMode) {
        // Input is re-enabled whatever the outcome. On failure the helper is reset to the device's
        // actual mode before redrawing, so the next request starts from the real state.
        enableUserInput();
        if (success) {
            MainActivity.getInstance().dismissWaitDialog();
        }   else {
            opModeUtils.setCurrentOpMode(fujitsuDevice.getOpMode());
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
        }
        buildOpModeLayout(opMode);
    }

    @Override
    public void onDeviceStartUpCompleted(boolean isRunning, boolean success) {
        // The wait dialog is shown only once for the running phase. Success and failure both
        // dismiss it and rebuild, and failure also shows an alert naming the device and the "on"
        // action.
        if (isRunning) {
            if(!MainActivity.getInstance().isWaitDialogUp()) {
                MainActivity.getInstance().showWaitDialog(R.string.powering_on_device, R.string.please_wait);
            }
        } else {
            if (success) {
                MainActivity.getInstance().dismissWaitDialog();
                buildLayout("onDeviceStartUpCompleted:");
            }
            else {
                MainActivity.getInstance().dismissWaitDialog();
                Log.d(LOG_TAG, "Failed to turn on device");
                String title = getStringFromResources(R.string.error);
                String message = String.format(Locale.getDefault(), "%s\n\n%s",
                        String.format(getStringFromResources(R.string.failed_to_turn_off_on), fujitsuDevice.getDeviceName(), getStringFromResources(R.string.on)),
                        getStringFromResources(R.string.reset_power_state)
                );
                MainActivity.getInstance().showAlertDialog(title, message, true);
                buildLayout("onDeviceStartUpCompleted:");
            }
        }
    }

    /**
     * Returns an empty string when there is no application context or the lookup throws, so the
     * alert messages still format without resources.
     */
    private String getStringFromResources(int res) {
        String result = "";
        if(AgileLinkApplication.getAppContext() != null) {
            try {
                result = AgileLinkApplication.getAppContext().getString(res);
            } catch(Exception e) {
                Log.e(LOG_TAG, "Exception while trying to get a string", e);
            }
        }
        return result;
    }

    @Override
    public void onDeviceTurnedOff(boolean turnedOff) {
        // The wait dialog is dismissed whatever the outcome. On success the helper is told the
        // mode is now 0, so it matches the off layout built next; on failure an alert names the
        // device and the "off" action.
        Log.d(LOG_TAG, turnedOff?"Turned off device":"Failed to turn off device");
        // Dismiss the dialog since operation has been completed
        MainActivity.getInstance().dismissWaitDialog();
        if(!turnedOff) {
            String title = getStringFromResources(R.string.error);
            String message = String.format(Locale.getDefault(), "%s\n\n%s",
                    String.format(getStringFromResources(R.string.failed_to_turn_off_on), fujitsuDevice.getDeviceName(), getStringFromResources(R.string.off)),
                    getStringFromResources(R.string.reset_power_state)
            );
            MainActivity.getInstance().showAlertDialog(title, message, true);
        }
        else if (opModeUtils != null) {
            opModeUtils.setCurrentOpMode(0);
        }
        buildLayout("onDeviceTurnedOff:");
    }

    @Override
    public void onOpStatusChanged(boolean changed) {
        // Only the status icons are rebuilt; the mode and temperature views are left as they are.
        if (changed) {
            Log.d(LOG_TAG, "OpStatusBits updated");
            buildOpStatusLayout();
        }
    }

    @Override
    public void onFetchedRoomTemperature(boolean isFetching) {
        // When fetching starts the icon is swapped for the text view and the dots animation
        // begins; a false flag changes nothing.
        if (isFetching) {
            // To show the text view
            this.makeRoomTempVisible();
            this.updateDotView();
        }
    }

    /**
     * The text and the icon are mutually exclusive: only one is visible at a time, and only the
     * icon takes taps.
     */
    private void makeRoomTempVisible() {
        roomTemperatureIcon.setVisibility(View.GONE);
        roomTemperatureIcon.setOnClickListener(null);
        roomTemperature.setVisibility(View.VISIBLE);
    }

    private void makeRoomTempInvisible() {
        roomTemperature.setVisibility(View.GONE);
        roomTemperatureIcon.setVisibility(View.VISIBLE);
        roomTemperatureIcon.setOnClickListener(this);
    }


    /**
     * Starts the dots from a one-dot state and schedules updateDotTextView after 500 ms. That
     * method reposts the same runnable, so the cycle keeps going until the handler is cleared.
     */
    private void updateDotView() {
        roomTemperature.setText(".  ");
        roomTemperatureIcon.setVisibility(View.GONE);
        roomTemperatureIcon.setOnClickListener(null);
        dotChangeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDotTextView(this);
            }
        }, 500);
    }

    @Override
    public void onRoomTemperatureUpdated(boolean isShowTempValue, String value) {
        // Either outcome stops the dots animation first. A value to show replaces the dots;
        // otherwise the view returns to the tappable icon.
        if (isShowTempValue) {
            dotChangeHandler.removeCallbacksAndMessages(null);
            roomTemperature.setText(value);
            roomTemperature.setOnClickListener(null);
            roomTemperature.setAlpha(ALPHA_SETTING);
        } else {
            dotChangeHandler.removeCallbacksAndMessages(null);
            makeRoomTempInvisible();
        }
    }

    /**
     * Advances the dots one step every 500 ms: one dot, then two, then three, then back to one.
     * Any other text, such as three dots, restarts at one dot. Each step reposts the same
     * runnable.
     */
    private void updateDotTextView(Runnable runnable) {
        String roomTemperatureText = roomTemperature.getText().toString();
        switch (roomTemperatureText) {
            case ".  " :
                roomTemperature.setText(".. ");
                dotChangeHandler.postDelayed(runnable, 500);
                break;
            case ".. " :
                roomTemperature.setText("...");
                dotChangeHandler.postDelayed(runnable, 500);
                break;
            default:
                roomTemperature.setText(".  ");
                dotChangeHandler.postDelayed(runnable, 500);
                break;
        }
    }

    @Override
    public void onModeChanged(String property, boolean success) {
        // Closes the wait dialog opened by toggleEconomyMode whatever the result. Success redraws
        // the mode buttons from the device's flags; failure shows the not-responding dialog.
        MainActivity.getInstance().dismissWaitDialog();
        if (success) {
            showPowerfulMode();
        } else {
            Log.e(LOG_TAG, "failed to update property, showing dialog " + property);
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
        }
    }

    @Override
    public void featureProhibitionActive(String property) {
        // Nothing to do in this fragment
    }

    @Override
    public void onFeatureFunctionUpdated(String propertyName) {
        Log.d(LOG_TAG, "feature updated on the cloud " + propertyName);
        showPowerfulMode();
    }

    @Override
    public void onErrorCodeChanged() {
        // Build the layout as error code has changed
        buildLayout("onErrorCodeChanged:");
    }

    @Override
    public void onPropertyChanged(boolean changed) {
        // Rebuilds the whole layout whatever the flag says, so any watched property change is
        // shown.
        buildLayout("onPropertyChanged:");
    }
}
