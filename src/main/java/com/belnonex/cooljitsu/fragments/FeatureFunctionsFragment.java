/*
 * Shows a device's feature switches and its daily OLN schedule, and sends the user's changes to
 * the device. onResume rebuilds every switch from the device state with change listeners detached,
 * then registers with the device and with FeatureFunctionUtils; onPause removes both
 * registrations. A user toggle passes onCheckedChanged, which rejects offline devices and changes
 * not made by touch, then asks FeatureFunctionUtils to toggle a named property, and the result
 * callbacks rebuild the affected switches. The OLN schedule is fetched by a chain of asynchronous
 * calls and cached in a field that the time picker callbacks edit in place and send back to the
 * cloud.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Schedule;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FeatureFunctionUtils;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.cooljitsu.model.RulesErrorMessage;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.threeten.bp.LocalTime;

/***
 * This class takes care of displaying Powerful Mode, Min Heat, Economy Mode and Home Sensor.
 */
public class FeatureFunctionsFragment extends Fragment implements View.OnClickListener,
        AylaDevice.DeviceChangeListener,
        CompoundButton.OnCheckedChangeListener,
        FeatureFunctionUtils.FeatureFunctionsListener,
        TimerUtils.ScheduleListener, TimePickerDialog.OnTimeSetListener {

    private static final String LOG_TAG = "FeatureFunctions";
    /**
     * Created in onCreate with this fragment as its listener, so results of its toggle requests
     * arrive through the FeatureFunctionsListener methods further down.
     */
    FeatureFunctionUtils featureFunctionUtils;
    /**
     * Capability value read from the device and handed to DeviceCapabilitiesUtils; it is re-read
     * at each buildLayout and updateMode so the build methods test the current value rather than
     * the one seen in onCreate.
     */
    int deviceDevCaps;
    //device selected
    FujitsuDevice fujitsuDevice;
    //views
    protected View rootView;
    /**
     * Row containers that the build methods hide with GONE when the device lacks a feature; of
     * these, only the human sensor row is ever set VISIBLE again.
     */
    protected View mPowerfulModeLayout;
    protected View mIndoorFanLayout;
    protected View mMinHeatLayout;
    protected View mEconomyModeLayout;
    protected View mHumanSensorLayout;
    protected View mOutdoorLowNoiseLayout;
    protected Switch powerfulModeSwitch;
    protected Switch indoorFanSwitch;
    protected Switch minHeatSwitch;
    protected Switch economyModeSwitch;
    protected Switch humanSensorSwitch;
    protected TextView powerfulModeSwitchLabel;
    protected TextView indoorFanSwitchLabel;
    protected TextView economyModeSwitchLabel;
    protected TextView humanSensorSwitchLabel;
    protected TextView outdoorLowNoiseSwitchLabel;
    protected TextView outdoorLowNoiseStatusSwitchLabel;
    /**
     * The OLN views from here down are looked up only when the device supports OLN operation, and
     * stay null otherwise.
     */
    protected Switch outdoorLowNoiseSwitch;
    protected Switch outdoorLowNoiseStatusSwitch;
    protected ProgressBar startTimeProgressBar;
    protected ProgressBar endTimeProgressBar;
    protected TextView startTime;
    protected TextView endTime;
    protected Switch coilDrySwitch;
    protected View mCoilDryLayout;
    /**
     * Null until the first successful fetch. It is kept across onPause and onResume, and cleared
     * when fetching its actions or sending an update fails.
     */
    Schedule mOutdoorLowNoiseSchedule;
    /**
     * Set in onClick just before the picker opens and read in onTimeSet to decide which boundary
     * of the schedule the picked time replaces.
     */
    StartTime whichTime;
    protected View startTimeLayout;
    protected View endTimeLayout;


    /**
     * Selects which boundary of the daily schedule the time picker edits, including the end time.
     */
    private enum StartTime {START_TIME, END_TIME}

    /**
     * Takes effect only if called before onCreate; otherwise onCreate falls back to the data
     * model's current device.
     */
    public void setFujitsuDevice(FujitsuDevice fujitsuDevice) {
        this.fujitsuDevice = fujitsuDevice;
    }

    /**
     * The device is stored in a field, not in the fragment arguments, so an instance created by
     * the no-argument constructor gets its device from the data model in onCreate.
     */
    public static FeatureFunctionsFragment newInstance(FujitsuDevice fujitsuDevice) {

        FeatureFunctionsFragment fragment = new FeatureFunctionsFragment();
        fragment.setFujitsuDevice(fujitsuDevice);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method dereferences fujitsuDevice, so one of the two sources has to supply a
        // device here.
        if (fujitsuDevice == null) {
            fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        }
        deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        featureFunctionUtils = new FeatureFunctionUtils(fujitsuDevice, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initControls must run after inflation and before onResume, because buildLayout and the
        // OLN methods use the views it looks up.
        rootView = inflater.inflate(R.layout.fragment_feature_functions, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.menu_feature));
        initControls();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up any device changes made while the fragment was
        // paused, before device callbacks resume.
        buildLayout();
        featureFunctionUtils.startListening(this);
        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both registrations are dropped so device and feature callbacks stop rebuilding a paused
        // screen.
        featureFunctionUtils.stopListening();
        stopListening();
    }

    /**
     * Registers for deviceChanged, deviceError and deviceLanStateChanged on the wrapped device.
     */
    public void startListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
    }

    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
        }
    }

    /**
     * Looks up views and hides rows by device type and capabilities. Change listeners for the main
     * feature switches are attached later by enableCheckChangedListeners; only the two OLN
     * switches get theirs here, along with the click handlers of the two time rows.
     */
    private void initControls() {
        mEconomyModeLayout = rootView.findViewById(R.id.energy_feature);
        mMinHeatLayout = rootView.findViewById(R.id.min_heat_layout);
        mHumanSensorLayout = rootView.findViewById(R.id.human_sensor_layout);
        mIndoorFanLayout = rootView.findViewById(R.id.indoor_fan_layout);
        mPowerfulModeLayout = rootView.findViewById(R.id.powerful_switch_layout);
        powerfulModeSwitch = (Switch) rootView.findViewById(R.id.powerful_switch);
        powerfulModeSwitchLabel = (TextView) rootView.findViewById(R.id.powerful_label);
        coilDrySwitch = (Switch) rootView.findViewById(R.id.coil_dry_switch);
        mCoilDryLayout = rootView.findViewById(R.id.coil_dry_switch_layout);
        // Devices that are not type A lose the indoor fan and min heat rows, and their three
        // switch and label fields stay null; every later use of those fields is guarded by
        // isDeviceTypeA.
        if (!fujitsuDevice.isDeviceTypeA()) {
            rootView.findViewById(R.id.indoor_fan_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.min_heat_layout).setVisibility(View.GONE);
        } else {
            indoorFanSwitch = (Switch) rootView.findViewById(R.id.indoor_fan_switch);
            indoorFanSwitchLabel = (TextView) rootView.findViewById(R.id.indoor_fan_label);
            minHeatSwitch = (Switch) rootView.findViewById(R.id.min_heat_switch);

        }
        economyModeSwitch = (Switch) rootView.findViewById(R.id.economy_switch);
        economyModeSwitchLabel = (TextView) rootView.findViewById(R.id.economy_label);
        humanSensorSwitch = (Switch) rootView.findViewById(R.id.human_sensor_switch);
        humanSensorSwitchLabel = (TextView) rootView.findViewById(R.id.human_sensor_switch_label);
        // The coil dry state is also applied here; buildCoilDryLayout applies it again on each
        // resume.
        if (DeviceCapabilitiesUtils.isCoilDrySupported(fujitsuDevice.getDeviceCapabilities())) {
            coilDrySwitch.setChecked(fujitsuDevice.getCoilDry());
        } else {
            mCoilDryLayout.setVisibility(View.GONE);
        }

        //oln properties
        mOutdoorLowNoiseLayout = rootView.findViewById(R.id.outdoor_low_noise_layout);
        if (DeviceCapabilitiesUtils.isOlnOperationSupported(fujitsuDevice.getDeviceCapabilities())) {
            //Outdoor Low Noise
            outdoorLowNoiseSwitch = (Switch) rootView.findViewById(R.id.outdoor_noise_switch);
            // Both OLN switches keep this fragment as their listener from now on; buildOlnLayout
            // and disableOLNLayout detach it only around their own setChecked calls.
            outdoorLowNoiseStatusSwitch = (Switch) rootView.findViewById(R.id.oln_status_switch);
            outdoorLowNoiseSwitchLabel = (TextView) rootView.findViewById(R.id.outdoor_noise_label);
            outdoorLowNoiseStatusSwitchLabel = (TextView) rootView.findViewById(R.id.oln_status_label);
            startTimeLayout = rootView.findViewById(R.id.start_time_layout);
            startTime = (TextView) rootView.findViewById(R.id.start_time);
            endTimeLayout = rootView.findViewById(R.id.end_time_layout);
            endTime = (TextView) rootView.findViewById(R.id.end_time);
            startTimeProgressBar = (ProgressBar) rootView.findViewById(R.id.start_time_progress_bar);
            endTimeProgressBar = (ProgressBar) rootView.findViewById(R.id.end_time_progress_bar);
            // Clicks on the time rows go to onClick, which checks the rules before opening the
            // picker.
            startTimeLayout.setOnClickListener(this);
            endTimeLayout.setOnClickListener(this);
            outdoorLowNoiseSwitch.setOnCheckedChangeListener(this);
            outdoorLowNoiseStatusSwitch.setOnCheckedChangeListener(this);
        } else {
            mOutdoorLowNoiseLayout.setVisibility(View.GONE);
        }
    }

    private void enableUserInput() {
        enableCheckChangedListeners();
    }

    private void disableUserInput() {
        disableCheckChangedListeners();
    }

    /**
     * Undoes disableCheckChangedListeners. The human sensor switch is wired only when detection is
     * supported and the type A switches only on type A devices, matching the views initControls
     * looked up. The OLN switches are not touched here.
     */
    private void enableCheckChangedListeners() {
        coilDrySwitch.setFocusable(true);
        coilDrySwitch.setOnCheckedChangeListener(FeatureFunctionsFragment.this);
        powerfulModeSwitch.setFocusable(true);
        powerfulModeSwitch.setOnCheckedChangeListener(FeatureFunctionsFragment.this);
        if (fujitsuDevice.checkIfHumanDetIsSupported()) {
            humanSensorSwitch.setFocusable(true);
            humanSensorSwitch.setOnCheckedChangeListener(FeatureFunctionsFragment.this);
        }
        if (fujitsuDevice.isDeviceTypeA()) {
            indoorFanSwitch.setFocusable(true);
            indoorFanSwitch.setClickable(true);
            minHeatSwitch.setFocusable(true);
            minHeatSwitch.setClickable(true);
            indoorFanSwitch.setClickable(true);
        }
        economyModeSwitch.setFocusable(true);
        economyModeSwitch.setClickable(true);

        //enable all the remaining listeners
        if (fujitsuDevice.isDeviceTypeA()) {
            minHeatSwitch.setOnCheckedChangeListener(this);
            indoorFanSwitch.setOnCheckedChangeListener(this);
        }
        economyModeSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Runs before switches are refreshed from code, so setChecked does not reach onCheckedChanged,
     * and before the powerful, min heat and economy requests, so those switches ignore input until
     * a result callback rebuilds and re-enables them.
     */
    private void disableCheckChangedListeners() {
        coilDrySwitch.setFocusable(false);
        coilDrySwitch.setOnCheckedChangeListener(null);
        powerfulModeSwitch.setFocusable(false);
        powerfulModeSwitch.setOnCheckedChangeListener(null);
        if (fujitsuDevice.checkIfHumanDetIsSupported()) {
            humanSensorSwitch.setFocusable(false);
            humanSensorSwitch.setOnCheckedChangeListener(null);
        }
        if (fujitsuDevice.isDeviceTypeA()) {
            indoorFanSwitch.setFocusable(false);
            indoorFanSwitch.setClickable(false);
            minHeatSwitch.setFocusable(false);
            minHeatSwitch.setClickable(false);
            minHeatSwitch.setOnCheckedChangeListener(null);
            indoorFanSwitch.setOnCheckedChangeListener(null);
        }
        economyModeSwitch.setOnCheckedChangeListener(null);
        economyModeSwitch.setFocusable(false);
        economyModeSwitch.setClickable(false);
    }

    /**
     * Refreshes every feature row from the cached device state between detaching and reattaching
     * the listeners, then draws or fetches the OLN schedule. It runs on resume, on each property
     * change of this device, and after a failed or prohibited toggle.
     */
    private void buildLayout() {
        disableCheckChangedListeners();
        // Re-read so that a capability change since onCreate decides which rows show.
        deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        buildCoilDryLayout();
        buildPowerfulLayout();
        buildIndoorFanLayout();
        buildMinHeatLayout();
        buildHumanSensorLayout();
        buildEcoLayout();
        enableCheckChangedListeners();
        startFetchForOLN();

    }

    /**
     * The schedule is fetched while no copy is cached. Later resumes rebuild from the cached
     * copy. The first fetch chains time zone, then schedule by name, then actions, then the
     * layout, and each step starts only from the previous step's success.
     */
    private void startFetchForOLN() {
        // Devices without OLN support skip the whole OLN path; their OLN views are null.
        if (DeviceCapabilitiesUtils.isOlnOperationSupported(fujitsuDevice.getDeviceCapabilities())) {
            //fetch daily schedule only if it is null
            if (mOutdoorLowNoiseSchedule != null) {
                buildOlnLayout();
            } else {
                fetchTimeZone();
            }
        }
    }

    /**
     * Fetch time zone for the device. On success, make a call to fetch schedules.
     */
    private void fetchTimeZone() {

        // Without the cloud service available nothing is fetched and the OLN rows are shown
        // disabled with the device's cached status.
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            Response.Listener<AylaTimeZone> successListener = new Response.Listener<AylaTimeZone>() {
                @Override
                public void onResponse(AylaTimeZone response) {
                    // isAdded guards the getString and getResources calls below, which need an
                    // attached fragment; a response arriving after detach is dropped.
                    if (response != null && isAdded()) {
                        // A zone response without an id still lets the chain continue, with UTC
                        // set as the device zone and an error alert shown.
                        if (response.tzId == null) {
                            fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone("UTC"));
                            MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                                    String.format(Locale.getDefault(), "%s\n\n%s", getString(R.string.get_time_zone_failed),
                                            getString(R.string.please_try_again_later)), true);
                        } else {
                            fujitsuDevice.setDeviceTimeZone(TimeZone.getTimeZone(response.tzId));
                        }
                        // The schedule is fetched only when none is cached; otherwise the cached
                        // copy is drawn with the newly set zone.
                        if (mOutdoorLowNoiseSchedule == null) {
                            fetchOlnScheduleByName();
                        } else {
                            buildOlnLayout();
                        }
                    }
                }
            };

            ErrorListener errorListener = new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    if (!isAdded()) {
                        return;
                    }
                    showOlnInformationFetchFailureDialog(true);
                    disableOLNLayout();
                }
            };
            fujitsuDevice.getDevice().fetchTimeZone(successListener, errorListener);
        } else {
            AylaLog.e(LOG_TAG, "fetchTimeZone: not fetching when Ayla service is not available");
            disableOLNLayout();
        }
    }

    /**
     * Method used to disable the oln layout.
     */
    private void disableOLNLayout() {
        // The status switch is refreshed with its listener detached so the refresh is not sent as
        // a user change; the schedule switch is disabled and greyed, and the progress bars give
        // way to the time texts.
        outdoorLowNoiseStatusSwitch.setOnCheckedChangeListener(null);
        outdoorLowNoiseStatusSwitch.setChecked(fujitsuDevice.getOlnCurrentStatus());
        outdoorLowNoiseStatusSwitch.setOnCheckedChangeListener(this);
        outdoorLowNoiseSwitch.setEnabled(false);
        outdoorLowNoiseSwitchLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
        startTime.setVisibility(View.VISIBLE);
        endTime.setVisibility(View.VISIBLE);
        startTime.setOnClickListener(null);
        endTime.setOnClickListener(null);
        endTimeProgressBar.setVisibility(View.GONE);
        startTimeProgressBar.setVisibility(View.GONE);
    }

    /**
     * Looks up the schedule named "oln_sched" and wraps it with the device zone, which the time
     * zone step is expected to have set. Success goes on to fetch its actions; a null response
     * ends the chain without caching anything. When the cloud service is unavailable the OLN rows
     * are shown disabled instead.
     */
    private void fetchOlnScheduleByName() {

        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            Response.Listener<AylaSchedule> successListener = new Response.Listener<AylaSchedule>() {
                @Override
                public void onResponse(AylaSchedule response) {
                    if (response != null) {
                        mOutdoorLowNoiseSchedule = new Schedule(response, fujitsuDevice.getDeviceTimeZone());
                        fetchScheduleActions();
                    }
                }
            };
            // Failure leaves the cache as it was before this call and shows the general OLN load
            // message, not the time zone one.
            ErrorListener errorListener = new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    if (!isAdded()) {
                        return;
                    }
                    showOlnInformationFetchFailureDialog(false);
                    disableOLNLayout();
                }
            };
            fujitsuDevice.fetchScheduleByName("oln_sched", successListener, errorListener);
        } else {
            AylaLog.e(LOG_TAG, "fetchOlnScheduleByName: not fetching OLN schedules, Ayla service not available");
            disableOLNLayout();
        }
    }

    /**
     * Fetch schedule actions for the daily schedule.
     */
    private void fetchScheduleActions() {
        // A failure here clears the cached schedule so that the next build fetches it again.
        mOutdoorLowNoiseSchedule.getSchedule().fetchActions(new Response.Listener<AylaScheduleAction[]>() {
            // The actions are stored even when the fragment is detached, so the cache is complete
            // for the next resume; only the drawing needs an attached fragment.
            @Override
            public void onResponse(AylaScheduleAction[] response) {
                mOutdoorLowNoiseSchedule.setScheduleActions(response);
                if (isAdded()) {
                    buildOlnLayout();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mOutdoorLowNoiseSchedule = null;
                if (isAdded()) {
                    showOlnInformationFetchFailureDialog(false);
                    disableOLNLayout();
                }
            }
        });
    }

    /**
     * Builds the layout for OLN.
     */
    private void buildOlnLayout() {
        // The schedule part runs only with the cloud service available and a cached schedule; the
        // status switch part after it always runs, so the status is refreshed even when the
        // schedule is not.
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            if (mOutdoorLowNoiseSchedule != null) {
                // The listener is detached so that reflecting the schedule's active flag is not
                // sent back as a user toggle.
                outdoorLowNoiseSwitch.setOnCheckedChangeListener(null);
                if (mOutdoorLowNoiseSchedule.isActive()) {
                    outdoorLowNoiseSwitch.setChecked(true);
                } else {
                    outdoorLowNoiseSwitch.setChecked(false);
                }
                outdoorLowNoiseSwitch.setOnCheckedChangeListener(this);
                // Each time text is set only when its boundary exists; otherwise the text keeps
                // whatever it showed before.
                if (mOutdoorLowNoiseSchedule.getStartTimeEachDay() != null && mOutdoorLowNoiseSchedule.getStartTimeEachDay().getTime() != null) {
                    startTime.setText(TimerUtils.getTimeEachDayDisplayString(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone(), true));
                }
                if (mOutdoorLowNoiseSchedule.getEndTimeEachDay() != null)
                    endTime.setText(TimerUtils.getTimeEachDayDisplayString(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone(), false));
                startTime.setVisibility(View.VISIBLE);
                endTime.setVisibility(View.VISIBLE);
                startTimeProgressBar.setVisibility(View.GONE);
                endTimeProgressBar.setVisibility(View.GONE);
                // Unlike the status switch below, the schedule switch is enabled only when the
                // device is online; LAN mode alone is not enough.
                outdoorLowNoiseSwitch.setEnabled(fujitsuDevice.isOnline());
                outdoorLowNoiseSwitchLabel.setTextColor(fujitsuDevice.isOnline() ? getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
            }
        }

        outdoorLowNoiseStatusSwitch.setOnCheckedChangeListener(null);
        outdoorLowNoiseStatusSwitch.setChecked(fujitsuDevice.getOlnCurrentStatus());
        outdoorLowNoiseStatusSwitch.setOnCheckedChangeListener(this);
        // The status switch accepts input when the device is online or reachable over LAN.
        outdoorLowNoiseStatusSwitch.setEnabled((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()));
        outdoorLowNoiseStatusSwitchLabel.setTextColor((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) ? getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
    }


    /**
     * Gets the current calculated Outdoor Low Noise status based on time zone used and schedules.
     *
     * @return The boolean value indicating the status of OLN.
     */
    private boolean getOlnCurrentStatus() {
        // Needs a cached schedule; the only caller checks for null first. Both boundaries become
        // instants on today's date through getDateTimeObject.
        boolean isOlnInActiveMode = false;
        //get the times, parse time zone
        Calendar startTimeCalendar = generateStartTimeString(mOutdoorLowNoiseSchedule.getSchedule().getStartTimeEachDay());
        AylaLog.d(LOG_TAG, "Start time " + startTimeCalendar.getTime());
        Calendar endTimeCalendar = generateStartTimeString(mOutdoorLowNoiseSchedule.getSchedule().getEndTimeEachDay());
        AylaLog.d(LOG_TAG, "End time " + endTimeCalendar.getTime());
        // currentCalendar only feeds the log line; the comparison uses the instant read from the
        // system clock into dateNow.
        Calendar currentCalendar = new GregorianCalendar();
        currentCalendar.setTimeZone(fujitsuDevice.getDeviceTimeZone());
        Date dateNow = Calendar.getInstance().getTime();
        long currentTimeMS = dateNow.getTime();
        Log.e(LOG_TAG, "date object " + currentCalendar.getTime().toString());
        long startMS = startTimeCalendar.getTime().getTime();
        long endMS = endTimeCalendar.getTime().getTime();
        // When end is before start the window wraps midnight. Example: start 22:00 and end 06:00
        // give active at 23:30 or 05:00 and inactive at 12:00; start 08:00 and end 17:00 give
        // active only between them, both ends included.
        if (endMS < startMS ? (currentTimeMS >= startMS || currentTimeMS <= endMS)
                : (currentTimeMS >= startMS && currentTimeMS <= endMS)) {
            Log.e(LOG_TAG, "current time is in between start and end times");
            isOlnInActiveMode = true;
        } else {
            Log.e(LOG_TAG, "current time is NOT in between start and end times");
            isOlnInActiveMode = false;
        }

        return isOlnInActiveMode;
    }


    /**
     * Flips the switch back after a rejected toggle, so it expects the switch to be showing the
     * rejected state. The listener is detached so the flip is not taken as a new request.
     */
    private void resetChecked(CompoundButton buttonView) {
        //restore mode value
        buttonView.setOnCheckedChangeListener(null);
        buttonView.setChecked(!buttonView.isChecked());
        buttonView.setOnCheckedChangeListener(this);
    }


    /**
     * Listeners stay off until onModeChanged or featureProhibitionActive rebuilds the layout; both
     * of those callbacks dismiss the wait dialog shown here.
     */
    private void updatePowerfulMode(boolean isChecked) {
        disableCheckChangedListeners();
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("powerful_mode", isChecked, this);

    }


    private void updateMinHeat(boolean isChecked) {
        disableCheckChangedListeners();
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("min_heat", isChecked, this);
    }


    private void updateEconomyMode(boolean isChecked) {
        disableCheckChangedListeners();
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("economy_mode", isChecked, this);
    }


    /**
     * This update and the coil dry and human sensor ones leave the switch listeners attached while
     * the request runs.
     */
    private void updateIndoorFan(boolean isChecked) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("indoor_fan_control", isChecked, this);
    }


    private void updateCoilDry(boolean isChecked) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("coil_dry_mode", isChecked, this);

    }


    private void updateHumanSensor(boolean isChecked) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        featureFunctionUtils.toggleMode("human_det_auto_save", isChecked, this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The offline check comes before the press check, so any change reaching this method while
        // the device is neither online nor on LAN is reverted with a toast.
        if (isAdded()) {
            if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
                MakeToast.makeToastString(fujitsuDevice.getDeviceName() + getResources().getString(R.string.offline));
                resetChecked(buttonView);
            } else if (buttonView.isPressed()) {

                switch (buttonView.getId()) {
                    case R.id.powerful_switch:
                        // Powerful mode is refused while coil dry or min heat is on; each refusal
                        // shows an alert, flips the switch back and breaks before the update.
                        if (fujitsuDevice.getCoilDry()) {
                            MainActivity.getInstance().showAlertDialog(getResources().getString(R.string.locked),
                                    getResources().getString(R.string.invalid_powerful_change_coil_dry), true);
                            resetChecked(buttonView);
                            break;
                        }

                        if (fujitsuDevice.getMinHeat()) {
                            String title = getString(R.string.locked);
                            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                                    RulesEngine.getInstance().getPropertyNameLabel("powerful_mode"),
                                    getString(R.string.powerful_mode_invalid_min_heat));
                            MainActivity.getInstance().showAlertDialog(title, message, true);
                            resetChecked(buttonView);
                            break;
                        }
                        updatePowerfulMode(powerfulModeSwitch.isChecked());
                        break;

                    case R.id.min_heat_switch:
                        // Min heat is refused the same way while coil dry is on.
                        if (fujitsuDevice.getCoilDry()) {
                            MainActivity.getInstance().showAlertDialog(getResources().getString(R.string.locked),
                                    getResources().getString(R.string.invalid_minheat_change_coil_dry), true);
                            resetChecked(buttonView);
                            break;
                        }
                        updateMinHeat(isChecked);
                        break;

                    case R.id.economy_switch:
                        updateEconomyMode(isChecked);
                        break;

                    case R.id.indoor_fan_switch:
                        updateIndoorFan(isChecked);
                        break;

                    case R.id.human_sensor_switch:
                        updateHumanSensor(isChecked);
                        break;

                    case R.id.coil_dry_switch:
                        updateCoilDry(isChecked);
                        break;
                    // The two OLN switches go through the rules engine first; the other switches
                    // toggle directly.
                    case R.id.outdoor_noise_switch:
                        checkRulesAndUpdateOLNSchedule(buttonView.isChecked());
                        break;
                    case R.id.oln_status_switch:
                        checkRulesAndUpdateOLNProperty(buttonView.isChecked());
                        break;
                }
            }
        }
    }

    /**
     * The wait dialog is shown before the rules check; on a rule error it is dismissed and the
     * rule's title and message are shown instead of sending the update.
     */
    private void checkRulesAndUpdateOLNProperty(final boolean buttonChecked) {
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        RulesEngine.getInstance().checkRules(fujitsuDevice, "rules_check_oln", null, new RulesEngine.RulesListener() {
            @Override
            public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                if (errorMessage == null) {
                    updateOutdoorLowNoiseProperty(buttonChecked);
                } else {
                    MainActivity.getInstance().dismissWaitDialog();
                    MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(), errorMessage.getMessage(), true);
                }
            }
        });
    }

    /**
     * No wait dialog is shown here; updateSchedule shows it once the rules pass. On a pass the
     * cached schedule's active flag is set first so that the update sends the new value. Also
     * called from updateOutdoorLowNoiseProperty with false while a wait dialog is already showing,
     * which the error branch dismisses.
     */
    private void checkRulesAndUpdateOLNSchedule(final boolean buttonChecked) {

        RulesEngine.getInstance().checkRules(fujitsuDevice, "rules_check_oln", null, new RulesEngine.RulesListener() {
            @Override
            public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                if (errorMessage == null) {
                    mOutdoorLowNoiseSchedule.setActive(buttonChecked);
                    updateSchedule(mOutdoorLowNoiseSchedule, buttonChecked);
                } else {
                    MainActivity.getInstance().dismissWaitDialog();
                    MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(), errorMessage.getMessage(), true);
                }
            }
        });
    }

    /***
     * Method used for updating outdoor low noise property.
     *
     * @param buttonChecked  true or false indicating whether outdoor low noise is on or off which need to be set.
     */
    private void updateOutdoorLowNoiseProperty(final boolean buttonChecked) {
        fujitsuDevice.updateProperty("outdoor_low_noise", buttonChecked, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
                if (success) {
                    // The null check must come first because getOlnCurrentStatus reads the cached
                    // schedule. If the schedule is active and now lies inside its window, the
                    // schedule is also switched off through the rules path and the wait dialog
                    // stays until updateSchedule finishes. Example: active schedule 22:00 to
                    // 06:00, update at 23:00 deactivates it; at 12:00 only the layout is redrawn.
                    if (mOutdoorLowNoiseSchedule != null && getOlnCurrentStatus() &&
                            mOutdoorLowNoiseSchedule.isActive()) {
                        checkRulesAndUpdateOLNSchedule(false);
                    } else {
                        MainActivity.getInstance().dismissWaitDialog();
                        buildOlnLayout();
                    }
                } else {
                    // A failed update redraws the OLN rows so the status switch shows the device's
                    // stored value again.
                    MainActivity.getInstance().dismissWaitDialog();
                    MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
                    buildOlnLayout();
                }
            }

            @Override
            public void onPropertyChanged(String deviceKey) {

            }
        });
    }

    /**
     * Redraws only the rows tied to the named property, with listeners detached. Powerful and
     * economy changes redraw both of those rows; an unknown name redraws nothing but still
     * reattaches the listeners.
     */
    private void updateMode(String propertyName) {
        deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        disableCheckChangedListeners();
        switch (propertyName) {
            case "powerful_mode":
                buildPowerfulLayout();
                buildEcoLayout();
                break;
            case "min_heat":
                buildMinHeatLayout();
                break;
            case "economy_mode":
                buildEcoLayout();
                buildPowerfulLayout();
                break;
            case "indoor_fan_control":
                buildIndoorFanLayout();
                break;
            case "human_det_auto_save":
                buildHumanSensorLayout();
                break;

            case "coil_dry_mode":
                buildCoilDryLayout();
                break;
            default:
                break;
        }

        enableCheckChangedListeners();
    }

    /**
     * Like the other build methods below, this is called only between disableCheckChangedListeners
     * and enableCheckChangedListeners, so its setChecked calls do not reach onCheckedChanged.
     */
    private void buildCoilDryLayout() {
        if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps)) {
            coilDrySwitch.setChecked(fujitsuDevice.getCoilDry());
        } else {
            mCoilDryLayout.setVisibility(View.GONE);
        }
    }


    /**
     * While min heat is on the switch is shown off whatever the stored powerful value; the row is
     * greyed and disabled unless the device is online or on LAN.
     */
    private void buildPowerfulLayout() {

        if (DeviceCapabilitiesUtils.isPowerfulSupported(deviceDevCaps)) {
            if (fujitsuDevice.getMinHeat()) {
                powerfulModeSwitch.setChecked(false);
            } else {
                powerfulModeSwitch.setChecked(fujitsuDevice.getPowerfulMode());
            }
            powerfulModeSwitch.setEnabled(fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive());
            powerfulModeSwitchLabel.setTextColor((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) ? getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
        } else {
            mPowerfulModeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The row shows only for type A devices with the capability; unlike the other rows, its
     * enabled state does not follow connectivity.
     */
    private void buildMinHeatLayout() {
        if (DeviceCapabilitiesUtils.isMinHeatSupported(deviceDevCaps) && fujitsuDevice.isDeviceTypeA()) {
            minHeatSwitch.setChecked(fujitsuDevice.getMinHeat());
        } else {
            mMinHeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The only row that can become visible again, since it is set VISIBLE whenever detection is
     * supported.
     */
    private void buildHumanSensorLayout() {

        if (fujitsuDevice.checkIfHumanDetIsSupported()) {
            mHumanSensorLayout.setVisibility(View.VISIBLE);
            humanSensorSwitch.setChecked(fujitsuDevice.getHumanSensor());
            humanSensorSwitch.setEnabled(fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive());
            humanSensorSwitchLabel.setTextColor((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) ? getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
        } else {
            mHumanSensorLayout.setVisibility(View.GONE);
        }
    }

    private void buildIndoorFanLayout() {
        if (DeviceCapabilitiesUtils.isIndoorFanSupported(deviceDevCaps) && fujitsuDevice.isDeviceTypeA()) {
            indoorFanSwitch.setChecked(fujitsuDevice.getIndoorFanOn());
            indoorFanSwitch.setEnabled(fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive());
            indoorFanSwitchLabel.setTextColor((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) ?
                    getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
        } else {
            mIndoorFanLayout.setVisibility(View.GONE);
        }
    }


    /**
     * While min heat or coil dry is on the switch is shown off whatever the stored economy value.
     */
    private void buildEcoLayout() {
        if (DeviceCapabilitiesUtils.isEconomyModeSupported(deviceDevCaps)) {
            if (fujitsuDevice.getMinHeat() || fujitsuDevice.getCoilDry()) {
                economyModeSwitch.setChecked(false);
            } else {
                economyModeSwitch.setChecked(fujitsuDevice.getEconomyMode());
            }
            economyModeSwitch.setEnabled(fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive());
            economyModeSwitchLabel.setTextColor((fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) ? getResources().getColor(R.color.secondary_text) : getResources().getColor(android.R.color.darker_gray));
        } else {
            mEconomyModeLayout.setVisibility(View.GONE);
        }
    }


    /**
     * The time rows respond only when the device is online and the cloud service is available.
     * With LAN alone the click does nothing and shows no toast; with neither, the offline toast is
     * shown.
     */
    @Override
    public void onClick(final View v) {
        if (fujitsuDevice.isOnline() || fujitsuDevice.getDevice().isLanModeActive()) {
            if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available) && fujitsuDevice.isOnline()) {

                RulesEngine.getInstance().checkRules(fujitsuDevice, "rules_check_oln", null, new RulesEngine.RulesListener() {
                    @Override
                    public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                        if (errorMessage == null) {
                            // whichTime is stored before the picker opens because onTimeSet reads
                            // it when the picked time returns.
                            switch (v.getId()) {
                                case R.id.start_time_layout:
                                    whichTime = StartTime.START_TIME;
                                    showTimePicker(whichTime);
                                    break;
                                case R.id.end_time_layout:
                                    whichTime = StartTime.END_TIME;
                                    showTimePicker(whichTime);
                                    break;
                            }
                        } else {
                            MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(), errorMessage.getMessage(), true);
                        }
                    }
                });
            }
        } else {
            MakeToast.makeToastString(fujitsuDevice.getDeviceName() + getResources().getString(R.string.offline));
        }
    }


    /**
     * Method used to display the time picker.
     *
     * @param whichTime indicates where click is made for start time or end time
     */
    private void showTimePicker(StartTime whichTime) {
        // Without a cached schedule the picker is not shown; spinners replace the time texts and
        // the fetch by name restarts, whose success path redraws through fetchScheduleActions and
        // buildOlnLayout.
        LocalTime selectedTime = null;
        if (mOutdoorLowNoiseSchedule == null || mOutdoorLowNoiseSchedule.getSchedule() == null) {
            AylaLog.e(LOG_TAG, "Unexpected Error occurred, retry fetching schedule");
            startTime.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);
            startTimeProgressBar.setVisibility(View.VISIBLE);
            endTimeProgressBar.setVisibility(View.VISIBLE);
            fetchOlnScheduleByName();
            return;
        }
        switch (whichTime) {
            case START_TIME:
                // A missing boundary starts the picker at the phone's current local time;
                // otherwise TimerUtils converts the stored time using the device zone.
                if (mOutdoorLowNoiseSchedule.getStartTimeEachDay() == null) {
                    selectedTime = LocalTime.now();
                } else
                    selectedTime = TimerUtils.getLocalTime(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone());
                break;
            case END_TIME:
                if (mOutdoorLowNoiseSchedule.getEndTimeEachDay() == null) {
                    selectedTime = LocalTime.now();
                } else
                    selectedTime = TimerUtils.getLocalEndTime(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone());
                break;
        }

        // The picked time comes back through onTimeSet on this fragment.
        TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(this, selectedTime);
        dialogFragment.show(getFragmentManager(), null);
    }


    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The old values are kept so that a rejected edit can be restored in the cached schedule.
        String existingStartTime = mOutdoorLowNoiseSchedule.getSchedule().getStartTimeEachDay();
        String existingEndTIme = mOutdoorLowNoiseSchedule.getSchedule().getEndTimeEachDay();
        String startTimeEachDaySelected;
        String endTimeEachDaySelected;
        // The picked time is written into the cached schedule, then its display text is compared
        // with the text shown for the other boundary. Example: if the end row shows exactly the
        // string the new start would display, the old start is restored, an alert is shown and
        // nothing is sent.
        if (whichTime == StartTime.START_TIME) {
            mOutdoorLowNoiseSchedule.getSchedule().setStartTimeEachDay(TimerUtils.getTimeStringForTheCloud(hourOfDay, minute, fujitsuDevice.getDeviceTimeZone(), true));
            startTimeEachDaySelected =  TimerUtils.getTimeEachDayDisplayString(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone(), true);
            if (endTime.getText().toString().equals(startTimeEachDaySelected)) {
                showTimesEqualDialog();
                mOutdoorLowNoiseSchedule.getSchedule().setStartTimeEachDay(existingStartTime);
                return;
            }
        } else {
            mOutdoorLowNoiseSchedule.getSchedule().setEndTimeEachDay(TimerUtils.getTimeStringForTheCloud(hourOfDay, minute, fujitsuDevice.getDeviceTimeZone(), false));
            endTimeEachDaySelected =  TimerUtils.getTimeEachDayDisplayString(mOutdoorLowNoiseSchedule, fujitsuDevice.getDeviceTimeZone(), false);
            if (startTime.getText().toString().equals(endTimeEachDaySelected)) {
                showTimesEqualDialog();
                mOutdoorLowNoiseSchedule.getSchedule().setEndTimeEachDay(existingEndTIme);
                return;
            }
        }

        // A valid new time is sent at once; the schedule's active flag is left as it was.
        updateSchedule(mOutdoorLowNoiseSchedule, true);
    }

    /***
     * Method to update outdoor low noise schedule
     *
     * @param schedule the schedule to send to the cloud
     */
    private void updateSchedule(Schedule schedule, final boolean scheduleOn) {
        // Shown for both time edits and the schedule switch, and dismissed in either callback
        // below.
        MainActivity.getInstance().showWaitDialog(getString(R.string.working_title), getString(R.string.please_wait));

        // Success redraws the OLN rows from the cached schedule. Failure drops the cache, shows
        // the load error, disables the OLN rows and refetches by name, so a successful refetch
        // shows the cloud's copy again.
        fujitsuDevice.getDevice().updateSchedule(schedule.getSchedule(), new Response.Listener<AylaSchedule>() {
            @Override
            public void onResponse(AylaSchedule response) {
                Log.e(LOG_TAG, "schedule updated successfully");
                MainActivity.getInstance().dismissWaitDialog();
                buildOlnLayout();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mOutdoorLowNoiseSchedule = null;
                MainActivity.getInstance().dismissWaitDialog();
                showOlnInformationFetchFailureDialog(false);
                disableOLNLayout();
                fetchOlnScheduleByName();
            }
        });

    }

    /**
     * Method used for dispalying dialog that timings are same so change your time.
     */
    private void showTimesEqualDialog() {
        MainActivity.getInstance().showAlertDialog(null,
                getString(R.string.invalidTimeSet), true);
    }

    /**
     * Result of a toggleMode request. Success redraws only the affected rows; failure shows a
     * not-responding dialog and rebuilds everything, so the switch shows the device's stored value
     * again.
     */
    @Override
    public void onModeChanged(String propertyName, boolean success) {
        MainActivity.getInstance().dismissWaitDialog();
        if (success) {
            updateMode(propertyName);
        } else {
            Log.e(LOG_TAG,"failed to update property, showing dialog " + propertyName);
            MainActivity.getInstance().showDeviceNotRespondingDialog(fujitsuDevice.getDeviceName());
            buildLayout();
        }
    }

    /**
     * A rule stopped the change; the full rebuild returns the switches to the stored device values
     * and reattaches the listeners that the request had detached.
     */
    @Override
    public void featureProhibitionActive(String propertyName) {
        Log.e(LOG_TAG,"failed to update property, rule applied " + propertyName);
        MainActivity.getInstance().dismissWaitDialog();
        buildLayout();
    }

    /**
     * Shows a dialog indicating that loading OLN information has failed.
     *
     * @param timeZoneFetchError : Whether fetching timezone has failed or not.
     */
    private void showOlnInformationFetchFailureDialog(boolean timeZoneFetchError) {
        // The time zone message matches the one shown for the UTC fallback in fetchTimeZone; other
        // failures show the OLN load message without a title.
        if (timeZoneFetchError) {
            MainActivity.getInstance().showAlertDialog(getString(R.string.error),
                    String.format(Locale.getDefault(), "%s\n\n%s",
                            getString(R.string.get_time_zone_failed),
                            getString(R.string.please_try_again_later)),
                    true);
        } else {
            MainActivity.getInstance().showAlertDialog(null,
                    getString(R.string.oln_load_failure) + System.lineSeparator()
                            + System.lineSeparator() + getString(R.string.please_try_again_later),
                    true);
        }
    }

    /**
     * A change reported by FeatureFunctionUtils while listening; it redraws the rows tied to the
     * property, the same way as a successful toggle.
     */
    @Override
    public void onFeatureFunctionUpdated(String propertyName) {
        Log.e(LOG_TAG,"feature updated on the cloud");
        updateMode(propertyName);
    }

    /**
     * This method and the two after it satisfy TimerUtils.ScheduleListener; this screen does
     * nothing on these events.
     */
    @Override
    public void onTimeZoneSetForDevice(boolean success) {

    }

    @Override
    public void onMasterTimerUpdated(String timer, boolean success) {

    }

    @Override
    public void onActiveSchedulesFetched(HashMap<TimerUtils.WeeklyTimer, List<Schedule>> mActiveSchedules, RulesErrorMessage errorMessage) {

    }

    /**
     * Only property changes of the device with this fragment's DSN trigger a full rebuild, which
     * draws OLN from the cached schedule or starts the fetch chain when none is cached.
     */
    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        //Update the fragments on the device changes
        if (aylaDevice.getDsn().equals(fujitsuDevice.getDevice().getDsn()) &&
                change.getType() == Change.ChangeType.Property) {
            Log.w(LOG_TAG, "deviceChanged: ");
            buildLayout();
        }
    }

    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

        // Device errors and LAN state changes are only logged; a null error is logged as "unknown
        // error".
        String errorDesc = aylaError != null ? aylaError.getDetailMessage() : "unknown error";
        Log.e(LOG_TAG, "deviceError: " + errorDesc);
    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean lanEnabled, AylaError aylaError) {
        Log.w(LOG_TAG, "deviceLanStateChanged: ");
    }

    /**
     * Returns a fresh formatter on each call; getDateTimeObject changes the time zone of the
     * instance it receives.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    }

    /**
     * Turns a schedule time string into a calendar on today's date; it is used for both the start
     * and the end time.
     */
    private static Calendar generateStartTimeString(String time) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(getDateTimeObject(getDateFormat(), time));
        Log.d(LOG_TAG, "TIme conversion gregorian calendar " + gc.toString());
        return gc;
    }


    private static Date getDateTimeObject(SimpleDateFormat dateFormat, String time) {
        Date date = new Date();
        try {
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            String[] hms = time.split(":");
            gregorianCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
            gregorianCalendar.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
            gregorianCalendar.set(Calendar.SECOND, Integer.parseInt(hms[2]));
            gregorianCalendar.set(Calendar.MILLISECOND, 0);
            gregorianCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat.setTimeZone(FujitsuDataModel.getInstance().getCurrentDevice().getDeviceTimeZone());
            date = dateFormat.parse(dateFormat.format(gregorianCalendar.getTime()));
            Log.e(LOG_TAG, "date object " + date.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

}
