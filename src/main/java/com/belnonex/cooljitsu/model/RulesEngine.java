package com.belnonex.cooljitsu.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.Locale;

/**
 * The RulesEngine class allows the caller to check for any rule violations based on the given
 * property name.  This class reports the result through a listener callback when it completes the check.
 * <p>
 * The rules can also handle certain properties that are dependent on a device's operation mode or
 * if the device is offline.
 * <p>
 * The static initialized object of this class is your instance to this class.
 */

public class RulesEngine {

    private static final String LOG_TAG = "RulesEngine";
    /**
     * Only one instance exists, and every check stores its device, listener and status snapshot in
     * the fields below. A second checkRules call replaces them, so helpers running later use the
     * newer device and listener.
     */
    private static RulesEngine ourInstance = new RulesEngine();

    private int deviceOpStatus = 0;
    private int deviceDevCaps = 0;

    private int opMode;
    private FujitsuDevice fujitsuDevice;
    private RulesListener rulesListener;
    private String deviceKey;

    private RulesEngine() {
    }

    public static RulesEngine getInstance() {
        return ourInstance;
    }

    private Context getContext() {
        return AgileLinkApplication.getAppContext();
    }

    private RulesListener getRulesListener() {
        return rulesListener;
    }

    private void setRulesListener(RulesListener listener) {
        rulesListener = listener;
    }

