/*
 * Wraps one AylaDevice and reads every value from its cached properties through getValue, so that
 * the typed getters give 0, false or "" instead of null when a property is missing. Writes take
 * one of two paths: setProperty creates a datapoint directly, while updateProperty first asks
 * RulesEngine and only then passes the write to a new PropertyUpdateUtils. Schedules are fetched
 * from the cloud and sorted into two weekly timer caches. The actions of those schedules are then
 * fetched one at a time before the caller's listener runs. The schedule array, the caches and the
 * device time zone belong to each instance, and later fetches or setters replace them.
 */
package com.belnonex.cooljitsu.device;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.Schedule;
import com.aylanetworks.agilelink.framework.ViewModel;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceNotification;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.buildings.BuildingContract;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesEngine;
import com.belnonex.cooljitsu.model.RulesErrorMessage;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.cooljitsu.registration.RefreshUtils;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The model of one air conditioner: reads its properties with the conversions the screens expect
 * and writes them through the rules check and PropertyUpdateUtils. FujitsuDataModel keeps one
 * instance per DSN, so the schedule caches and the time zone below are shared by every screen.
 */
public class FujitsuDevice extends ViewModel implements BuildingContract {

    /**
     * error_code is the only entry. getNotifiablePropertyNames and getNotifiableProperties are
     * both built from this array, so a name added here reaches both of them.
     */
    private static final String[] NOTIFIABLE_PROPERTY_NAMES = {"error_code"};
    // Zone 9 is the common zone, which has its own property names.
    private static final int COMMON_ZONE = 9;
    // Celsius ranges of the set temperature: heat goes lower than the other modes.
    private static final float MAX_CELSIUS = 30f;
    private static final float MIN_CELSIUS = 18f;
    private static final float MIN_CELSIUS_HEAT = 16f;
    private static final int CONNECTION_LOST_THRESHOLD_SECONDS = 300;

    /**
     * It starts as UTC, not null, so the Schedule objects built in fetchSchedules have a zone even
     * before setDeviceTimeZone runs. The zone is read at the moment each Schedule is built.
     */
    private TimeZone deviceTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Each fetchSchedules response replaces it as a whole. It also holds the undated schedules
     * that the weekly caches skip.
     */
    private AylaSchedule[] schedules;
    /**
     * The getters hand out this same final list, so a list a caller obtained earlier is cleared
     * and refilled in place by the next fetchSchedules.
     */
    private final List<Schedule> weeklyTimer1Schedules = new ArrayList<>();
    private final List<Schedule> weeklyTimer2Schedules = new ArrayList<>();
    private String buildingID;

    public FujitsuDevice(AylaDevice device) {
        super(device);
    }

    @Override
    public boolean isBuilding() {
        return false;
    }

    // Identity and state

    public String getDeviceKey() {
        String dsn = getDevice().getDsn();
        // Returning "" instead of null lets isVirtualDevice call startsWith and lets error
        // messages add the key to a string without a null check.
        return dsn == null ? "" : dsn;
    }

    public String getDeviceName() {
        String name = getStringProperty("device_name");
        // getStringProperty also returns "" for a missing property, so an absent device_name and
        // an empty one both fall back to the AylaDevice's own name.
        return TextUtils.isEmpty(name) ? getDevice().getDeviceName() : name;
    }

    public String getName() {
        return getDeviceName();
    }

    public boolean isOnline() {
        // Every connection status except Offline counts as online.
        return getDevice().getConnectionStatus() != AylaDevice.ConnectionStatus.Offline;
    }

    /**
     * Virtual (test) devices have DSNs starting with "V", e.g. VXFUJITSU000023.
     */
    public boolean isVirtualDevice() {
        // An empty key, from a null DSN, gives false.
        return getDeviceKey().startsWith("V");
    }

    public boolean isInLanMode() {
        return getDevice().isLanModeActive();
    }

    public void startPolling() {
        getDevice().startPolling();
    }

    public void stopPolling() {
        getDevice().stopPolling();
    }

