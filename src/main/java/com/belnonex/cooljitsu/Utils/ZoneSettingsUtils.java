/*
 * Wraps one FujitsuDevice and writes zone-related properties through its updateProperty, where
 * each write's completion listener forwards the success flag to the current ZoneSettingsListener.
 * Changing zone service mode is a chain: setZoneServiceMode shows a wait dialog and returns at
 * once if the device already has the requested mode. Otherwise, when asked to switch the unit off
 * first and its op mode is nonzero, turnOffDevice writes operation_mode 0, and on success it
 * re-enters setZoneServiceMode to write service_zone_mode. finishZoneSetup writes zones_configured
 * and then exits service mode along the same path. Every completion shares the callback field,
 * which startListening sets and stopListening swaps for a do-nothing listener.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.res.Resources;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;
import com.belnonex.fglair.R;

import java.util.Locale;

/*
Updates the zone related properties of a Fujitsu device and reports the results
to a ZoneSettingsListener.
 */
public class ZoneSettingsUtils implements AylaDevice.DeviceChangeListener {

    private static final String LOG_TAG = "ZoneSettingsUtils";
    public static final String ZONE_OPTIONAL_SENSOR_TAG = "optional_sensor";
    public static final String ZONE_OUTLETS_TAG = "outlets";

    /**
     * Device whose properties every setter writes; only startListening and stopListening check it
     * for null, so every other method needs a non-null device.
     */
    private FujitsuDevice fujitsuDevice;
    /**
     * Completion listeners read this field when the write finishes, not when it starts, so a write
     * in flight reports to whichever listener is current at that moment.
     */
    private ZoneSettingsListener callback;

    /**
     * Shared listener that ignores every event, so completions arriving after stopListening can
     * still call callback without a null check.
     */
    private static final ZoneSettingsListener NO_OP_LISTENER = new ZoneSettingsListener() {
        @Override
        public void onZoneServiceModeUpdated(boolean success, boolean willEnterService) {
        }

        @Override
        public void onZoneSensorUpdated(boolean success) {
        }

        @Override
        public void onZoneOutletUpdated(boolean success) {
        }

        @Override
        public void onZoneDamperUpdated(boolean success) {
        }

        @Override
        public void onZoneOpenCloseSettingUpdated(boolean success) {
        }
    };

    public ZoneSettingsUtils(FujitsuDevice device, ZoneSettingsListener callback) {

        this.fujitsuDevice = device;
        this.callback = callback;

    }

    // listener
    public interface ZoneSettingsListener {
        /**
         * willEnterService echoes the requested direction, not the state the device reports
         * afterwards.
         */
        void onZoneServiceModeUpdated(boolean success, boolean willEnterService);

        /**
         * Fired by the optional sensor name and connection writes and also by the room temperature
         * sensor setting, so the listener cannot tell these apart.
         */
        void onZoneSensorUpdated(boolean success);

        /**
         * Fired by both the zone name and the outlet count writes.
         */
        void onZoneOutletUpdated(boolean success);

        void onZoneDamperUpdated(boolean success);

        void onZoneOpenCloseSettingUpdated(boolean success);
    }