    private String getFromResources(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Each space-separated word must be non-empty. An empty input, or two spaces in a row, gives
     * an empty token, and charAt(0) on it throws StringIndexOutOfBoundsException. Example: "coil
     * dry mode" becomes "Coil Dry Mode".
     */
    private static String toTitleCase(String givenString) {
        String[] arr = givenString.split(" ");
        StringBuilder sb = new StringBuilder();

        for (String anArr : arr) {
            sb.append(Character.toUpperCase(anArr.charAt(0)))
                    .append(anArr.substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * The interface class for your rules listener to be notified for when the rules engine
     * has completed the rule check(s)
     */
    public interface RulesListener {
        void onRulesCheckComplete(RulesErrorMessage errorMessage);
    }

    /**
     * Call this method to start a rules check on the given property name.  The listener receives
     * null when the property may change, or a rules error message when a rule blocks the change.
     *
     * @param device   The device to run the rules against
     * @param propName The cloud device property name
     * @param object   The cloud device property object value
     * @param listener The listener to receive the rules check result
     */
    public void checkRules(final FujitsuDevice device, final String propName, Object object, final RulesListener listener) {
        // These snapshots must be taken before any helper runs, because the helpers read the
        // fields rather than the device. The timer and coil dry checks reread the status bits; the
        // power checks reread the op mode.
        fujitsuDevice = device;
        deviceKey = device.getDevice().getDsn();
        deviceOpStatus = device.getOpStatusBits();
        opMode = device.getOpMode();
        deviceDevCaps = device.getDeviceCapabilities();

        setRulesListener(listener);

        //We have a device key, but the device is offline and not reachable over LAN mode
        if ((deviceKey != null && !device.isOnline()) && !fujitsuDevice.getDevice().isLanModeActive()) {
            String nodeName = device.getDeviceName();
            if (!(propName.equals("building_name") ||
                    propName.equals("refresh"))) {

                String title = getFromResources(R.string.mode_locked_title);
                String message;

                // An empty property name has nothing to title, so the message names the device
                // instead, falling back to deviceKey when the device name is empty.
                if (!TextUtils.isEmpty(propName)) {
                    String property = toTitleCase(propName.replace("_", " "));
                    message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                            property, getFromResources(R.string.ac_is_offline));
                } else {
                    message = String.format(Locale.getDefault(), "%s\n\n%s",
                            TextUtils.isEmpty(nodeName) ? deviceKey : nodeName, getFromResources(R.string.ac_is_offline));
                }
                sendRule(title, message);
            } else {
                sendRule(null, null);
            }
        }
        //The service mode properties themselves are always allowed to change
        else if (propName.equals("service_mode") || propName.equals("service_zone_mode")) {
            sendRule(null, null);
        } else {
            //Handle the case where the device is in AC or zone service mode.  Depending on
            //which property name is changing, we either return the result with no error or
            //send an error.
            if (device.getZoneServiceMode() || device.getServiceMode()) {
                //If the property contains any of the service mode properties, we let them through
                if (propName.contains("zone") ||
                        propName.equals("damper_type_setting") ||
                        propName.contains("option_sensor") ||
                        propName.equals("service_function_number") ||
                        propName.equals("service_function_setting") ||
                        propName.equals("service_function_address") ||
                        propName.equals("refresh")) {
                    // These returns are needed so the switch below does not run and send a second
                    // result.
                    sendRule(null, null);
                    return;
                } else if (!propName.equals("wifi_led_enable")) {
                    // If we get here, then we are in service mode and we do not allow the property through
                    String property = toTitleCase(propName.replace("_", " "));
                    String title = getFromResources(R.string.mode_locked_title);
                    String message = String.format(Locale.getDefault(), "%s\n\n\n%s\n\n%s",
                            property,
                            getFromResources(R.string.device_property_error),
                            getFromResources(R.string.invalid_service_mode_is_on));
                    sendRule(title, message);
                    return;
                }
            }
            //At this point, the device is either not in service mode or the Wi-Fi LED is changing
            switch ((propName)) {
                case "operation_mode":
                    checkOpModeRules((Integer) object);
                    break;
                case "fan_speed":
                    checkFanModeRules((Integer) object);
                    break;
                case "display_temperature":
                    checkDisplayTempRules();
                    break;
                case "indoor_fan_control":
                    checkIndoorFanRules();
                    break;
                case "human_det_auto_save":
                    checkHumanSensorRules();
                    break;
                case "min_heat":
                    checkMinimumHeatRules((Boolean) object);
                    break;
                case "powerful_mode":
                    checkPowerfulModeRules((Boolean) object);
                    break;
                case "coil_dry_mode":
                    checkCoilDryRules((Boolean) object);
                    break;
                case "economy_mode":
                    checkEconomyModeRules((Boolean) object);
                    break;
                case "master_timer_on_off_1":
                case "master_timer_on_off_2":
                    checkWeeklyTimersRules(propName);
                    break;
                case "demand_control":
                    checkDemandControlRules();
                    break;
                case "service_function_number":
                    checkFunctionSettingRules();
                    break;
                case "test_run":
                    checkTestRunRules();
                    break;
                case "wifi_led_enable": // No rules apply to the Wi-Fi LED
                    sendRule(null, null);
                    break;
                case "adjust_temperature":
                    checkSetTemperatureRules();
                    break;
                case "af_horizontal_swing":
                case "af_vertical_swing":
                    checkSwingRules(propName);
                    break;
                case "af_horizontal_direction":
                case "af_vertical_direction":
                    checkAirflowRules(propName);
                    break;
                case "rules_check_oln":
                    checkWeeklyTimersRules(propName);
                    break;
                case "filter_sign_reset_display":
                case "filter_sign_reset":
                    checkFilterSignResetDisplayFilterRules(propName);
                    break;
                // Any property without a rule is allowed.
                default:
                    sendRule(null, null);
                    break;
            }
        }
    }

    /**
     * Reads the device stored by the last checkRules call. It throws if no check has run yet.
     */
    public boolean checkIndoorFanMode() {
        return fujitsuDevice.getBooleanProperty("indoor_fan_control");
    }

    /**
     * Airflow direction cannot change while the device is off or starting up
     */
    private void checkAirflowRules(String propName) {
        // Off (0) is tested before startup (1), so an off device always gets the power-off
        // message.
        if (checkPowerOffMode()) {
            sendRule(R.string.locked, R.string.invalid_powerOff_Rule);
        } else if (checkStartupMode()) {
            sendRule(R.string.locked, R.string.invalid_power_on_rule);
        } else {
            checkProhibitionAll(propName);
        }
    }

    /**
     * Swing cannot change while the device is off or starting up
     */
    private void checkSwingRules(String propName) {
        if (checkPowerOffMode()) {
            sendRule(R.string.locked, R.string.invalid_powerOff_Rule);
        } else if (checkStartupMode()) {
            sendRule(R.string.locked, R.string.invalid_power_on_rule);
        } else {
            checkProhibitionAll(propName);
        }
    }

    /**
     * The indoor fan control cannot change while min heat is active.
     */
    private void checkIndoorFanRules() {
        // Min heat takes precedence over the all prohibition for the indoor fan control.
        if (fujitsuDevice.getMinHeat()) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("indoor_fan_control"),
                    getFromResources(R.string.invalid_minheat_mode_set_indoor_fan_control));
            sendRule(title, message);
        } else {
            checkProhibitionAll("indoor_fan_control");
        }
    }

    /**
     * This method will check if the property can change based on the FCU op mode
     */
    private void checkSetTemperatureRules() {
        // Reread, so the op mode 5 test below uses the device's current mode, not the snapshot
        // from checkRules.
        opMode = fujitsuDevice.getOpMode();
        if (checkStartupMode()) {
            sendRule(R.string.locked, R.string.invalid_power_on_rule);
        } else if (checkProhibitionSetTemperature()) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getFromResources(R.string.central_prohibition_temperature),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_temperature));
            sendRule(title, message);
        } else if (opMode == 5) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("adjust_temperature"),
                    getFromResources(R.string.invalid_fan_mode_set_temperature));
            sendRule(title, message);
        } else {
            checkProhibitionAll("adjust_temperature");
        }
    }

    /**
     * There are many conditions that prohibit test run mode from going on.
     */
    private void checkTestRunRules() {
        //If device is off or starting up
        if (checkPowerOffMode() || checkStartupMode()) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("test_run"),
                    getFromResources(R.string.test_run_prohibit_for_device_off));
            sendRule(title, message);
            return;
        }
        //If the device is in min heat mode
        else if (fujitsuDevice.getMinHeat()) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("test_run"),
                    getFromResources(R.string.invalid_test_run_min_heat));
            sendRule(title, message);
            return;
        }
        //If the device has a prohibition operation status of test run mode
        else if (OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(128)) {
            sendRule(R.string.locked, R.string.prohibition_active);
        }
        //If the device supports coil dry mode and is currently in coil dry mode
        else if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps) && (fujitsuDevice.getCoilDry())) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("test_run"),
                    getFromResources(R.string.invalid_test_run_coil_dry));
            sendRule(title, message);
            return;
        } else {
            checkProhibitionAll("test_run");
        }
    }

    /**
     * Outdoor low noise mode checks whether the prohibition is active for master timers or for all
     *
     * @return Returns true if prohibition is active for timers or for all, false if not
     */
    public boolean checkOLNProhibitionRules() {
        // Code 2 is the timer prohibition. Every path sends a result through the listener from the
        // last checkRules call. This needs an earlier checkRules call, or fujitsuDevice is null.
        if (OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(2)) {
            sendRule(R.string.locked, R.string.central_prohibition_timer_message);
            return true;
        } else {
            //Otherwise, check for all prohibition
            return checkProhibitionAll("outdoor_low_noise");
        }
    }

    /**
     * The check for timers determines prohibition for either of the weekly timers.  If the timers
     * prohibition is not active, the all prohibition is checked.
     *
     * @param propName    The property name of the timer that called the check
     */
    private void checkWeeklyTimersRules(String propName) {
        deviceOpStatus = fujitsuDevice.getOpStatusBits();
        if (!checkProhibitionForTimers()) {
            checkProhibitionAll(propName);
        }
    }


    /*
    * The check for filter sign reset determines prohibition for reset filter.  If the filter reset
    * prohibition is not active, the all prohibition is checked.
    *
    * @param propName    The filter sign property name that called the check
    */
    private void checkFilterSignResetDisplayFilterRules(String propName) {
        // checkFilterSignRules sends a result only when code 64 is present. Otherwise the all
        // check sends the only result.
        if (!checkFilterSignRules())
            checkProhibitionAll(propName);
    }

    /**
     * This sends no result. It overwrites the shared status snapshot and is true when the timer
     * code 2 or the all code 1 is present, for example a status holding only code 1.
     */
    public boolean checkWeeklyTimerRulesForDashboard() {
        deviceOpStatus = fujitsuDevice.getOpStatusBits();
        return OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(2)
                || OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(1);
    }

    private void checkFunctionSettingRules() {
        checkProhibitionAll("service_function_number");
    }

    private void checkDemandControlRules() {
        checkProhibitionAll("demand_control");
    }

    private void checkHumanSensorRules() {
        checkProhibitionAll("human_det_auto_save");
    }

    /**
     * The rules that apply to coil dry mode depend on the operation status prohibitions
     * and on whether test run is active.
     *
     * @param isOn A boolean value set by the caller indicating the state of the coil dry mode
     *             property value from user input.
     */
    private void checkCoilDryRules(boolean isOn) {
        //If OFF/ON is set to prohibited, no one can change coil dry mode
        deviceOpStatus = fujitsuDevice.getOpStatusBits();
        // The on/off prohibition refuses coil dry in both directions. The on prohibition below
        // refuses only turning it on.
        if (checkProhibitionOnOff()) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getPropertyNameLabel("coil_dry_mode"),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_on_off));
            sendRule(title, message);
        }
        //If prohibition is for turning on, we don't allow coil dry mode to go true
        else if (checkProhibitionOn() && isOn) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getPropertyNameLabel("coil_dry_mode"),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_on));
            sendRule(title, message);
        } else {
            //If we currently are in test run mode
            if (fujitsuDevice.getTestRunProperty()) {
                String title = getFromResources(R.string.mode_locked_title);
                String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                        getPropertyNameLabel("coil_dry_mode"),
                        getFromResources(R.string.invalid_coil_dry_test_run));
                sendRule(title, message);
                return;
            }
            checkProhibitionAll("coil_dry_mode");
        }
    }

    /**
     * Outdoor Low Noise rules.  The check is for the all prohibition.
     *
     * @return A boolean indicating whether the all prohibition is active
     */
    private boolean checkOutdoorLowNoiseRules() {
        return checkProhibitionAll("outdoor_low_noise");
    }


    private void checkDisplayTempRules() {
        checkProhibitionAll("display_temperature");
    }

    /**
     * Checking the fan mode rules means making sure that property is allowed to change.
     *
     * @param fanMode The given fan mode to check
     */
    private void checkFanModeRules(int fanMode) {

        if (checkPowerOffMode()) {
            sendRule(R.string.locked, R.string.invalid_powerOff_Rule);

        } else if (checkStartupMode()) {
            sendRule(R.string.locked, R.string.invalid_power_on_rule);

        } else if (fujitsuDevice.getOpMode() == 4 && fanMode != 4) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("fan_speed"),
                    getFromResources(R.string.invalid_fan_speed_change_dry_mode));
            sendRule(title, message);

        } else if (fujitsuDevice.isDeviceTypeA() && fujitsuDevice.getMinHeat()
                && fanMode != 4) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("fan_speed"),
                    getFromResources(R.string.invalid_fan_speed_min_heat_mode));
            sendRule(title, message);
        } else {
            checkProhibitionAll("fan_speed");
        }
    }

    /**
     * The operation mode can only be changed if the op mode, on/off and on prohibitions allow it.
     */
    private void checkOpModeRules(int opMode) {
        // The opMode parameter hides the field of the same name. Here it is the requested mode,
        // not the current one.
        boolean prohibitOpMode = checkProhibitionOfOpMode();
        if (prohibitOpMode) {
            //A change to startup is allowed through while the op mode prohibition is on
            if (opMode == 1) {
                Log.e(LOG_TAG, "Op mode prohibition on but opMode is startup letting it go");
            }
            //This will deny the request to change to any mode other than off while the prohibition is active.
            else if (opMode != 0) {
                String title = getFromResources(R.string.mode_locked_title);
                String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                        getPropertyNameLabel("operation_mode"),
                        getFromResources(R.string.central_prohibition_label),
                        getFromResources(R.string.central_prohibition_active),
                        getFromResources(R.string.central_prohibition_set_op_mode));
                sendRule(title, message);
                return;
            } else {
                Log.e(LOG_TAG, "Op mode prohibition on but opMode is Off letting it go");
            }
        }
        //If on/off is set to prohibit, the device will not be able to turn on or off
        boolean isProhibitionActive = checkProhibitionOnOff();
        // The on/off prohibition (code 16) blocks only requests for off (0) or startup (1). A
        // switch between other modes falls through to the later checks.
        if (isProhibitionActive && (opMode ==
                0 || opMode == 1)) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getFromResources(R.string.central_prohibition_on_off),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_on_off));
            sendRule(title, message);
        } else if (checkProhibitionOn() && (opMode == 1)) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getFromResources(R.string.central_prohibition_on),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_on));
            sendRule(title, message);
        } else {
            checkProhibitionAll("operation_mode");
        }
    }

    /**
     * Min heat cannot change while prohibited, while starting up, while coil dry is active or
     * while test run is active.
     */
    private void checkMinimumHeatRules(boolean minHeat) {
        // This local reads the device's current mode and hides the field. The minHeat parameter is
        // the requested state.
        int opMode = fujitsuDevice.getOpMode();
        boolean prohibitAll = checkProhibitionOnOff();
        // With on/off prohibited, min heat may be switched on only while the device is running.
        // Switching it off is refused in every mode.
        if (prohibitAll) {
            if (opMode == 0 && minHeat) {
                //This will let the user know that they cannot go into min heat while off
                //if on/off is prohibited
                String title = getFromResources(R.string.mode_locked_title);
                String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                        getPropertyNameLabel("min_heat"),
                        getFromResources(R.string.central_prohibition_label),
                        getFromResources(R.string.central_prohibition_active),
                        getFromResources(R.string.central_prohibition_set_on_off));
                sendRule(title, message);
                return;
            } else if (!minHeat) {
                String title = getFromResources(R.string.mode_locked_title);
                String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                        getPropertyNameLabel("min_heat"),
                        getFromResources(R.string.central_prohibition_label),
                        getFromResources(R.string.central_prohibition_active),
                        getFromResources(R.string.central_prohibition_set_on_off));
                sendRule(title, message);
                return;
            }
        }
        //If turning on is prohibited, min heat cannot be turned on while the device is off
        if (checkProhibitionOn() && opMode == 0 && minHeat) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getPropertyNameLabel("min_heat"),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_set_on));
            sendRule(title, message);
        } else if (checkStartupMode()) {
            sendRule(R.string.locked, R.string.invalid_power_on_rule);
        } else if (checkProhibitionOfOpMode()) {
            //With the op mode prohibition, min heat may only change in op mode 6 or while off
            if (opMode == 6) {
                sendRule(null, null);
                return;
            } else if (opMode == 0) {
                sendRule(null, null);
                return;
            } else {
                sendRule(R.string.locked, R.string.prohibition_opMode);
                return;
            }
        } else if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps) && fujitsuDevice.getCoilDry()) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("min_heat"),
                    getFromResources(R.string.invalid_minheat_change_coil_dry));
            sendRule(title, message);
        } else if (fujitsuDevice.getTestRunProperty()) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("min_heat"),
                    getFromResources(R.string.invalid_minheat_change_test_run));
            sendRule(title, message);
        } else {
            checkProhibitionAll("min_heat");
        }
    }

    /*
     * Powerful mode cannot change while the device is off or starting up, cannot be turned on
     * while min heat is active and cannot change while coil dry is active.
     */
    private void checkPowerfulModeRules(boolean powerfulMode) {

        if (!checkPowerOffMode() && !checkStartupMode()) { // If device is on

            // Min heat is treated as off for devices that are not type A.
            boolean minHeat = (fujitsuDevice.isDeviceTypeA() ? fujitsuDevice.getMinHeat() : false);
            // Only turning powerful mode on is refused during min heat. Turning it off goes on to
            // the coil dry and all prohibition checks.
            if (powerfulMode && minHeat) { // Min heat is on
                String title = getFromResources(R.string.locked);
                String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                        getPropertyNameLabel("powerful_mode"),
                        getFromResources(R.string.powerful_mode_invalid_min_heat));
                sendRule(title, message);
            }
            //If the device supports coil dry mode and is currently in coil dry mode
            else if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps) && fujitsuDevice.getCoilDry()) {
                sendRule(R.string.locked, R.string.invalid_powerful_change_coil_dry);
            } else {
                checkProhibitionAll("powerful_mode");
            }
        } else {
            // This gives the same label as getPropertyNameLabel("powerful_mode"), "Powerful Mode".
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    toTitleCase("powerful_mode".replace("_", " ")),
                    getFromResources(R.string.powerful_mode_prohibit_for_device_off));
            sendRule(title, message);
        }
    }

    /**
     * Economy mode cannot change while min heat or coil dry mode is active.
     */
    private void checkEconomyModeRules(boolean economyMode) {
        // Only type A devices are checked for min heat. On others this stays false. Unlike
        // powerful mode, economy mode is refused in both directions while min heat is on.
        boolean minHeat = false;
        if (fujitsuDevice.isDeviceTypeA()) {
            minHeat = fujitsuDevice.getMinHeat();
            fujitsuDevice.getPowerfulMode();
        }
        if (minHeat) {
            String title = getFromResources(R.string.locked);
            String message = String.format(Locale.getDefault(), "%s\n\n\n%s",
                    getPropertyNameLabel("economy_mode"),
                    getFromResources(R.string.economy_mode_invalid_min_heat));
            sendRule(title, message);
        }
        //If the device supports coil dry mode and is currently in coil dry mode
        else if (DeviceCapabilitiesUtils.isCoilDrySupported(deviceDevCaps) && fujitsuDevice.getCoilDry()) {
            sendRule(R.string.locked, R.string.invalid_economy_change_coil_dry);
        } else {
            checkProhibitionAll("economy_mode");
        }
    }

    /**
     * The method will check the prohibition all operation status rules and
     * return a Boolean result indicating whether the operation status contains
     * a prohibition all operation status bit or not.  This method is deceiving because
     * it does not know if an operation mode is active or not.  The method that called
     * this portion of the rules must already have made that determination.  In this particular
     * check, if the prohibition all bit is active on the operation status bits.  We want to
     * indicate this as a no go for the property in question.  For that, we need to send
     * a message in order to tell the user the feature is prohibited and they cannot change
     * that property.
     *
     * @param propName PropertyName
     * @return A boolean result indicating whether the prohibition was active or not
     */
    private boolean checkProhibitionAll(String propName) {
        // Prohibition code 1 is the all prohibition. This always sends exactly one result: an
        // error when the code is present, otherwise null. A true return means the error was sent.
        boolean isProhibitionActive = OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(1);
        if (isProhibitionActive) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getPropertyNameLabel(propName),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_all_message));
            sendRule(title, message);
        } else {
            sendRule(null, null);
        }
        return isProhibitionActive;
    }

    /**
     * The method will check the prohibition rules and
     * return a Boolean result indicating whether the operation status contains
     * a prohibition set temperature operation status bit or not.  This method is deceiving because
     * it does not know if an operation mode is active or not.  The method that called
     * this portion of the rules must already have made that determination.
     *
     * @return A boolean result indicating whether the prohibition for set point
     */
    private boolean checkProhibitionSetTemperature() {
        // This sends no result; the caller builds the message.
        return OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(4);
    }

    /**
     * The method will check the timer prohibition rules and
     * return a Boolean result indicating whether the operation status contains
     * a timer prohibition bit or not
     *
     * @return A boolean result indicating whether the prohibition for timers exists or not
     */
    private boolean checkProhibitionForTimers() {
        // Like the filter reset test, this sends a result only when code 2 is present.
        boolean isProhibitionActive = OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(2);
        if (isProhibitionActive) {
            String title = getFromResources(R.string.mode_locked_title);
            String message = String.format(Locale.getDefault(), "%s\n%s\n\n%s: %s",
                    getFromResources(R.string.central_prohibition_timers),
                    getFromResources(R.string.central_prohibition_label),
                    getFromResources(R.string.central_prohibition_active),
                    getFromResources(R.string.central_prohibition_timer_message));
            sendRule(title, message);
        }
        return isProhibitionActive;
    }

    /**
     * The method will check whether the filter reset prohibition is active for the device.
     *
     * @return A boolean result indicating whether the prohibition for filter reset exists or not
     */
    private boolean checkFilterSignRules() {
        // Code 64 is the filter reset prohibition. A result is sent only when it is present.
        boolean isFilterSignActive = OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(64);

        if (isFilterSignActive) {
            sendRule(R.string.locked, R.string.central_prohibition_filter_reset_message);
        }
        return isFilterSignActive;
    }

    /**
     * The method will check the prohibition rules and
     * return a Boolean result indicating whether the operation status contains
     * a prohibition off/on operation status bit or not
     *
     * @return A boolean result indicating whether the prohibition for off/on exists or not
     */
    private boolean checkProhibitionOnOff() {
        // Code 16 is the on/off prohibition. This sends no result.
        return OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(16);
    }

    /**
     * The method will check the prohibition rules and
     * return a Boolean result indicating whether the operation status contains
     * a prohibition on operation status bit or not
     *
     * @return A boolean result indicating whether the prohibition for on exists or not
     */
    private boolean checkProhibitionOn() {
        // Code 32 is the on prohibition. This sends no result.
        return OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(32);
    }

    /**
     * The method will check the prohibition rules and
     * return a Boolean result indicating whether the operation status contains
     * a prohibition for op mode active or not
     *
     * @return A boolean result indicating whether the prohibition for op mode exists or not
     */
    private boolean checkProhibitionOfOpMode() {
        // Code 8 is the op mode prohibition. This sends no result.
        return OpStatus.getProhibitionOpStatusPresent(deviceOpStatus).contains(8);
    }

    private boolean checkPowerOffMode() {
        // As a side effect, this updates the opMode field that later checks read.
        opMode = fujitsuDevice.getOpMode();
        Log.e(LOG_TAG, "Op Mode " + opMode);
        return (opMode == 0);
    }

    /**
     * The method will check the given operation mode
     *
     * @return A boolean result indicating whether the operation mode is startup or not
     */
    private boolean checkStartupMode() {
        // Refreshes the shared opMode field as well. Mode 1 is startup.
        opMode = fujitsuDevice.getOpMode();
        return (opMode == 1);
    }

    /**
     * Call this method to send the onRulesCheckComplete callback with an errorMessage string
     *
     * @param errorMessage The rules error message to be sent to the callback
     */
    private void sendRule(String title, String errorMessage) {
        // Null for both parts means "allowed", and the listener gets null. If only one part is
        // null, an error message is still built. A listener must have been set by checkRules, or
        // this throws NullPointerException.
        if (title == null && errorMessage == null) {
            getRulesListener().onRulesCheckComplete(null);
        } else {
            getRulesListener().onRulesCheckComplete(new RulesErrorMessage(title, errorMessage));
        }
    }

    /**
     * Call this method to send the onRulesCheckComplete callback with an error message obtained
     * from the string resources
     *
     * @param errorMessage The rules resource id passed to the caller
     */
    private void sendRule(final int title, final int errorMessage) {
        // Both ids must be string resources. They are resolved through the application context at
        // call time.
        sendRule(getContext().getString(title), getContext().getString(errorMessage));
    }

    /**
     * The method accepts a cloud property name as parameter and returns it
     * in title case
     *
     * @param propName Cloud property name presented to the user
     * @return String in title case
     */
    public String getPropertyNameLabel(String propName) {
        // Example: "indoor_fan_control" becomes "Indoor Fan Control". The same empty-word rule as
        // toTitleCase applies.
        return toTitleCase(propName.replace("_", " "));
    }

}