    public void handleDeviceOffline() {
        // When no activity instance exists, the call does nothing.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().handleCurrentDeviceOffline(getDeviceName());
        }
    }

    public void popBackStack() {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().getSupportFragmentManager().popBackStack();
        }
    }

    // Generic properties

    public AylaProperty getProperty(String name) {
        return getDevice().getProperty(name);
    }

    private Object getValue(String name) {
        // A missing property and a property with a null value both come back as null. The typed
        // getters turn that into their own defaults.
        AylaProperty property = getProperty(name);
        return property == null ? null : property.getValue();
    }

    /**
     * 0 when the property is missing or not a number. Booleans give 1 or 0.
     */
    public int getIntProperty(String name) {
        Object value = getValue(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            // Strings are parsed as doubles and then truncated toward zero, so "21.5" gives 21 and
            // "-0.5" gives 0. A string such as "true" fails to parse and gives 0.
            return value == null ? 0 : (int) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanProperty(String name) {
        Object value = getValue(name);
        // Because of the int fallback, "1" and 2 count as true. "false" fails to parse, gives 0
        // and so counts as false, the same as a missing value.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || getIntProperty(name) != 0);
    }

    private String getStringProperty(String name) {
        Object value = getValue(name);
        return value == null ? "" : value.toString();
    }

    /**
     * Raw write of one datapoint, without rules check or echo wait. Booleans go to the cloud as
     * 1 or 0.
     */
    public void setProperty(String name, Object value, final ViewModel.SetDatapointListener listener) {
        AylaProperty property = getProperty(name);
        if (property == null) {
            // The listener is told at once with an InternalError that names the property and the
            // DSN, and no request is sent.
            listener.setDatapointComplete(null, new InternalError("No property " + name + " on " + getDeviceKey()));
            return;
        }
        // true becomes 1 and false becomes 0; numbers and strings pass through unchanged.
        Object datapointValue = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        property.createDatapoint(datapointValue, null, new Response.Listener<AylaDatapoint>() {
            @Override
            public void onResponse(AylaDatapoint datapoint) {
                listener.setDatapointComplete(datapoint, null);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                listener.setDatapointComplete(null, error);
            }
        });
    }

    public void setDatapoint(String name, Object value, ViewModel.SetDatapointListener listener) {
        setProperty(name, value, listener);
    }

    /**
     * Runs the rules check, then writes and waits for the echo, through a new PropertyUpdateUtils
     * per call because it keeps the listener in a field. A rules error is shown to the user
     * instead of the write, and the listener is not called.
     */
    public void updateProperty(final String name, final Object value, final PropertyUpdateUtils.PropertyUpdateListener listener) {
        // The rules check answers through a callback, and the write starts only inside it, so
        // nothing is sent before the check is done.
        RulesEngine.getInstance().checkRules(this, name, value, new RulesEngine.RulesListener() {
            @Override
            public void onRulesCheckComplete(RulesErrorMessage errorMessage) {
                if (errorMessage == null) {
                    new PropertyUpdateUtils().updateProperty(FujitsuDevice.this, name, value, listener);
                } else {
                    if (MainActivity.getInstance() != null) {
                        // Any wait dialog is closed before the rules alert is shown, so the alert
                        // is not left behind a spinner.
                        MainActivity.getInstance().dismissWaitDialog();
                        MainActivity.getInstance().showAlertDialog(errorMessage.getTitle(), errorMessage.getMessage(), true);
                    }
                }
            }
        });
    }

    /**
     * The same as updateProperty; used for building_name, which the rules let through even when
     * the device is offline.
     */
    public void setFujitsuProperty(String name, Object value, PropertyUpdateUtils.PropertyUpdateListener listener) {
        updateProperty(name, value, listener);
    }

    public void setDeviceNameWithListener(String name, PropertyUpdateUtils.PropertyUpdateListener listener) {
        updateProperty("device_name", name, listener);
    }

    /**
     * The default name of RefreshUtils with the MAC, as a newly registered AC gets it.
     */
    public void resetDeviceName(PropertyUpdateUtils.PropertyUpdateListener listener) {
        // RefreshUtils picks the format string for this device, and the MAC is the only argument
        // filled into it.
        updateProperty("device_name", String.format(RefreshUtils.getDefaultNameFormat(getDevice()), getDevice().getMac()), listener);
    }

    public void setWifiLedWithListener(boolean enabled, PropertyUpdateUtils.PropertyUpdateListener listener) {
        updateProperty("wifi_led_enable", enabled, listener);
    }

    public boolean getWifiLed() {
        return getBooleanProperty("wifi_led_enable");
    }

    // Type tests, by OEM model and DSN as in FujitsuDeviceUtils

    public boolean isDeviceTypeB() {
        // A new FujitsuDeviceUtils is made on each call. The result depends only on the OEM model
        // and the DSN, so it does not change while the device stays the same.
        return new FujitsuDeviceUtils().checkForTypeB(getDevice().getOemModel(), getDeviceKey());
    }

    /**
     * Every type that is not B has the type A feature set, Gen2 (AP-WG/AP-WF) included.
     */
    public boolean isDeviceTypeA() {
        return !isDeviceTypeB();
    }

    /**
     * AP-WC models count their horizontal positions from the other end.
     */
    public boolean isDeviceTypeC() {
        // This is a substring test on the OEM model, made apart from isDeviceTypeB, so it says
        // nothing about which of A or B the device is.
        return getDevice().getOemModel().contains("AP-WC");
    }

    // Capabilities

    public int getDeviceCapabilities() {
        // This is the raw bitfield that every capability test in this class reads. A missing
        // property gives 0.
        return getIntProperty("device_capabilities");
    }

    /**
     * The zone bits of the capabilities, shifted so that the optional sensor bit (524288) is 512.
     */
    public int getZoneDevCaps() {
        // For example, a capabilities value of 525312 (524288 + 1024) gives 513.
        return getDeviceCapabilities() >> 10;
    }

    public boolean checkIfHumanDetIsSupported() {
        return getBooleanProperty("human_det");
    }

    public boolean isHorizontalAirflowSwingSupported() {
        return DeviceCapabilitiesUtils.isHorizontalAirflowSwingSupported(getDeviceCapabilities());
    }

    public boolean isVerticalAirflowSwingSupported() {
        return DeviceCapabilitiesUtils.isVerticalAirflowSwingSupported(getDeviceCapabilities());
    }

    public boolean isTempDisplaySupressed() {
        return DeviceCapabilitiesUtils.isTempDisplaySupressed(getDeviceCapabilities());
    }

    public List<Integer> getSupportedOpModes() {
        return DeviceCapabilitiesUtils.getSupportedOpModes(getDeviceCapabilities());
    }

    // Operation

    public int getOpMode() {
        return getIntProperty("operation_mode");
    }

    public String getOpModeString() {
        return FujitsuDeviceUtils.getOpMode(getOpMode());
    }

    public int getOpStatusBits() {
        return getIntProperty("op_status");
    }

    public int getErrorCode() {
        return getIntProperty("error_code");
    }

    public int getDemandControl() {
        return getIntProperty("demand_control");
    }

    public boolean isDemandControl() {
        // Any nonzero value counts as active.
        return getDemandControl() != 0;
    }

    public boolean getMinHeat() {
        return getBooleanProperty("min_heat");
    }

    public boolean getEconomyMode() {
        return getBooleanProperty("economy_mode");
    }

    public boolean getPowerfulMode() {
        return getBooleanProperty("powerful_mode");
    }

    public boolean getCoilDry() {
        return getBooleanProperty("coil_dry_mode");
    }

    public boolean isCoilDryActive() {
        return getCoilDry();
    }

    public boolean getHumanSensor() {
        return getBooleanProperty("human_det_auto_save");
    }

    public boolean getIndoorFanOn() {
        return getBooleanProperty("indoor_fan_control");
    }

    public boolean getOlnCurrentStatus() {
        return getBooleanProperty("outdoor_low_noise");
    }

    public boolean getTestRunProperty() {
        return getBooleanProperty("test_run");
    }

    public boolean getFilterSignResetDisplay() {
        return getBooleanProperty("filter_sign_reset_display");
    }

    public boolean getFilterCleanProperty() {
        return getBooleanProperty("filter_clean");
    }

    public boolean getRefreshSet() {
        return getBooleanProperty("refresh");
    }

    // Temperature, in the app's unit (FujitsuDataModel.getTemperatureUnits: 0 Celsius)

    private int getTemperatureUnits() {
        // The unit is read from the shared data model on every call, so a change of unit shows up
        // at once in every limit and increment below.
        return FujitsuDataModel.getInstance().getTemperatureUnits();
    }

    private float toUnit(float celsius, int unit) {
        if (unit == 0) {
            return celsius;
        }
        Context context = AgileLinkApplication.getAppContext();
        // Any unit other than 0 goes through the database adapter's Celsius-to-Fahrenheit lookup,
        // which is opened with the application context.
        return FujitsuDataModel.getInstance().getDatabaseAdapter(context).getFahrenheitForCelsius(celsius);
    }

    public float getMaxTemperature() {
        // The current operation mode is read from the device.
        return getMaxTemperature(getOpMode());
    }

    public float getMaxTemperature(int opMode) {
        return getMaxTemperatureForUnit(getTemperatureUnits());
    }

    public float getMaxTemperatureForUnit(int unit) {
        // This gives 30 in Celsius and the looked-up Fahrenheit value for any other unit.
        return toUnit(MAX_CELSIUS, unit);
    }

    public float getMinTemperature() {
        return getMinTemperature(getOpMode());
    }

    public float getMinTemperature(int opMode) {
        // Operation mode 6 gets the 16 C floor and every other mode gets 18 C. For example, mode 6
        // in Celsius gives 16.0, and mode 2 gives 18.0.
        return toUnit(opMode == 6 ? MIN_CELSIUS_HEAT : MIN_CELSIUS, getTemperatureUnits());
    }

    /**
     * The resolution properties hold tenths of a degree (5 = 0.5 C, 10 = 1 F).
     */
    public float getTemperatureIncrement() {
        boolean celsius = getTemperatureUnits() == 0;
        String name = celsius ? "adjust_temp_res_C" : "adjust_temp_res_F";
        // A missing property falls back to 5 (0.5 C) or 10 (1 F). A value that is present is used
        // as read, so 10 in Celsius gives a step of 1.0.
        int resolution = getProperty(name) == null ? (celsius ? 5 : 10) : getIntProperty(name);
        return resolution / 10f;
    }

    public int getDisplayTempPropertyValue() {
        return getIntProperty("display_temperature");
    }

    // Fan and airflow

    public int getFanSpeed() {
        return getIntProperty("fan_speed");
    }

    public int getNumHorizontalAirflowPositions() {
        return getIntProperty("af_horizontal_num_dir");
    }

    public int getNumVerticalAirflowPositions() {
        return getIntProperty("af_vertical_num_dir");
    }

    public int getCurrentHorizontalAirflowPosition() {
        return getIntProperty("af_horizontal_direction");
    }

    public int getCurrentVerticalAirflowPosition() {
        return getIntProperty("af_vertical_direction");
    }

    public boolean getHorizontalSwingEnabled() {
        return getBooleanProperty("af_horizontal_swing");
    }

    public boolean getVerticalSwingEnabled() {
        return getBooleanProperty("af_vertical_swing");
    }

    /**
     * 0 and 1 are the move steps, 2 swing off and 3 swing on.
     */
    public int getHorizontalAirflowTypeB() {
        return getIntProperty("af_horizontal_move_step1");
    }

    public int getVerticalAirflowTypeB() {
        return getIntProperty("af_vertical_move_step1");
    }

    // Service and installer

    public boolean getServiceMode() {
        return getBooleanProperty("service_mode");
    }

    public boolean getZoneServiceMode() {
        return getBooleanProperty("service_zone_mode");
    }

    public int getFunctionSetting() {
        return getIntProperty("service_function_number");
    }

    public int getSettingNumber() {
        return getIntProperty("service_function_setting");
    }

    public int getRemoteControl() {
        return getIntProperty("service_function_address");
    }

    public int getZoneFunctionSetting() {
        return getIntProperty("service_zone_function_num");
    }

    public int getZoneSettingNumber() {
        return getIntProperty("service_zone_function_stg");
    }

    public String getServiceContactName() {
        return getStringProperty("service_contact_name");
    }

    public String getServiceContactNumber() {
        return getStringProperty("service_contact_phone");
    }

    public String getServiceContactEmail() {
        return getStringProperty("service_contact_email");
    }

    // Building

    /**
     * "" or "Home Group" mean the home building.
     */
    public String getFujitsuBuildingName() {
        return getStringProperty("building_name");
    }

    public void setBuildingID(String buildingID) {
        this.buildingID = buildingID;
    }

    /**
     * The room's title in the building list.
     */
    public String getDeviceNameForRoom() {
        return getDeviceName();
    }

    // Zones: 1 to 8, and 9 for the common zone

    public String getZoneName(int zone) {
        // Zone 9 reads common_zone_name. Any other zone N reads zone_N_name, so zone 2 reads
        // zone_2_name.
        return getStringProperty(zone == COMMON_ZONE ? "common_zone_name" : "zone_" + zone + "_name");
    }

    public ArrayList<String> getZoneNames() {
        ArrayList<String> names = new ArrayList<>();
        // The result has nine entries: index 0 is zone 1 and index 8 is the common zone. A missing
        // name gives "".
        for (int zone = 1; zone <= COMMON_ZONE; zone++) {
            names.add(getZoneName(zone));
        }
        return names;
    }

    public int getNumberOfOutletsForZone(int zone) {
        // The same naming rule as getZoneName applies here. A missing outlet count gives 0, which
        // makes the zone count as unconfigured.
        return getIntProperty(zone == COMMON_ZONE ? "common_zone_num_outlets" : "zone_" + zone + "_num_outlets");
    }

    /**
     * Bit zone - 1 of the bitfield, e.g. zone 3 is 4.
     */
    public boolean isZoneActive(int zone, int bitfield) {
        // Zone 1 tests bit 0 (value 1), zone 8 tests 128, and zone 9 tests bit 8 (value 256).
        return (bitfield & (1 << (zone - 1))) != 0;
    }

    /**
     * Zones 1 to 8 that have at least one outlet.
     */
    public ArrayList<Integer> getAllConfiguredZones() {
        ArrayList<Integer> zones = new ArrayList<>();
        // The loop stops before 9, so the common zone is never in this list; isCommonZonePresent
        // checks it separately.
        for (int zone = 1; zone < COMMON_ZONE; zone++) {
            if (getNumberOfOutletsForZone(zone) > 0) {
                zones.add(zone);
            }
        }
        return zones;
    }

    public boolean getOpenCloseSettingForZone(int zone) {
        return getBooleanProperty("zone_" + zone + "_open_close_setting");
    }

    public boolean isCommonZonePresent() {
        return getNumberOfOutletsForZone(COMMON_ZONE) > 0;
    }

    /**
     * True when at least one zone, the common zone included, has an outlet.
     */
    public boolean checkZoneOutlets() {
        // The common zone is checked first, so the scan of zones 1 to 8 runs only when the common
        // zone has no outlet.
        return isCommonZonePresent() || !getAllConfiguredZones().isEmpty();
    }

    public boolean isZonePropertyConfigured() {
        return getBooleanProperty("zones_configured");
    }

    public String getOptionalSensorName(int sensor) {
        return getStringProperty("option_sensor_" + sensor + "_name");
    }

    public boolean getOptionalSensorConnStatus(int sensor) {
        return getBooleanProperty("option_sensor_" + sensor + "_connection");
    }

    /**
     * Setting 3 is optional sensor 1, 4 is optional sensor 2, any other the indoor unit.
     */
    public String getRoomTempSensorSettingName() {
        int setting = getIntProperty("room_temp_sensor_setting");
        if (setting == 3 || setting == 4) {
            // The name comes from option_sensor_N_name, so a sensor with no name gives "".
            return getOptionalSensorName(setting - 2);
        }
        // The text comes from a string resource through the application context, not from the
        // device.
        return AgileLinkApplication.getAppContext().getString(R.string.indoor_unit_sensor);
    }

    public boolean getSpringDamperEnabled() {
        return getBooleanProperty("damper_type_setting");
    }

    // Timers and schedules

    public boolean getMasterWeeklyTimer1() {
        return getBooleanProperty("master_timer_on_off_1");
    }

    public boolean getMasterWeeklyTimer2() {
        return getBooleanProperty("master_timer_on_off_2");
    }

    public boolean isWeeklyTimerActive() {
        return getMasterWeeklyTimer1() || getMasterWeeklyTimer2();
    }

    public String getActiveWeeklyTimerName() {
        Context context = AgileLinkApplication.getAppContext();
        // When timer 1 is on, its name wins over timer 2. Otherwise the schedule 2 name is
        // returned.
        return context.getString(getMasterWeeklyTimer1() ? R.string.schedule_1 : R.string.schedule_2);
    }

    public List<Schedule> getWeeklyTime1Schedules() {
        return weeklyTimer1Schedules;
    }

    public List<Schedule> getWeeklyTime2Schedules() {
        return weeklyTimer2Schedules;
    }

    /**
     * The schedules of the last fetch, or null before the first one.
     */
    public AylaSchedule[] getSchedules() {
        return schedules;
    }

    /**
     * Fetches every schedule and refills the weekly timer caches with the used (dated) w1_ and
     * w2_ schedules, each with its actions, before the listener is told.
     */
    public void fetchSchedules(final Response.Listener<AylaSchedule[]> listener, final ErrorListener errorListener) {
        getDevice().fetchSchedules(new Response.Listener<AylaSchedule[]>() {
            @Override
            public void onResponse(final AylaSchedule[] response) {
                // The array is stored before filtering, so getSchedules returns every fetched
                // schedule, dated or not.
                schedules = response;
                weeklyTimer1Schedules.clear();
                weeklyTimer2Schedules.clear();
                for (AylaSchedule schedule : response) {
                    // Schedules without a start date are left out of both caches and out of the
                    // action fetch.
                    if (TextUtils.isEmpty(schedule.getStartDate())) {
                        continue;
                    }
                    // The w1_ test comes first, so a name that contains both w1_ and w2_ goes only
                    // to timer 1. The match can be anywhere in the name.
                    if (schedule.getName().contains("w1_")) {
                        // Each Schedule takes the time zone as it is at this moment.
                        weeklyTimer1Schedules.add(new Schedule(schedule, deviceTimeZone));
                    } else if (schedule.getName().contains("w2_")) {
                        weeklyTimer2Schedules.add(new Schedule(schedule, deviceTimeZone));
                    }
                }
                // This is a copy because fetchActions removes entries from the front as it goes;
                // passing a cache itself would empty it.
                List<Schedule> dated = new ArrayList<>(weeklyTimer1Schedules);
                dated.addAll(weeklyTimer2Schedules);
                fetchActions(dated, new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets the full response array, not the filtered caches.
                        listener.onResponse(response);
                    }
                }, errorListener);
            }
        }, errorListener);
    }

    /**
     * Fetches the actions of each schedule in turn, then runs done.
     */
    private void fetchActions(final List<Schedule> pending, final Runnable done, final ErrorListener errorListener) {
        // With no dated schedules, done runs at once, still inside the fetch callback.
        if (pending.isEmpty()) {
            done.run();
            return;
        }
        // Taking one entry per call means only one action request is in flight at a time, and each
        // recursion works on the rest of the list.
        final Schedule schedule = pending.remove(0);
        // On an error, errorListener is called, and the remaining schedules and done are never
        // reached.
        schedule.getSchedule().fetchActions(new Response.Listener<AylaScheduleAction[]>() {
            @Override
            public void onResponse(AylaScheduleAction[] actions) {
                schedule.setScheduleActions(actions);
                fetchActions(pending, done, errorListener);
            }
        }, errorListener);
    }

    public void fetchScheduleByName(final String name, final Response.Listener<AylaSchedule> listener, final ErrorListener errorListener) {
        // This is a full fetch, so it refreshes the schedule array and the weekly caches as a side
        // effect.
        fetchSchedules(new Response.Listener<AylaSchedule[]>() {
            @Override
            public void onResponse(AylaSchedule[] response) {
                for (AylaSchedule schedule : response) {
                    // The name must match exactly, and the first match in the response wins.
                    if (name.equals(schedule.getName())) {
                        listener.onResponse(schedule);
                        return;
                    }
                }
                // When no schedule matches, the error goes to errorListener and the listener is
                // not called.
                errorListener.onErrorResponse(new InternalError("No schedule " + name + " on " + getDeviceKey()));
            }
        }, errorListener);
    }

    /**
     * Never null: UTC until the device's time zone has been fetched.
     */
    public TimeZone getDeviceTimeZone() {
        return deviceTimeZone;
    }

    public void setDeviceTimeZone(TimeZone timeZone) {
        deviceTimeZone = timeZone;
    }

    // Notifications

    /**
     * Element 0 is error_code.
     */
    public String[] getNotifiablePropertyNames() {
        // A copy is returned, so callers cannot change the shared static array.
        return NOTIFIABLE_PROPERTY_NAMES.clone();
    }

    public AylaProperty[] getNotifiableProperties() {
        AylaProperty[] properties = new AylaProperty[NOTIFIABLE_PROPERTY_NAMES.length];
        for (int i = 0; i < properties.length; i++) {
            // An entry is null when the device has no such property.
            properties[i] = getProperty(NOTIFIABLE_PROPERTY_NAMES[i]);
        }
        return properties;
    }

    /**
     * Seconds the device must stay in the state before the notification is sent.
     */
    public int getDeviceNotificationThresholdForType(AylaDeviceNotification.NotificationType type) {
        // Every notification type gets 300 seconds; the type argument is not read.
        return CONNECTION_LOST_THRESHOLD_SECONDS;
    }
}