    /**
     * Registers with the underlying AylaDevice only when a device is present, but replaces the
     * callback in every case.
     */
    public void startListening(ZoneSettingsListener listener) {
        Log.e(LOG_TAG, "Adjust Temperature " + fujitsuDevice);
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().addListener(this);
        }
        callback = listener;
    }

    /**
     * The callback is replaced with a no-op listener only when a device is present.
     */
    public void stopListening() {
        if (fujitsuDevice != null) {
            fujitsuDevice.getDevice().removeListener(this);
            callback = NO_OP_LISTENER;
        }
    }

    /**
     * Passes the flag as stepTwo, so only entering service mode may switch the unit off first;
     * exiting writes service_zone_mode directly.
     */
    public void setZoneServiceMode(boolean isZoneOnService) {
        if (!isZoneOnService) {
            setZoneServiceMode(false, false);
        } else {
            setZoneServiceMode(true, true);
        }
    }

    /**
     * Example: willEnterService true, current mode false, stepTwo true, op mode 2, so
     * turnOffDevice writes operation_mode 0 and, once that succeeds, this runs again with stepTwo
     * false and writes service_zone_mode true. A stepTwo of false skips the op mode check
     * altogether.
     */
    public void setZoneServiceMode(final boolean willEnterService, final boolean stepTwo) {
        if (willEnterService) {
            MainActivity.getInstance().showWaitDialog(R.string.entering_zone_service_mode, R.string.please_wait);
        } else {
            MainActivity.getInstance().showWaitDialog(R.string.exiting_zone_service_mode, R.string.please_wait);
        }
        boolean curServiceModeSetting = fujitsuDevice.getZoneServiceMode();
        boolean willChangeSetting = willEnterService != curServiceModeSetting;
        // Requesting the mode the device already has writes nothing and reports success at once
        // after closing the wait dialog.
        if (!willChangeSetting) {
            MainActivity.getInstance().dismissWaitDialog();
            callback.onZoneServiceModeUpdated(true, willEnterService);
            return;
        }
        if (stepTwo && fujitsuDevice.getOpMode() != 0) {
            // step 1: turn the device off first
            turnOffDevice(willEnterService);
        } else {
            // step 2
            fujitsuDevice.updateProperty("service_zone_mode", willEnterService, new PropertyUpdateUtils.PropertyUpdateListener() {
                @Override
                public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                    Log.e(LOG_TAG, "Zone service mode updated with " + success);
                    MainActivity.getInstance().dismissWaitDialog();
                    callback.onZoneServiceModeUpdated(success, willEnterService);
                }

                @Override
                public void onPropertyChanged(String tag) {

                }
            });
        }
    }

    /**
     * On success it re-enters setZoneServiceMode with stepTwo false, so the service mode write
     * follows the switch-off. On failure it shows an error alert and closes the wait dialog, but
     * only when a MainActivity instance exists. It then reports failure whatever that check finds.
     */
    private void turnOffDevice(final boolean willEnterService) {
        fujitsuDevice.updateProperty("operation_mode", 0, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                if (success) {
                    setZoneServiceMode(willEnterService, false);
                } else {
                    Resources res = AgileLinkApplication.getAppContext().getResources();
                    String title = res.getString(R.string.error);
                    String message = String.format(Locale.getDefault(), "%s\n\n%s",
                            res.getString(R.string.zones_set_up_problem),
                            res.getString(R.string.please_try_again_later));
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showAlertDialog(title, message, true);
                        MainActivity.getInstance().dismissWaitDialog();
                    }
                    callback.onZoneServiceModeUpdated(false, willEnterService);
                }
            }

            @Override
            public void onPropertyChanged(String tag) {
            }
        });
    }

    /**
     * Sensor numbers 1 and 2 select a property; any other number leaves property null, and that
     * null is passed on to updateProperty unchanged.
     */
    public void setOptionalSensorName(String zoneName, int optionSensorNumber) {
        String property = null;
        switch (optionSensorNumber) {
            case 1:
                property = "option_sensor_1_name";
                break;
            case 2:
                property = "option_sensor_2_name";
                break;
        }
        fujitsuDevice.updateProperty(property, zoneName, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().dismissWaitDialog();
                }
                if (!success) {
                    Resources res = AgileLinkApplication.getAppContext().getResources();
                    String title = res.getString(R.string.error);
                    String message;
                    // After a failure, the device's current service mode picks the message: still
                    // in service mode means the name write itself failed, otherwise the unit has
                    // already left service mode.
                    if (fujitsuDevice.getZoneServiceMode()) {
                        message = String.format(Locale.getDefault(), "%s\n\n%s",
                                res.getString(R.string.failed_to_update_zone_sensor_name, fujitsuDevice.getDeviceName()),
                                res.getString(R.string.please_try_again));
                    } else {
                        message = String.format(Locale.getDefault(), "%s\n\n%s",
                                res.getString(R.string.Your_AC_unit_has_left_zone_service_mode),
                                res.getString(R.string.please_try_again));
                    }
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showAlertDialog(title, message, true);
                    }
                }
                // Reached on both success and failure, after any dialog has been shown.
                callback.onZoneSensorUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    /**
     * Same pattern as setOptionalSensorName, writing the boolean connection flag for sensor 1 or
     * 2; other numbers leave property null.
     */
    public void setOptionalSensorConnStatus(boolean zoneSensorConnected, int optionSensorNumber) {
        String property = null;
        switch (optionSensorNumber) {
            case 1:
                property = "option_sensor_1_connection";
                break;
            case 2:
                property = "option_sensor_2_connection";
                break;
        }
        fujitsuDevice.updateProperty(property, zoneSensorConnected, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().dismissWaitDialog();
                }
                if (!success) {
                    Resources res = AgileLinkApplication.getAppContext().getResources();
                    String title = res.getString(R.string.error);
                    String message;
                    if (fujitsuDevice.getZoneServiceMode()) {
                        message = String.format(Locale.getDefault(), "%s\n\n%s",
                                res.getString(R.string.failed_to_update_zone_sensor_connected, fujitsuDevice.getDeviceName()),
                                res.getString(R.string.please_try_again));
                    } else {
                        message = String.format(Locale.getDefault(), "%s\n\n%s",
                                res.getString(R.string.Your_AC_unit_has_left_zone_service_mode),
                                res.getString(R.string.please_try_again));
                    }
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().showAlertDialog(title, message, true);
                    }
                }
                callback.onZoneSensorUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {
            }
        });
    }

    /**
     * Example: zoneNumber 3 writes "zone_3_name". Unlike the sensor setters, no dialog is touched
     * here.
     */
    public void setZoneName(String outletName, int zoneNumber) {
        String zonePropName = getPropNameForZone("zone_%1$s_name", zoneNumber);
        fujitsuDevice.updateProperty(zonePropName, outletName, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                callback.onZoneOutletUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    public void setZoneNumOutlets(int outletCount, int zoneNumber) {
        String zonePropName;
        // Zone number 9 stands for the common zone, which has its own property name; any other
        // number is formatted, so 2 gives "zone_2_num_outlets".
        if (zoneNumber == 9) {
            zonePropName = "common_zone_num_outlets";
        } else {
            zonePropName = getPropNameForZone("zone_%1$s_num_outlets", zoneNumber);
        }

        fujitsuDevice.updateProperty(zonePropName, outletCount, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                callback.onZoneOutletUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    /**
     * %1$s formats the boxed int through toString, so the digits do not depend on the default
     * locale.
     */
    private String getPropNameForZone(String format, int zoneNumber) {
        return String.format(format, zoneNumber);
    }

    /**
     * Writes the boolean damper_type_setting and reports only the success flag through
     * onZoneDamperUpdated.
     */
    public void setSpringDamper(boolean springDamperValue) {
        fujitsuDevice.updateProperty("damper_type_setting", springDamperValue, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                callback.onZoneDamperUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    /**
     * On success the final result comes from setZoneServiceMode(false, false), which shows the
     * exiting wait dialog and writes service_zone_mode false only if the device still reports
     * service mode. A failed zones_configured write reports failure with willEnterService false.
     */
    public void finishZoneSetup() {
        fujitsuDevice.updateProperty("zones_configured", true, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                // once this is successful removes controller from zone mode
                if (success) {
                    setZoneServiceMode(false, false);
                } else {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().dismissWaitDialog();
                    }
                    callback.onZoneServiceModeUpdated(false, false);
                }
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    public void setOpenCloseSettingsForZone(boolean openCloseValue, int zoneNumber) {
        String zoneOpenCloseTemplate = "zone_%1$s_open_close_setting";
        // Same %1$s formatting as getPropNameForZone; zoneNumber 4 gives
        // "zone_4_open_close_setting".
        String zoneOpenClose = String.format(zoneOpenCloseTemplate, zoneNumber);
        fujitsuDevice.updateProperty(zoneOpenClose, openCloseValue, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                callback.onZoneOpenCloseSettingUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    /**
     * Writes the integer setting unchanged and reports through onZoneSensorUpdated.
     */
    public void setRoomTempSensorSetting(int fujitsuRoomTempSensorSettingIndoor) {
        fujitsuDevice.updateProperty("room_temp_sensor_setting", fujitsuRoomTempSensorSettingIndoor, new PropertyUpdateUtils.PropertyUpdateListener() {
            @Override
            public void onPropertyUpdated(String tag, String propertyName, boolean success) {
                callback.onZoneSensorUpdated(success);
            }

            @Override
            public void onPropertyChanged(String tag) {

            }
        });
    }

    /**
     * All three device listener callbacks do nothing; registering in startListening has no effect
     * beyond the listener list.
     */
    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean enabled, AylaError err) {

    }

    @Override
    public void deviceError(AylaDevice device, AylaError err) {

    }

    @Override
    public void deviceChanged(AylaDevice device, Change change) {

    }


}
