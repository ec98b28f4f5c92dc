/*
 * A retained fragment that edits one weekly-timer Schedule of FujitsuDataModel's current device
 * and sends it back through the Ayla SDK. Values flow in three steps. onCreate and
 * populateScheduleDefaults load the schedule's actions into fields such as opMode, minHeat,
 * temperature, days, startTime, zonesActive and roomTempSetting. buildLayout then shows those
 * fields in the setting, op mode and temperature spinners and in the time, day and zone rows, and
 * the spinner, time, day and zone callbacks write user choices back into the fields. saveSchedule
 * validates the fields through the EditScheduleListener, writes them into the schedule's actions,
 * calls updateActions and then updateSchedule, refreshes the device's cached schedule list and
 * returns to the previous screen.
 */
package com.belnonex.cooljitsu.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Schedule;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.adapters.OpModeAdapter;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.timers.FujitsuScheduleActions;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;

public class EditScheduleFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, TimePickerDialog.OnTimeSetListener,
        DayPickerFragment.DayPickerListener, ZonesTimerFragment.ZonePickerListener {

    private final static String LOG_TAG = "Edit Schedule Fragment";
    /**
     * Op mode code chosen for the schedule. 0 is used for the power-off setting, and neither 0 nor
     * 5 gets a temperature list or an active adjust_temperature action.
     */
    int opMode;
    boolean minHeat;
    /**
     * Passed to isZoneActive for zones 1 to 8 when the zone text is built, and written unchanged
     * into the zone_open_close_setting action on save.
     */
    int zonesActive;
    /**
     * 0 shows the indoor unit sensor, 3 shows optional sensor 1 and 4 shows optional sensor 2; any
     * other value is also shown as the indoor unit sensor. It is written into
     * room_temp_sensor_setting on save.
     */
    int roomTempSetting;
    /**
     * Day codes 1 to 7, which getDaysOfWeekString shows as Sunday to Saturday. getDaysOfWeekString
     * sorts this array in place.
     */
    int[] days;
    boolean isDeviceTypeA;
    /**
     * Makes populateScheduleDefaults run only on the first buildLayout. onResume calls buildLayout
     * again when the user returns from the day or zone picker, and a second run would overwrite
     * the edits made so far.
     */
    boolean scheduleDefaultsPopulated = false;
    boolean isActive;
    /**
     * In the app's temperature units. The temperature spinner is matched against
     * String.valueOf(temperature), so 18.0f is looked up as "18.0".
     */
    float temperature;
    TimerUtils.WeeklyTimer whichSchedule;
    EditScheduleListener listener;
    Schedule schedule;
    //UI
    ArrayAdapter<String> temperatureAdapter;
    ArrayAdapter<String> settingsAdapter;
    Spinner opModeSpinner;
    Spinner temperatureSpinner;
    Spinner settingSpinner;
    TextView startTimeTextView;
    TextView daysTextView;
    View opModeLayout;
    View temperatureLayout;
    /**
     * Maps op mode spinner positions to op mode codes. It is rebuilt by makeOpModeArray before
     * each new OpModeAdapter is created.
     */
    ArrayList<Integer> opModeChoices;
    /**
     * The same list object backs temperatureAdapter, so code that changes it in place must call
     * notifyDataSetChanged afterwards.
     */
    ArrayList<String> temperatureOptions;
    /**
     * Start time in the string form that TimerUtils.getTimeStringForTheCloud returns. Save code
     * replaces its last two characters with "00" or "30".
     */
    String startTime;
    String endTime;
    String settingChoice;

    private static float DISABLED_ALPHA = 0.5f;
    private static float ENABLED_ALPHA = 1.0f;
    /**
     * These three labels are read from MainActivity when the instance is constructed, so
     * MainActivity must already exist by then. The setting spinner items are compared against them
     * to tell which option was chosen.
     */
    private final String MINIMUN_HEAT = MainActivity.getInstance().getString(
            R.string.minimum_heat_opmode);
    private final String POWER_OFF = MainActivity.getInstance().getString(
            R.string.timer_op_mode_power_off);
    private final String POWER_ON = MainActivity.getInstance().getString(R.string.timer_power_on);

    List<String> settingsOptions = new ArrayList<String>();
    private FujitsuDevice fujitsuDevice;
    private FujitsuScheduleActions fujitsuScheduleActions;

    TextView zonesTextView;
    TextView optionalSensorTV;
    View zoneLayout;
    View zoneSeparator;

    /**
     * Implemented by the screen that opens the editor. It checks the start time before saving and
     * receives the saved result.
     */
    public interface EditScheduleListener {
        /**
         * Called from isDataValid after the candidate start time has been written into the
         * schedule. Returning false shows the invalid start time alert and stops the save.
         */
        public boolean isStartTimeValid(Schedule schedule, int[] days);

        /**
         * Receives a new Schedule built from the server's response and the device time zone, not
         * the instance that was edited.
         */
        public void onScheduleSaved(Schedule schedule);
    }

    /**
     * The arguments bundle is left empty, and the schedule, timer and listener are passed in
     * through setters instead; the fragment is retained, so they outlive a rotation.
     */
    public static EditScheduleFragment newInstance(Schedule schedule, EditScheduleListener listener, TimerUtils.WeeklyTimer whichSchedule) {
        EditScheduleFragment frag = new EditScheduleFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.setSchedule(schedule);
        frag.setWeeklyTimer(whichSchedule);
        frag.setEditScheduleListener(listener);
        return frag;
    }

    /**
     * Callback from ZonesTimerFragment. The fields are updated first, so that buildZoneLayout
     * shows the new zone and sensor text.
     */
    @Override
    public void onZonesPicked(int zones, int roomTempSetting) {
        zonesActive = zones;
        this.roomTempSetting = roomTempSetting;
        Log.e(LOG_TAG, "ZOnes selected " + zonesActive);
        buildZoneLayout();
    }

    public void setEditScheduleListener(EditScheduleListener listener) {
        this.listener = listener;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public void setWeeklyTimer(TimerUtils.WeeklyTimer whichSchedule) {
        this.whichSchedule = whichSchedule;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fujitsuDevice = FujitsuDataModel.getInstance().getCurrentDevice();
        // The schedule must be set through newInstance or setSchedule before onCreate, because it
        // is dereferenced here. It is held in a field and not in the arguments bundle, so the
        // instance is kept when the activity is rebuilt.
        setRetainInstance(true);
        // Wraps the schedule's action array once. The zones and sensor setting read here are the
        // only action values that populateScheduleDefaults does not load again.
        fujitsuScheduleActions = new FujitsuScheduleActions(schedule.getScheduleActions());
        zonesActive = fujitsuScheduleActions.getWeeklyTimerZonesActive();
        roomTempSetting = fujitsuScheduleActions.getRoomTempSensorSetting();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_schedule, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.action_schedule));
        // initControls must run before buildLayout, because buildLayout writes into the views that
        // initControls looks up.
        initControls(rootView);
        buildLayout();
        return rootView;
    }

    /**
     * buildLayout runs again here, after it already ran in onCreateView, so that days and zones
     * picked on pushed fragments show when this screen is resumed. Every run creates new adapters
     * for all three spinners.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity.getInstance().enableHomeAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
        buildLayout();
    }

    /**
     * Puts back the drawer that onResume replaced with the up arrow.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity.getInstance().enableDrawer();
    }

    /**
     * The zone row gets its click listener here. After that, enableZonesSettings and
     * disableZonesSettings attach and detach it depending on the chosen setting.
     */
    private void initControls(View rootView) {
        rootView.findViewById(R.id.cancel_button).setOnClickListener(this);
        rootView.findViewById(R.id.save_button).setOnClickListener(this);
        rootView.findViewById(R.id.days_layout).setOnClickListener(this);
        daysTextView = (TextView) rootView.findViewById(R.id.days);
        startTimeTextView = (TextView) rootView.findViewById(R.id.start_time);
        rootView.findViewById(R.id.start_time_layout).setOnClickListener(this);
        settingSpinner = (Spinner) rootView.findViewById(R.id.setting_schedule_spinner);
        opModeLayout = rootView.findViewById(R.id.op_mode_layout);
        opModeSpinner = (Spinner) rootView.findViewById(R.id.op_mode_spinner);
        temperatureLayout = rootView.findViewById(R.id.temperature_layout);
        temperatureSpinner = (Spinner) rootView.findViewById(R.id.temperature);
        zoneLayout = rootView.findViewById(R.id.zone_layout);
        zoneLayout.setOnClickListener(this);
        zoneSeparator = rootView.findViewById(R.id.zone_separator);
        zonesTextView = (TextView) rootView.findViewById(R.id.zone_timers_title);
        optionalSensorTV = (TextView) rootView.findViewById(R.id.sensor_zone_control);
    }

    private void buildLayout() {
        isDeviceTypeA = fujitsuDevice.isDeviceTypeA();
        // After the first run, defaults are not loaded again, and the flag is simply whether a
        // schedule exists. It decides whether the stored temperature is selected in the spinner
        // again.
        boolean hasPrePopulatedDefaults = schedule != null;
        if (!scheduleDefaultsPopulated) {
            hasPrePopulatedDefaults = populateScheduleDefaults();
            scheduleDefaultsPopulated = true;
        }
        makeOpModeArray();
        // The text comes from the schedule and not from the startTime field. onTimeSet writes the
        // picked time into the schedule, so a rebuilt layout still shows it.
        startTimeTextView.setText(getStartTime());
        OpModeAdapter opModeAdapter = new OpModeAdapter(getActivity(), R.layout.list_item_opmode,
                opModeChoices);
        opModeAdapter.setDropDownViewResource(R.layout.list_item_opmode);
        opModeSpinner.setAdapter(opModeAdapter);
        // Empty for op modes 0 and 5, which leaves the temperature spinner with nothing to show.
        temperatureOptions = getValidTemperatures(opMode);
        temperatureAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_item_simple_spinner, R.id.spinner_text, temperatureOptions);
        temperatureAdapter.setDropDownViewResource(R.layout.list_item_simple_spinner);
        temperatureSpinner.setAdapter(temperatureAdapter);
        daysTextView.setText(getDaysOfWeekString(days));
        // settingOptions builds the setting spinner and selects power off, power on or minimum
        // heat from opMode and minHeat.
        if (!isDeviceTypeA) {
            settingOptions(false);
        } else {
            settingOptions(true);
        }
        // Off schedule: op mode and temperature are greyed out and their listeners removed. On
        // type A devices with minHeat set, the setting spinner is moved to minimum heat.
        if (opMode == 0) {
            if (isDeviceTypeA && minHeat) {
                setMinimunHeatSpinner();
            }
            disableOperatingMode();
            disableTemperature();
        } else {
            // If opMode is not one of the offered choices, getOpModeIndex returns 0 and the first
            // choice is shown.
            opModeSpinner.setSelection(getOpModeIndex(opMode));
            if (isDeviceTypeA && minHeat) {
                setMinimunHeatSpinner();
                disableOperatingMode();
                disableTemperature();
            } else {
                // Op mode 5 keeps the op mode spinner active but has no temperature to choose.
                if (opMode == 5) {
                    enableOperatingMode();
                    disableTemperature();
                } else {
                    enableOperatingMode();
                    enableTemperature();
                }
            }
        }
        // The lookup uses the float's string form. For example, temperature 22.5f is looked up as
        // "22.5", which is the form getValidTemperatures produces.
        if (hasPrePopulatedDefaults) {
            temperatureSpinner.setSelection(temperatureAdapter.getPosition(String
                    .valueOf(temperature)));
        }
        settingSpinner.setOnItemSelectedListener(this);
        buildZoneLayout();
    }

    /**
     * When zone control is not supported, the zone row and its separator are hidden. Otherwise the
     * zone list and sensor text are refreshed from zonesActive and roomTempSetting.
     */
    private void buildZoneLayout() {
        if (!DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
            zoneLayout.setVisibility(View.GONE);
            zoneSeparator.setVisibility(View.GONE);
        } else {
            zonesTextView.setText(makeZoneText());
            optionalSensorTV.setText(makeOptionSensorTV());
        }
    }

    private String makeOptionSensorTV() {
        // Nested choice on roomTempSetting: 0 is the indoor unit sensor, 3 is the name of optional
        // sensor 1, 4 is the name of optional sensor 2, and anything else falls back to the indoor
        // unit sensor.
        return roomTempSetting == 0 ? "Sensor: " +
                getResources().getString(R.string.indoor_unit_sensor) :
                roomTempSetting == 3 ? "Sensor: " +
                        fujitsuDevice.getOptionalSensorName(1) :
                        roomTempSetting == 4 ?
                                "Sensor: " +
                                        fujitsuDevice.getOptionalSensorName(2) :
                                "Sensor: " + getResources().getString(R.string.indoor_unit_sensor);
    }

    /**
     * Lists zones 1 to 8 that are active in zonesActive and have at least one outlet. Each name is
     * cut to two characters, and the names are joined by commas. For example, active zones named
     * "Kitchen" and "Den" give "Ki,De".
     */
    private String makeZoneText() {
        StringBuilder sb = new StringBuilder(22);
        String zoneName = "";
        for (int zone = 1; zone <= 8; zone++) {
            if (fujitsuDevice.isZoneActive(zone, zonesActive)) {
                if (fujitsuDevice.getNumberOfOutletsForZone(zone) > 0) {
                    zoneName = fujitsuDevice.getZoneName(zone);
                    if (zoneName.length() > 2) {
                        zoneName = zoneName.substring(0, 2);
                    }
                    sb.append(zoneName).append(',');
                }
            }
        }
        // Drops the trailing comma; when no zone matched, the result stays empty.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }


    /**
     * Builds the list of op modes supported by the device that can be chosen for a schedule.
     */
    private void makeOpModeArray() {
        // Choices are added in the fixed order 2, 3, 4, 5, 6, whatever order getSupportedOpModes
        // returns. Op mode codes outside that set are never offered.
        int deviceDevCaps = fujitsuDevice.getDeviceCapabilities();
        List<Integer> mOpModesAvailable = DeviceCapabilitiesUtils.getSupportedOpModes(deviceDevCaps);
        opModeChoices = new ArrayList<Integer>();
        if (mOpModesAvailable.contains(2)) {
            opModeChoices.add(2);
        }
        if (mOpModesAvailable.contains(3)) {
            opModeChoices.add(3);
        }
        if (mOpModesAvailable.contains(4)) {
            opModeChoices.add(4);
        }
        if (mOpModesAvailable.contains(5)) {
            opModeChoices.add(5);
        }
        if (mOpModesAvailable.contains(6)) {
            opModeChoices.add(6);
        }

    }

    private void setMinimunHeatSpinner() {
        settingSpinner.setSelection(settingsAdapter.getPosition(MINIMUN_HEAT));
    }

    /**
     * Linear search from spinner position to op mode code. It returns 0, the first choice, when
     * the code is not offered, for example for op mode 0.
     */
    private int getOpModeIndex(int opMode) {
        for (int i = 0; i < opModeChoices.size(); i++) {
            if (opModeChoices.get(i) == opMode) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares an int with each parsed item. For example, 10 matches "10" or "10.0" but never
     * "10.5". It returns 0 when nothing matches.
     */
    private int getTemperatureIndex(int temperature) {
        int count = temperatureAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (temperature == Float.parseFloat(temperatureAdapter.getItem(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Lists the selectable temperatures between the min and max temperature for the given op mode.
     *
     * @param opMode - Op mode to get the temperature range for.
     * @return The temperatures as strings; empty for off and op mode 5.
     */
    private ArrayList getValidTemperatures(int opMode) {
        // The bounds are rounded to whole numbers before stepping. For example, a min of 16.4, a
        // max of 30 and an increment of 0.5 give "16.0", "16.5", and so on up to "30.0".
        ArrayList<String> temps = new ArrayList<String>();
        if (opMode != 5
                && opMode != 0) {

            float minTemp = roundUpValues(fujitsuDevice.getMinTemperature(opMode));
            float maxTemp = roundUpValues(fujitsuDevice.getMaxTemperature(opMode));
            float increment = fujitsuDevice.getTemperatureIncrement();

            // Each value is added with String.valueOf(float), so whole numbers carry ".0", which
            // matches how the temperature field is looked up.
            for (float i = minTemp; i <= maxTemp; i += increment) {
                temps.add(String.valueOf(i));
            }
        }

        return temps;
    }

    /**
     * Math.round rounds halves up before the cast: 16.5 gives 17, 16.4 gives 16 and -0.5 gives 0.
     */
    public int roundUpValues(double value) {
        return (int) Math.round(value);
    }

    /**
     * Loads the values of the schedule, or default values if this schedule was not previously set up.
     */
    private boolean populateScheduleDefaults() {
        // Returning true tells buildLayout to select the loaded temperature in the spinner. Only a
        // null schedule returns false.
        boolean hasPrePopulatedDefaults = true;
        // A temperature units value of 0 selects the first default of each pair below (18.0, and
        // 10.0 for minimum heat); any other value selects the second (64.0 and 50.0).
        int tempUnits = FujitsuDataModel.getInstance().getTemperatureUnits();
        if (schedule != null) {
            // A schedule without a start date is treated as never set up. It gets defaults: off,
            // all seven days, the device's current time and the unit-dependent default
            // temperature.
            if (schedule.getStartDate() == null) {
                // startTime and days are only filled while null, so values already set on this
                // instance are kept.
                if (startTime == null) {
                    startTime = TimerUtils.getCurrentTime(fujitsuDevice.getDeviceTimeZone());
                }
                opMode = 0;
                minHeat = false;
                if (days == null) {
                    days = new int[]{1, 2, 3, 4, 5, 6, 7};
                }
                if (tempUnits == 0) {
                    temperature = (float) 18.0;
                } else {
                    temperature = (float) 64.0;
                }
            } else {
                // A schedule that was set up before: its active flag, start time, op mode, days
                // and temperature come from the schedule and its actions.
                isActive = schedule.isActive();
                if (startTime == null) {
                    startTime = TimerUtils.getTimeEachDayDisplayString(schedule, fujitsuDevice.getDeviceTimeZone(), true);
                }
                opMode = fujitsuScheduleActions.getOpMode();
                if (days == null) {
                    days = schedule.getSchedule().getDaysOfWeek();
                }

                // Only type A devices read min_heat. With it set, the temperature is fixed at the
                // unit-dependent minimum heat value and not read from the actions.
                if (isDeviceTypeA) {
                    minHeat = fujitsuScheduleActions.getMinHeat();
                    if (minHeat) {
                        if (tempUnits == 0) {
                            temperature = (float) 10.0;
                        } else {
                            temperature = (float) 50.0;
                        }
                    } else {
                        temperature = fujitsuScheduleActions.getTemperatureSetting();
                    }
                } else {
                    minHeat = false;
                    temperature = fujitsuScheduleActions.getTemperatureSetting();
                }
            }
        } else {
            hasPrePopulatedDefaults = false;
        }
        return hasPrePopulatedDefaults;
    }

    /**
     * setMinimunHeatSpinner runs in both branches. With minHeat set, the temperature list shrinks
     * to the single fixed value; without it, controls are enabled again as the op mode allows.
     */
    private void enableMinHeat() {
        setMinimunHeatSpinner();
        if (minHeat) {
            disableOperatingMode();
            disableTemperature();
            int tempUnits = FujitsuDataModel.getInstance().getTemperatureUnits();
            if (tempUnits == 0) {
                temperature = (float) 10.0;
            } else {
                temperature = (float) 50.0;
            }
            temperatureOptions.clear();
            // Math.round turns the float into an int, so the item is "10" and not "10.0".
            // resetSelected falls back to getTemperatureIndex for that reason.
            temperatureOptions.add(String.valueOf(Math.round(temperature)));
            temperatureAdapter.notifyDataSetChanged();
        } else {
            enableOperatingMode();
            if (opMode != 5) {
                enableTemperature();
            }
        }
    }

    /**
     * Removing the listener keeps later programmatic selections on this spinner from reaching
     * onItemSelected.
     */
    private void disableOperatingMode() {
        opModeLayout.setAlpha(DISABLED_ALPHA);
        opModeSpinner.setClickable(false);
        opModeSpinner.setEnabled(false);
        opModeSpinner.setOnItemSelectedListener(null);
    }

    private void enableOperatingMode() {
        opModeLayout.setAlpha(ENABLED_ALPHA);
        opModeSpinner.setEnabled(true);
        opModeSpinner.setClickable(true);
        opModeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The listener is removed here just as in disableOperatingMode.
     */
    private void disableTemperature() {
        temperatureLayout.setAlpha(DISABLED_ALPHA);
        temperatureSpinner.setEnabled(false);
        temperatureSpinner.setClickable(false);
        temperatureSpinner.setOnItemSelectedListener(null);
    }

    /**
     * The list is rebuilt in place for the current opMode and the adapter notified, so the spinner
     * shows the range of the new op mode.
     */
    private void enableTemperature() {
        temperatureLayout.setAlpha(ENABLED_ALPHA);

        temperatureOptions.clear();
        temperatureOptions.addAll(getValidTemperatures(opMode));
        temperatureAdapter.notifyDataSetChanged();

        temperatureSpinner.setEnabled(true);
        temperatureSpinner.setClickable(true);
        temperatureSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Returns schedule's start time formatted as a String.
     *
     * @return - A String object representing the current start time for the schedule.
     */
    private String getStartTime() {
        // Reads the schedule rather than the startTime field, so it reflects the value written
        // into the schedule by onTimeSet.
        return TimerUtils.getTimeEachDayDisplayString(schedule, fujitsuDevice.getDeviceTimeZone(), true);
    }

    /**
     * Displays a {@link com.belnonex.cooljitsu.fragments.TimePickerDialogFragment} prompting the user to set a schedule's
     * time.
     *
     * @param initialDate - The starting time to be displayed in the time picker dialog.
     */
    private void showTimePicker(LocalTime initialDate) {
        // The picked time comes back through onTimeSet, because this fragment is passed as the
        // listener.
        TimePickerDialogFragment dialogFragment = TimePickerDialogFragment.newInstance(this,
                initialDate);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Falls back to all seven days when none are set. The picker is pushed as a fragment and
     * returns its result through onDaysPicked; onResume then shows the new days.
     */
    private void showDayPicker() {
        if (days == null) {
            days = new int[]{1, 2, 3, 4, 5, 6, 7};
        }
        DayPickerFragment fragment = DayPickerFragment.newInstance(this, days);
        MainActivity.getInstance().pushFragment(fragment);
    }

    private void saveSchedule() {
        // On zone-capable devices, a schedule with no zone open is refused unless the device has a
        // common zone.
        if (DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities()) &&
                zonesActive == 0 && !fujitsuDevice.isCommonZonePresent()) {
            MainActivity.getInstance().showAlertDialog(MainActivity.getInstance().getResources().getString(R.string.zone_timer_error), null, true);
        } else {
            // isDataValid has side effects: it reads the temperature from the spinner and writes
            // startTime and the schedule's start time. saveScheduleItems relies on these values,
            // so it must run after it. Without a listener nothing is saved.
            if (isDataValid() && listener != null) {
                saveScheduleItems();
            }
        }
    }

    /**
     * Creates a schedule object with all the actions needed
     */
    private void saveScheduleItems() {
        // A start date is set to the current UTC time. populateScheduleDefaults uses a non-null
        // start date to tell an existing schedule from a new one.
        schedule.setStartDate(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        // Only the last two characters of startTime change: the start ends in "00" and the end in
        // "30". For example, a string ending in "17" gives a start ending in "00" and an end
        // ending in "30", with the rest the same.
        String fixedStartTime = startTime.substring(0, startTime.length() - 2) + "00";
        schedule.getSchedule().setStartTimeEachDay(fixedStartTime);
        fixedStartTime = startTime.substring(0, startTime.length() - 2) + "30";
        // the end time is always set to x:30
        schedule.getSchedule().setEndTimeEachDay(fixedStartTime);
        // Converting to a set collapses duplicate day codes.
        schedule.setDaysOfWeek(getDaysSet(days));
        // Set timeZoneID to null before updateSchedule call.
        schedule.setTimeZone(null);
        // The op mode action is written first. Its active flag is cleared when minHeat is set,
        // while its value is always opMode, including 0.
        setWeeklyTimerOpMode(schedule.getScheduleActions(), opMode, minHeat);
        schedule.getActions();
        // For op modes that carry a temperature, the value is clamped to the device range of that
        // mode. For example, with a max of 30 a temperature of 32 is sent as 30.
        if (opMode != 0 && opMode != 5) {

            float maxTemp = fujitsuDevice.getMaxTemperature(opMode);
            float minTemp = fujitsuDevice.getMinTemperature(opMode);
            //keep the temperature within the range of the current op mode
            int tempUnits = FujitsuDataModel.getInstance().getTemperatureUnits();
            if (tempUnits == 0) {
                if (temperature > maxTemp) {
                    temperature = maxTemp;
                } else if (temperature < minTemp) {
                    temperature = minTemp;
                }
            } else {
                if (temperature > maxTemp) {
                    temperature = maxTemp;
                } else if (temperature < minTemp) {
                    temperature = minTemp;
                }
            }
        }

        setWeeklyTimerTemperature(getActivity(), schedule.getScheduleActions(), temperature,
                minHeat, opMode);

        // The min_heat action is only written on type A devices, and the zone and sensor actions
        // only on zone-capable devices. Other actions keep their previous values.
        if (fujitsuDevice.isDeviceTypeA()) {
            setWeeklyTimerMinHeat(schedule.getScheduleActions(), minHeat);
        }

        if (DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
            setWeeklyTimerZonesActive(schedule.getScheduleActions(), zonesActive);
            setWeeklyTimerRoomTempSetting(schedule.getScheduleActions(), roomTempSetting);
        }

        // The schedule is marked active on every save, whatever its previous state.
        schedule.setActive(true);
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        // Two calls in a row: the actions are sent first, and only when that succeeds is the
        // schedule itself sent by updateSchedule. A failure at either step closes the wait dialog,
        // shows the not-responding dialog and leaves the screen.
        schedule.getSchedule().updateActions(schedule.getScheduleActions(),
                new com.android.volley.Response.Listener<AylaScheduleAction[]>() {
                    @Override
                    public void onResponse(AylaScheduleAction[] response) {
                        updateSchedule();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().showDeviceNotRespondingDialog(
                                fujitsuDevice.getDeviceName());
                        MainActivity.getInstance().onBackPressed();
                    }
                });
    }

    private void updateSchedule() {
        fujitsuDevice.getDevice().updateSchedule(schedule.getSchedule(),
                new Response.Listener<AylaSchedule>() {
                    @Override
                    public void onResponse(AylaSchedule response) {
                        updateChildSchedulesCache(response);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().showDeviceNotRespondingDialog(
                                fujitsuDevice.getDeviceName());
                        MainActivity.getInstance().onBackPressed();
                    }
                });
    }

    /**
     * Schedules whose name contains "w1_" go in the first weekly timer list and all others in the
     * second. Remove and add replace the entry matched by the list's equals check, so the list
     * holds the edited instance once.
     */
    private void updateChildSchedulesCache(AylaSchedule response) {
        if (schedule.getName().contains("w1_")) {
            if (fujitsuDevice.getWeeklyTime1Schedules().contains(schedule)) {
                fujitsuDevice.getWeeklyTime1Schedules().remove(schedule);
            }
            fujitsuDevice.getWeeklyTime1Schedules().add(schedule);
        } else {
            if (fujitsuDevice.getWeeklyTime2Schedules().contains(schedule)) {
                fujitsuDevice.getWeeklyTime2Schedules().remove(schedule);
            }
            fujitsuDevice.getWeeklyTime2Schedules().add(schedule);
        }
        // Uses listener without a null check. saveSchedule only starts this chain when the
        // listener was non-null.
        listener.onScheduleSaved(new Schedule(response, fujitsuDevice.getDeviceTimeZone()));
        MainActivity.getInstance().onBackPressed();
    }

    /**
     * Turns the day array into a set, so duplicate day codes are stored once.
     */
    private Set<Integer> getDaysSet(int[] days) {
        Set<Integer> daySet = new HashSet<Integer>();
        for (int day : days) {
            daySet.add(day);
        }
        return daySet;
    }

    private boolean isDataValid() {
        // With an empty temperature list (op mode 0 or 5), the temperature field keeps its
        // previous value.
        if (temperatureOptions.size() > 0) {
            temperature = Float.parseFloat((String) temperatureSpinner.getSelectedItem());
        }
        // A schedule with no days is refused with an alert before the start time is checked.
        if (days == null || days.length == 0) {
            MainActivity.getInstance().showAlertDialog(null, getString(
                    R.string.invalid_days_specified), true);
            return false;
        } else {
            if (listener != null) {
                Log.e(LOG_TAG, "Current start time " + startTime);
                // The time is parsed from the text on screen, which is in the phone's clock
                // format, and not from the startTime field.
                String startTimeTextViewString = startTimeTextView.getText().toString();
                //In 12h clock, this is to fix the problem for such hour like "9:00"missing a "0" in front
                if (startTimeTextViewString.length() == 7) {
                    startTimeTextViewString = "0" + startTimeTextViewString;
                }
                LocalTime localTime;

                // Parsing follows the current clock setting. For example, "9:00 AM" is 7
                // characters, is padded to "09:00 AM", and then parses with "hh:mm a".
                if (DateFormat.is24HourFormat(MainActivity.getInstance())) {
                    localTime = LocalTime.parse(
                            startTimeTextViewString, DateTimeFormatter.ofPattern("HH:mm"));
                } else {
                    localTime = LocalTime.parse(
                            startTimeTextViewString, DateTimeFormatter.ofPattern("hh:mm a"));
                }
                // The local hour and minute are converted for the device time zone into the string
                // that is stored and sent.
                startTime = TimerUtils.getTimeStringForTheCloud(localTime.getHour(), localTime.getMinute(),
                        fujitsuDevice.getDeviceTimeZone(), true);

                // The same "00" ending that saveScheduleItems writes is applied before the
                // listener checks it, so the check sees the value that will be saved.
                String fixedStartTime = startTime.substring(0, startTime.length() - 2);
                fixedStartTime += "00";
                schedule.getSchedule().setStartTimeEachDay(fixedStartTime);
                if (!listener.isStartTimeValid(schedule, days)) {
                    MainActivity.getInstance().showAlertDialog(getString(
                            R.string.invalid_start_time), null, true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cancel always works. Every other button does nothing but show the offline dialog unless the
     * device is online or LAN mode is active.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            MainActivity.getInstance().onBackPressed();
        } else {
            if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
                MainActivity.getInstance().showDeviceOfflineDialog(fujitsuDevice.getDeviceName());
            } else {
                switch (v.getId()) {
                    case R.id.start_time_layout:
                        showTimePicker(TimerUtils.getLocalTime(schedule, fujitsuDevice.getDeviceTimeZone()));
                        break;
                    case R.id.days_layout:
                        showDayPicker();
                        break;
                    case R.id.save_button:
                        saveSchedule();
                        break;
                    case R.id.zone_layout:
                        showZoneControlSelection();
                        break;
                }
            }
        }
    }

    private void showZoneControlSelection() {
        ZonesTimerFragment fragment = ZonesTimerFragment.newInstance(zonesActive, roomTempSetting, this);
        MainActivity.getInstance().pushFragment(fragment);
    }


    /**
     * The listener is detached while the previous selection is restored, so the restore is not
     * handled as a new choice. The setting spinner goes back to the current setting.
     */
    public void resetSelected(Spinner view) {
        // The next lines pick the position of the stored value for the given spinner; spinners
        // with other ids are left as they are.
        view.setOnItemSelectedListener(null);
        // reset selection states so the control is refreshed to the previous state
        switch (view.getId()) {
            case R.id.op_mode_spinner:
                opModeSpinner.setSelection(getOpModeIndex(opMode));
                break;
            case R.id.setting_schedule_spinner:
                settingSpinner.setSelection(settingsAdapter.getPosition(getCurrentSettingOption()));
                break;
            case R.id.temperature:
                // Exact string match first, then a rounded match. For example, in minimum heat the
                // list holds "10" while the field is 10.0, so "10.0" is not found, and
                // getTemperatureIndex(10) finds "10" at position 0.
                int position = temperatureAdapter.getPosition(String.valueOf(temperature));
                temperatureSpinner.setSelection(position >= 0 ? position
                        : getTemperatureIndex(Math.round(temperature)));
                break;
        }
        view.setOnItemSelectedListener(this);
    }

    /**
     * Minimum heat takes priority over off, and off over on. This mirrors how the fields map to
     * the three setting labels.
     */
    private String getCurrentSettingOption() {
        return minHeat ? MINIMUN_HEAT : opMode == 0 ? POWER_OFF : POWER_ON;
    }

    /**
     * Tells whether a selection event only repeats the stored value, for example when a spinner
     * reports its own initial selection. Such events do not trigger the offline dialog.
     */
    private boolean isCurrentSelection(AdapterView<?> parent, int position) {
        Object item = parent.getItemAtPosition(position);
        switch (parent.getId()) {
            case R.id.op_mode_spinner:
                return position == getOpModeIndex(opMode);
            case R.id.setting_schedule_spinner:
                return getCurrentSettingOption().equals(item);
            case R.id.temperature:
                // Exact float equality between the parsed item and the field.
                return item != null && Float.parseFloat((String) item) == temperature;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // While the device is offline and not in LAN mode, a real change is undone and the offline
        // dialog shown. Repeats of the stored value are ignored.
        if (!fujitsuDevice.isOnline() && !fujitsuDevice.getDevice().isLanModeActive()) {
            if (!isCurrentSelection(parent, position)) {
                MainActivity.getInstance().showDeviceOfflineDialog(fujitsuDevice.getDeviceName());
                resetSelected((Spinner) parent);
            }
        } else {
            // The op mode spinner position is turned into an op mode code. The temperature list
            // then follows the new mode, and op mode 5 has none.
            if (parent.getId() == R.id.op_mode_spinner) {
                try {
                    opMode = opModeChoices.get(position);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "onItemSelected: array index out of bound, ignoring selection");
                    return;
                }
                if (opMode == 5) {
                    disableTemperature();
                } else {
                    enableTemperature();
                }
            } else if (parent.getId() == R.id.setting_schedule_spinner) {
                settingChoice = parent.getSelectedItem().toString();
                // Minimum heat sets minHeat before enableMinHeat runs, so that enableMinHeat takes
                // its fixed-temperature branch. The zone row stays usable.
                if (settingChoice.equals(MINIMUN_HEAT)) {
                    minHeat = true;
                    enableMinHeat();
                    disableOperatingMode();
                    disableTemperature();
                    enableZonesSettings();
                } else if (settingChoice.equals(POWER_ON)) {
                    minHeat = false;
                    try {
                        opMode = opModeChoices.get(opModeSpinner.getSelectedItemPosition());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "onItemSelected: array index out of bound, ignoring selection");
                        return;
                    }
                    enableOperatingMode();
                    enableTemperature();
                    enableZonesSettings();
                } else {
                    // Power off forces opMode to 0 and greys out op mode, temperature and zones.
                    minHeat = false;
                    opMode = 0;
                    disableOperatingMode();
                    disableTemperature();
                    disableZonesSettings();
                }
            } else if (parent.getId() == R.id.temperature) {
                temperature = Float.parseFloat((String) temperatureSpinner.getSelectedItem());
            }
        }
    }

    /**
     * Only on zone-capable devices: the zone row is made opaque and clickable again.
     */
    private void enableZonesSettings() {
        if (DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
            zoneLayout.setAlpha(ENABLED_ALPHA);
            zoneLayout.setOnClickListener(this);
        }
    }

    private void disableZonesSettings() {
        if (DeviceCapabilitiesUtils.isZoneControlSupported(fujitsuDevice.getDeviceCapabilities())) {
            zoneLayout.setAlpha(DISABLED_ALPHA);
            zoneLayout.setOnClickListener(null);
        }
    }

    /**
     * No state changes when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Both device types offer power off and power on. Type A devices also offer minimum heat when
     * the device capabilities support it, and use the app's own list layouts. In the type A
     * branch, opMode 0 is checked before minHeat when the initial selection is chosen.
     */
    private void settingOptions(boolean isDeviceTypeA) {
        settingsOptions = new ArrayList<String>();
        if (isDeviceTypeA) {
            settingsOptions.add(POWER_OFF);
            settingsOptions.add(POWER_ON);

            if (DeviceCapabilitiesUtils.isMinHeatSupported(fujitsuDevice.getDeviceCapabilities())) {
                settingsOptions.add(MINIMUN_HEAT);
            }

            settingsAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.list_item_simple_spinner, R.id.spinner_text, settingsOptions);
            settingsAdapter.setDropDownViewResource(R.layout.list_item_simple_spinner);
            settingSpinner.setAdapter(settingsAdapter);
            settingSpinner.setOnItemSelectedListener(this);

            if (opMode == 0) {
                settingSpinner.setSelection(settingsAdapter.getPosition(POWER_OFF));
            } else if (minHeat) {
                settingSpinner.setSelection(settingsAdapter.getPosition(MINIMUN_HEAT));
            } else {
                settingSpinner.setSelection(settingsAdapter.getPosition(POWER_ON));
            }
        } else {
            settingsOptions.add(POWER_OFF);
            settingsOptions.add(POWER_ON);
            settingsAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, settingsOptions);
            settingsAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            settingSpinner.setAdapter(settingsAdapter);
            if (opMode == 0) {
                settingSpinner.setSelection(settingsAdapter.getPosition(POWER_OFF));
            } else {
                settingSpinner.setSelection(settingsAdapter.getPosition(POWER_ON));
            }
            settingSpinner.setOnItemSelectedListener(this);
        }
    }

    /**
     * Callback for when the user picks the Time for the timer
     *
     * @param view      - The TimePicker.
     * @param hourOfDay - Hour that was set by the user.
     * @param minute    - Minute that was set by the user.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        setScheduleTime(startTimeTextView, hourOfDay, minute);
        // The view shows local time, while startTime holds the converted string that is sent with
        // the schedule; it goes into the schedule too, as buildLayout shows the schedule's time
        // again on return from the day or zone picker.
        startTime = TimerUtils.getTimeStringForTheCloud(hourOfDay, minute, fujitsuDevice.getDeviceTimeZone(), true);
        schedule.getSchedule().setStartTimeEachDay(startTime);
    }

    /**
     * Helper method used to update the TextViews with the newly selected time.
     *
     * @param tv        - TextView to set time.
     * @param hourOfDay - Hour that was set by the user.
     * @param minute    - Minute that was set by the user.
     */
    public static void setScheduleTime(TextView tv, int hourOfDay, int minute) {
        Log.e(LOG_TAG, "onTime set  Hour of Day " + hourOfDay + " Minute " + minute);
        // Only the hour and minute are set on today's calendar, since only they are formatted.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        tv.setText(getScheduleString(c));
    }


    @Override
    public void onDaysPicked(int[] days) {
        // The fragment keeps its own copy of the days. getDaysOfWeekString later sorts this.days
        // in place.
        this.days = new int[days.length];
        System.arraycopy(days, 0, this.days, 0, days.length);
        System.arraycopy(this.days, 0, days, 0, days.length);
    }

    /**
     * Sorts the array it is given in place, then joins the day names with commas in Sunday-first
     * order. Codes outside 1 to 7 are skipped. For example, {4, 2} becomes {2, 4} and shows the
     * Monday and Wednesday strings.
     */
    private static String getDaysOfWeekString(int[] daysOfWeek) {
        if (daysOfWeek == null || daysOfWeek.length == 0) {
            return "";
        }
        Context context = AgileLinkApplication.getAppContext();
        Arrays.sort(daysOfWeek);
        StringBuilder stringBuilder = new StringBuilder(22);
        for (int day : daysOfWeek) {
            if (day == 1) {
                stringBuilder.append(context.getString(R.string.timer_sunday)).append(',');
            } else if (day == 2) {
                stringBuilder.append(context.getString(R.string.timer_monday)).append(',');
            } else if (day == 3) {
                stringBuilder.append(context.getString(R.string.timer_tuesday)).append(',');
            } else if (day == 4) {
                stringBuilder.append(context.getString(R.string.timer_wednesday)).append(',');
            } else if (day == 5) {
                stringBuilder.append(context.getString(R.string.timer_thursday)).append(',');
            } else if (day == 6) {
                stringBuilder.append(context.getString(R.string.timer_friday)).append(',');
            } else if (day == 7) {
                stringBuilder.append(context.getString(R.string.timer_saturday)).append(',');
            }
        }

        String s = stringBuilder.toString();
        // Removes the trailing comma. An array with only unknown codes gives an empty string.
        if (!s.isEmpty()) {
            s = stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
        }
        return s;
    }

    /**
     * Convenience method to get the time for the calendar, controls whether we want the 24h
     * clock or 12h clock. This uses Android's android.text.format.DateFormat function.
     *
     * @param c Calendar instance that contains the time we are trying to format.
     * @return The date formatted into a String.
     */
    public static String getScheduleString(Calendar c) {
        boolean is24HRclockFormat = DateFormat.is24HourFormat(MainActivity.getInstance());
        String timeFormat;
        String s;
        if (is24HRclockFormat) {
            timeFormat = "HH:mm";
            s = (String) DateFormat.format(timeFormat, c.getTime());
        } else {
            // The 12-hour pattern always pads the hour, for example "09:05 PM". isDataValid reads
            // this back with "hh:mm a".
            timeFormat = "hh:mm aaa";
            s = (String) DateFormat.format(timeFormat, c.getTime());
        }
        return s;
    }

    /**
     * Finds the adjust_temperature action and sets the given temperature on the action
     * to send to the cloud. Assumes that the temperature is passed in in the appropriate
     * temperature units
     *
     * @param temperature - Temperature to set in the adjust_temperature action. Assumed to
     *                    be in the appropriate unit type for the system.
     * @param minHeat     - Set to true if we are enabling Minimum Heat Feature
     */
    public void setWeeklyTimerTemperature(Context context, AylaScheduleAction[] actions, float temperature, boolean minHeat, int opMode) {
        // A null action array is ignored. Each action named adjust_temperature is handled.
        if (actions != null) {
            for (AylaScheduleAction action : actions) {
                if (action.getName().equals("adjust_temperature")) {
                    // Minimum heat, op mode 0 and op mode 5 deactivate the action and leave its
                    // value as it was. Otherwise the action is activated, and the app temperature
                    // is converted by FujitsuDataModel for this device and op mode and stored as a
                    // string.
                    if (minHeat || opMode == 0 || opMode == 5) {
                        action.setActive(false);
                    } else {
                        action.setActive(true);
                        action.setValue("" + FujitsuDataModel.getInstance().convertAppTemperatureToProperty(context, temperature, fujitsuDevice, opMode));
                    }
                }
            }
        }
    }

    /**
     * Each operation_mode action gets opMode as a decimal string. It is active unless minHeat is
     * set.
     */
    public void setWeeklyTimerOpMode(AylaScheduleAction[] actions, int opMode, boolean minHeat) {
        if (actions != null)
            for (AylaScheduleAction action : actions) {
                if (action.getName().equals("operation_mode")) {
                    action.setActive(!minHeat);
                    action.setValue("" + opMode);
                }
            }
    }

    /**
     * Update zones in the zonesActive schedule action.
     *
     * @param zonesActive as an integer
     */
    public void setWeeklyTimerZonesActive(AylaScheduleAction[] actions, int zonesActive) {
        // Each zone_open_close_setting action gets the value as a decimal string; its active flag
        // is left unchanged.
        if (actions != null)
            for (AylaScheduleAction action : actions) {
                if (action.getName().equals("zone_open_close_setting")) {
                    action.setValue("" + zonesActive);
                }
            }
    }

    /**
     * Set the min heat Schedule action if  Min heat has been selected.
     */
    public void setWeeklyTimerMinHeat(AylaScheduleAction[] actions, boolean minHeat) {
        // Each min_heat action becomes active with value "1" when minHeat is set, and inactive
        // with value "0" otherwise.
        if (actions != null) {
            for (AylaScheduleAction action : actions) {
                if (action.getName().equals("min_heat")) {
                    if (minHeat) {
                        action.setActive(true);
                        action.setValue("1");
                    } else {
                        action.setActive(false);
                        action.setValue("0");
                    }
                }
            }
        }
    }

    /**
     * Update the room temp setting in the schedule action.
     */
    public void setWeeklyTimerRoomTempSetting(AylaScheduleAction[] actions, int zonesActive) {
        // saveScheduleItems passes roomTempSetting as zonesActive. The value goes as a decimal
        // string into each room_temp_sensor_setting action.
        if (actions != null)
            for (AylaScheduleAction action : actions) {
                if (action.getName().equals("room_temp_sensor_setting")) {
                    action.setValue("" + zonesActive);
                }
            }
    }
}
