/*
 * Runs a fixed chain of resets on one device before it is unregistered, then reports one pass/fail
 * result to a PreUnregisterListener. start() looks the device up by key and begins a sequence:
 * device name, building name, the three service contact fields, the schedules that have a start
 * set, both master timers, and, when the capabilities allow, zone names and optional sensor names.
 * Most steps wait for their SDK callback and then post the next step one second later on a
 * Handler; when the device is offline they log a skip and call the next step directly. All steps
 * share overAllSuccess, the static mKeyAndValues log map and the mCompleteCalled flag, which
 * complete() sets so that a network loss or the last step notifies the listener once.
 */
package com.belnonex.cooljitsu.Utils;

import android.os.Handler;

import com.android.volley.Response;
import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.propertyutils.PropertyUpdateUtils;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/*
Will perform the following tasks;;;
    - reset any custom device name/building name
    - reset service contact info
    - disable timers and reset their settings
    - disable master timers
    - reset zone names - if the device supports zone control
    - reset optional sensors - if the device supports optional sensors
*/
public class PreUnregisterUtil implements AylaDevice.DeviceChangeListener, NetworkConnectivity.NetworkConnectivityListener {
    private final static String LOG_TAG = "Pre-Unregister Utils";
    /**
     * Value written to the service contact name, phone and email properties; it is a single space,
     * not an empty string.
     */
    private final static String SERVICE_CONTACT_RESET_VALUE = " ";

    /**
     * Key used in start() to look the device up in FujitsuDataModel; a null or empty key makes
     * start() finish at once with false.
     */
    private String mDeviceKey;
    /**
     * Running AND of every property and schedule result in this run: one false reply keeps it
     * false until start() sets it back to true. Offline skips log "no" but leave it unchanged.
     */
    private boolean overAllSuccess = true;
    /**
     * Set by start() from the data model; every step reads its online state and DSN, so no step
     * may run before start() has found it.
     */
    private FujitsuDevice mFujitsuDevice;
    /**
     * Read only when complete() fires, so a listener set later through setListener still gets the
     * result.
     */
    private PreUnregisterListener mListener;
    /**
     * One flag per instance. Each step returns at once while it is set, which is how delayed
     * posts still pending after completion turn into no-ops.
     * start() clears it before the first step.
     */
    private boolean mCompleteCalled = false; //our call back to the listener

    /**
     * Set on entry to fetchSchedules(), so a second call in the same run does nothing and cannot
     * start a second fetch.
     */
    private boolean mFetchSchedulesCalled = false;
    /**
     * Set by the first successful fetch reply; a later reply is logged and dropped, so the reset
     * list is built and drained only once.
     */
    private boolean mSchedulesAlreadyFetched = false;
    /**
     * Set once the first master timer write is sent, so while the device is online a repeated call
     * does not send the writes again.
     */
    private boolean mDisableMasterTimersCalled = false;
    /**
     * Stops a second zone check from rebuilding the zone stack and starting a second resetZone
     * chain in the same run.
     */
    private boolean mCheckForZoneControlCalled = false;
    private boolean mCheckForOptionalSensorsCalled = false;
    /**
     * Filled by the fetch reply and drained by resetSchedule(), which pops them in reverse order
     * of arrival.
     */
    private Stack<AylaSchedule> mSchedulesToReset = new Stack<>();
    /**
     * Zone property names pushed as zone_1 to zone_8 and popped from zone_8 down, which is the
     * order mZoneResetIndex counts.
     */
    private Stack<String> mZonesToReset = new Stack<>();
    /**
     * One above the number of the next zone to pop; resetZone() decrements it before building the
     * new name, so it must start at the stack size plus one.
     */
    private int mZoneResetIndex = 1;
    /**
     * The two optional sensor name properties; resetSensor() pops option_sensor_2_name first.
     */
    private Stack<String> mSensorsToReset = new Stack<>();

    /**
     * Static, so every instance shares this one map; each step clears it and puts its own
     * function_name before filling in the result and sending it.
     */
    private static HashMap<String, String> mKeyAndValues = new HashMap<>();

    /**
     * Non-null only between start() and complete(); complete() stops monitoring, unregisters this
     * instance and nulls it.
     */
    private NetworkConnectivity networkConnectivity;

    /**
     * Ends the run with false as soon as monitoring reports not_connected or unknown. Steps still
     * posted on a Handler then return at their mCompleteCalled check, so the chain stops at the
     * next step.
     */
    @Override
    public void networkConnectivityChanged(NetworkConnectivity.ConnectivityState state) {
        // A network connectivity change occurred
        if ((state != null) && (state.equals(NetworkConnectivity.ConnectivityState.not_connected) || state.equals
                (NetworkConnectivity.ConnectivityState.unknown))) {
            AylaLog.d(LOG_TAG, "Network connection has changed to not connected");
            complete(false);
        }
    }

    /**
     * Called at most once per start(), with overAllSuccess or with false when the run could not
     * begin or the network dropped.
     */
    public interface PreUnregisterListener {
        public void onPreUnregisterComplete(boolean success);
    }

    /**
     * Only logs the state of the key here; a missing key is still stored, and start() then
     * finishes with false without touching any device.
     */
    public PreUnregisterUtil(String deviceKey, PreUnregisterListener listener) {
        if (deviceKey == null || deviceKey.isEmpty()) {
            AylaLog.e(LOG_TAG, "PreUnregisterUtil: no device key passes in");
        } else {
            AylaLog.w(LOG_TAG, "PreUnregisterUtil: for device key " + deviceKey);
        }
        mDeviceKey = deviceKey;
        mListener = listener;
    }

    /**
     * Replaces the listener; only the one set when complete() runs is called.
     */
    public void setListener(PreUnregisterListener listener) {
        mListener = listener;
    }

    /**
     * Uses mCompleteCalled so that only the first call in a run notifies the listener; later
     * calls, such as the last step after a network drop, only log.
     */
    private void complete(boolean success) {
        if (!mCompleteCalled) {
            mCompleteCalled = true;
            if (mListener != null) {
                AylaLog.w(LOG_TAG, "complete: notify the listener");
                mListener.onPreUnregisterComplete(success);
            } else {
                AylaLog.e(LOG_TAG, "complete: no listener to notify");
            }

            // Monitoring is stopped after the listener is called, so a connectivity change
            // reported while the listener runs can still call complete(), which then only logs.
            if (networkConnectivity != null) {
                networkConnectivity.stopNetworkConnectionMonitoring();
                networkConnectivity.unregisterListener(this);
                networkConnectivity = null;
            }
        } else {
            AylaLog.w(LOG_TAG, "complete: already called");
        }
    }

    /**
     * Nests the map under "finished" and then "unregister_reset" next to the DSN. For example,
     * function_name resetBuildingName with succeeded yes gives
     * {"dsn":…,"unregister_reset":{"finished":{"function_name":"resetBuildingName","succeeded":"yes"}}}.
     * A JSONException is logged and the step goes on.
     */
    private void sendLoggly(String dsn, HashMap<String, String> inputKeyAndValues) {
        try {
            JSONObject storedParams = new JSONObject();

            for (String key : inputKeyAndValues.keySet()) {
                storedParams.put(key, inputKeyAndValues.get(key));
            }

            JSONObject storedLogMesg = new JSONObject();
            storedLogMesg.put("finished", storedParams);

            JSONObject mesg = new JSONObject();
            mesg.put("dsn", dsn);
            mesg.put("unregister_reset", storedLogMesg);
            LogglyWrapper.d("Android", mesg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(LOG_TAG, "sendLoggly: failed to send loggly entry");
        }
    }

    /**
     * Entry point of a run, and it may be called again on the same instance. The device must be
     * found before any step runs. Every later step builds a new Handler, which binds to the Looper
     * of the thread that creates it, so start() and the SDK callbacks must run on a Looper thread.
     */
    public void start() {
        // An earlier run on this instance may have left these set.
        mCompleteCalled = false;
        overAllSuccess = true;
        //to keep us safe if we lose network connection
        networkConnectivity = new NetworkConnectivity(AgileLinkApplication.getAppContext());
        networkConnectivity.registerListener(this);
        networkConnectivity.startNetworkConnectionMonitoring();

        // Monitoring is already on before this check, so a run that ends here still goes through
        // complete() to stop it.
        if (mDeviceKey != null && !mDeviceKey.isEmpty()) {
            FujitsuDataModel.getInstance().getFujitsuDevices();
            mFujitsuDevice = FujitsuDataModel.getInstance().getDevice(mDeviceKey);
            // The key must match a device in the data model; without one no step can read online
            // state or a DSN.
            if (mFujitsuDevice == null) {
                AylaLog.e(LOG_TAG, "start: no device found");
                complete(false);
            } else {
                AylaLog.d(LOG_TAG, "start: cleared to go");

                //safe guard the code moving along
                mFetchSchedulesCalled = false;
                // These once-per-run guards are cleared only when a device was found, so steps
                // from an earlier run on this instance do not block the new one.
                mSchedulesAlreadyFetched = false;
                mDisableMasterTimersCalled = false;
                mCheckForZoneControlCalled = false;
                mCheckForOptionalSensorsCalled = false;
                // First step of the chain; each later step is started from the one before it.
                resetLatLon();
            }
        } else {
            AylaLog.e(LOG_TAG, "start: no device key available");
            complete(false);
        }
    }

    /**
     * Does no device work itself: when online it waits one second before resetDeviceName(), and
     * when offline it calls it at once.
     */
    private void resetLatLon() {
        if (mFujitsuDevice.isOnline()) {
            //short delay before the next step
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    resetDeviceName();
                }
            }, 1000);
        } else {
            // Offline runs skip the delay because no write will be sent.
            resetDeviceName();
        }
    }

    /**
     * Step 1. Like every step it returns at once after complete(), which turns late posts into
     * no-ops.
     */
    private void resetDeviceName() {
        if (!mCompleteCalled) {
            AylaLog.d(LOG_TAG, "resetDeviceName:");
            // The shared map still holds the last step's keys, such as "error", so it is cleared
            // before this step's entry is built.
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetDeviceName");
            //reset device name...
            if (mFujitsuDevice.isOnline()) {
                // The next step is started only from onPropertyUpdated; onPropertyChanged only
                // logs, so a write that never answers stalls the chain until the network drops.
                mFujitsuDevice.resetDeviceName(new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        // One false result makes the final outcome false, but the chain still goes
                        // on to the next reset.
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetDeviceName): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetDeviceName): failed for " + updatedProperty);
                        }
                        // Each online step waits one second after its reply before the next write.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetBuildingName();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetDeviceName): for device " + deviceKey);
                    }
                });
            } else {
                AylaLog.d(LOG_TAG, "resetDeviceName: Device is offline moving on to reset building name");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                // Offline skip: logged as failed with "device offline" and followed at once by the
                // next step, without changing overAllSuccess.
                resetBuildingName();
            }
        }
    }

    /*Step 2*/
    private void resetBuildingName() {
        // Step 2, writes "Home Group" to building_name and then moves on to the service contact
        // name, with the same online and offline paths as step 1.
        if (!mCompleteCalled) {
            AylaLog.d(LOG_TAG, "resetBuildingName:");
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetBuildingName");
            if (mFujitsuDevice.isOnline()) {
                // Fixed value written for every device.
                mFujitsuDevice.updateProperty("building_name", "Home Group", new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetBuildingName): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetBuildingName): failed for " + updatedProperty);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetServiceContactName();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetBuildingName): for device " + deviceKey);
                    }
                });
            } else {
                AylaLog.d(LOG_TAG, "resetBuildingName: Device is offline moving on to reset service contact name");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                // Offline: straight on to the service contact name without a delay.
                resetServiceContactName();
            }
        }
    }

    /*Step 3*/
    private void resetServiceContactName() {
        // Step 3, writes SERVICE_CONTACT_RESET_VALUE to service_contact_name.
        if (!mCompleteCalled) {
            AylaLog.d(LOG_TAG, "resetServiceContactName:");
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetServiceContactName");
            if (mFujitsuDevice.isOnline()) {
                // The reply decides only overAllSuccess and the log entry; the chain moves on
                // either way.
                mFujitsuDevice.updateProperty("service_contact_name", SERVICE_CONTACT_RESET_VALUE, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetServiceContactName): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetServiceContactName): failed for " + updatedProperty);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetServiceContactNumber();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetServiceContactName): for device " + deviceKey);
                    }
                });
            } else {
                AylaLog.d(LOG_TAG, "resetServiceContactName: Device is offline moving on to reset service contact number");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                resetServiceContactNumber();
            }
        }
    }

    /*Step 4*/
    private void resetServiceContactNumber() {
        // Step 4, writes the same one-space value to service_contact_phone.
        if (!mCompleteCalled) {
            AylaLog.d(LOG_TAG, "resetServiceContactNumber:");
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetServiceContactNumber");
            if (mFujitsuDevice.isOnline()) {
                // Same write and callback pattern as the name, chained on to the email step.
                mFujitsuDevice.updateProperty("service_contact_phone", SERVICE_CONTACT_RESET_VALUE, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetServiceContactNumber): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetServiceContactNumber): failed for " + updatedProperty);
                        }
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetServiceContactEmail();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetServiceContactNumber): for device " + deviceKey);
                    }
                });
            } else {
                AylaLog.d(LOG_TAG, "resetServiceContactNumber: Device is offline moving on to reset service contact email");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                resetServiceContactEmail();
            }
        }
    }

    /*Step 5*/
    private void resetServiceContactEmail() {
        // Step 5, last of the contact fields; it hands over to the schedule fetch.
        if (!mCompleteCalled) {
            AylaLog.d(LOG_TAG, "resetServiceContactEmail:");
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetServiceContactEmail");
            if (mFujitsuDevice.isOnline()) {
                // Writes the one-space value to service_contact_email.
                mFujitsuDevice.updateProperty("service_contact_email", SERVICE_CONTACT_RESET_VALUE, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetServiceContactEmail): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetServiceContactEmail): failed for " + updatedProperty);
                        }
                        // Both the online and offline paths lead to fetchSchedules(), which has no
                        // online check of its own.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                fetchSchedules();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetServiceContactEmail): for device " + deviceKey);
                    }
                });
            } else {
                AylaLog.d(LOG_TAG, "resetServiceContactEmail: Device is offline moving on to fetchSchedules");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                fetchSchedules();
            }
        }
    }

    /*Step 6*/
    private void fetchSchedules() {
        // Step 6. The guard lets only the first call in a run send a fetch. The log entry uses
        // "resetAllTimers" as its function name, the same one resetSchedule() uses.
        if (!mCompleteCalled && !mFetchSchedulesCalled) {
            mFetchSchedulesCalled = true;
            AylaLog.d(LOG_TAG, "fetchSchedules:");
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetAllTimers");
            // Two outcomes: a reply builds the reset list and goes to resetSchedule(), while an
            // error skips all schedules and goes to disableMasterTimers().
            mFujitsuDevice.getDevice().fetchSchedules(new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] schedules) {
                    AylaLog.d(LOG_TAG, "onResponse(fetchSchedules): success");
                    // A second reply in the same run is only logged, so no second resetSchedule()
                    // chain starts.
                    if (mSchedulesAlreadyFetched) {
                        AylaLog.e(LOG_TAG, "onResponse(fetchSchedules): already fetched");
                    } else {
                        mSchedulesAlreadyFetched = true;
                        // Clears what an earlier run left, so only schedules from this reply are
                        // reset.
                        mSchedulesToReset.clear();
                        // A schedule is skipped only when its start date is blank and its daily
                        // start time is blank or "00:00:00". For example, date "" with time
                        // "00:00:00" is skipped, date "" with "08:00:00" is added, and any
                        // non-blank date is added whatever the time.
                        for (AylaSchedule schedule : schedules) {
                            //a start time of 00:00:00 counts as not set
                            if (!(schedule.getStartDate().trim().isEmpty() && (schedule.getStartTimeEachDay().trim().isEmpty() || schedule.getStartTimeEachDay().equals("00:00:00")))) {
                                AylaLog.d(LOG_TAG, "onResponse(fetchSchedules): adding " + schedule.getDisplayName() + " to the reset list");
                                mSchedulesToReset.add(schedule);
                            }
                        }
                        AylaLog.d(LOG_TAG, "onResponse(fetchSchedules): " + mSchedulesToReset.size() + " ready for reset");
                        // Starting resetSchedule() even with an empty list is how the chain
                        // reaches the master timers when no schedule needs a reset.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetSchedule();
                            }
                        }, 1000);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError aylaError) {
                    // Forces the result to false; the failed fetch is the only schedule entry
                    // logged for this run.
                    overAllSuccess &= false;
                    String errMsg = (aylaError != null) ? "error - " + aylaError.getDetailMessage() : "error info not available";
                    AylaLog.e(LOG_TAG, "onErrorResponse(fetchSchedules): failed, " + errMsg);
                    mKeyAndValues.put("succeeded", "no");
                    // The SDK detail message is added only when an AylaError object was passed.
                    mKeyAndValues.put("error", "error fetching timers" + ((aylaError != null) ? (", " + aylaError.getDetailMessage()) : ""));
                    sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                    //no retry, move on to the master timers
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // No schedule is reset after a failed fetch; the chain goes straight
                            // to the master timers.
                            disableMasterTimers();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Resets one schedule per call and posts itself again after each reply, success or error,
     * until the stack is empty. For example, three schedules give three updates about a second
     * apart, and then disableMasterTimers() is posted.
     */
    private void resetSchedule() {
        if (!mCompleteCalled) {
            if (!mSchedulesToReset.empty()) {
                mKeyAndValues.clear();
                mKeyAndValues.put("function_name", "resetAllTimers");
                // Popped before the update is sent, so a failed schedule is not retried.
                final AylaSchedule schedule = mSchedulesToReset.pop();
                AylaLog.d(LOG_TAG, "resetSchedule: for " + schedule.getDisplayName());

                // These values match the fetch filter's "not set" case (blank start date, start
                // time "00:00:00"), so a later fetch would skip a schedule reset here.
                schedule.setStartDate("");
                schedule.setEndDate("");
                // All seven day values, so no day is left out of the schedule.
                schedule.setDaysOfWeek(new int[]{1, 2, 3, 4, 5, 6, 7});
                schedule.setStartTimeEachDay("00:00:00");
                schedule.setEndTimeEachDay("");
                schedule.setDuration(0);
                schedule.setActive(false);

                // Sent without an online check; an offline device shows up here as an error reply.
                mFujitsuDevice.getDevice().updateSchedule(schedule, new Response.Listener<AylaSchedule>() {
                    @Override
                    public void onResponse(AylaSchedule updatedSchedule) {
                        AylaLog.d(LOG_TAG, "onResponse(updateSchedule): successful reset for " + updatedSchedule.getDisplayName());
                        // The map was cleared for this schedule above, so each schedule gets its
                        // own log entry.
                        mKeyAndValues.put("succeeded", "yes");
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        //return again after submitting last schedule
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetSchedule();
                            }
                        }, 1000);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError aylaError) {
                        // A failed schedule sets the final result to false but does not stop the
                        // loop.
                        overAllSuccess &= false;
                        String errMsg = (aylaError != null) ? "error - " + aylaError.getDetailMessage() : "error info not available";
                        AylaLog.e(LOG_TAG, "onErrorResponse(updateSchedule): failed to reset, " + errMsg);
                        mKeyAndValues.put("succeeded", "no");
                        mKeyAndValues.put("error", "error resting timer " + schedule.getName() + ((aylaError != null) ? (", " + aylaError.getDetailMessage()) : ""));
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        //return after error
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetSchedule();
                            }
                        }, 1000);
                    }
                });
            } else {
                // Stack drained: the chain moves on to the master timers after the usual delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        disableMasterTimers();
                    }
                }, 1000);
            }
        }
    }

    /*Step 7*/
    private void disableMasterTimers() {
        // Step 7, switches off master_timer_on_off_1 and then master_timer_on_off_2, one after the
        // other. When offline it logs the skip and goes straight on to zone control.
        if (!mCompleteCalled) {
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetMasterTimer1");
            if (mFujitsuDevice.isOnline()) {
                // While online, only the first call in a run sends the writes; a later call
                // returns without starting the next step.
                if (!mDisableMasterTimersCalled) {
                    mDisableMasterTimersCalled = true;
                    AylaLog.d(LOG_TAG, "disableMasterTimers:");
                    // The second timer write is sent only from this callback, so the two writes
                    // never overlap.
                    mFujitsuDevice.updateProperty("master_timer_on_off_1", false, new PropertyUpdateUtils.PropertyUpdateListener() {
                        @Override
                        public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                            overAllSuccess &= success;
                            mKeyAndValues.put("succeeded", success ? "yes" : "no");
                            sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                            if (success) {
                                AylaLog.d(LOG_TAG, "onPropertyUpdated(disableMasterTimers): success for " + updatedProperty);
                            } else {
                                AylaLog.e(LOG_TAG, "onPropertyUpdated(disableMasterTimers): failed for " + updatedProperty);
                            }
                            // The shared map is reused for the second timer after the first entry
                            // has been sent, so each timer gets its own entry.
                            mKeyAndValues.clear();
                            mKeyAndValues.put("function_name", "resetMasterTimer2");
                            // Its result is ANDed in the same way, and only its reply moves the
                            // chain on to zone control.
                            mFujitsuDevice.updateProperty("master_timer_on_off_2", false, new PropertyUpdateUtils.PropertyUpdateListener() {
                                @Override
                                public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                                    overAllSuccess &= success;
                                    mKeyAndValues.put("succeeded", success ? "yes" : "no");
                                    sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                                    if (success) {
                                        AylaLog.d(LOG_TAG, "onPropertyUpdated(disableMasterTimers): success for " + updatedProperty);
                                    } else {
                                        AylaLog.e(LOG_TAG, "onPropertyUpdated(disableMasterTimers): failed for " + updatedProperty);
                                    }
                                    // Zone control starts one second after the second timer reply,
                                    // whatever either result was.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            checkForZoneControl();
                                        }
                                    }, 1000);
                                }

                                @Override
                                public void onPropertyChanged(String deviceKey) {
                                    AylaLog.d(LOG_TAG, "onPropertyChanged(disableMasterTimers): success for device " + deviceKey);
                                }
                            });
                        }

                        @Override
                        public void onPropertyChanged(String deviceKey) {
                            AylaLog.d(LOG_TAG, "onPropertyChanged(disableMasterTimers): success for device " + deviceKey);
                        }
                    });
                }
            } else {
                AylaLog.d(LOG_TAG, "disableMasterTimers: Device is offline moving on to zone control");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                // Offline: zone control is called at once, and so also takes its own offline path.
                checkForZoneControl();
            }
        }
    }

    /*Step 8*/
    private void checkForZoneControl() {
        // Step 8. If the capabilities support zones, it loads the eight zone name properties and
        // starts resetZone(); otherwise it goes on to the optional sensors. When offline it logs
        // and moves on directly.
        if (!mCompleteCalled) {
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetZones");
            if (mFujitsuDevice.isOnline()) {
                // While online only the first call in a run rebuilds the zone stack; a second call
                // returns without moving the chain.
                if (!mCheckForZoneControlCalled) {
                    mCheckForZoneControlCalled = true;
                    mZonesToReset.clear();
                    // Capabilities are read from the device's stored values; without zone support
                    // no zone write is sent.
                    if (DeviceCapabilitiesUtils.isZoneControlSupported(mFujitsuDevice.getDeviceCapabilities())) {
                        //reset zone names to their defaults
                        AylaLog.d(LOG_TAG, "checkForZoneControl: we have them");
                        // Pushed in ascending order, so pops run zone 8 down to zone 1 and line up
                        // with the falling mZoneResetIndex.
                        mZonesToReset.add("zone_1_name");
                        mZonesToReset.add("zone_2_name");
                        mZonesToReset.add("zone_3_name");
                        mZonesToReset.add("zone_4_name");
                        mZonesToReset.add("zone_5_name");
                        mZonesToReset.add("zone_6_name");
                        mZonesToReset.add("zone_7_name");
                        mZonesToReset.add("zone_8_name");
                        //zones are popped last to first, so the index counts down
                        mZoneResetIndex = mZonesToReset.size() + 1;
                        // With eight names the index is now 9, so the first resetZone() call works
                        // on zone 8.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetZone();
                            }
                        }, 1000);
                    } else {
                        AylaLog.w(LOG_TAG, "checkForZoneControl: don't have them");
                        // No zones: go to the sensor step after the usual delay.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                checkForOptionalSensors();
                            }
                        }, 1000);
                    }
                }
            } else {
                AylaLog.d(LOG_TAG, "checkForZoneControl: Device is offline moving on to optional sensors");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                // Offline: the sensor step is called directly and then ends the run through its
                // own offline path.
                checkForOptionalSensors();
            }
        }
    }

    /**
     * Resets one zone per call and posts itself again after each reply until the stack is empty,
     * then goes on to the optional sensors.
     */
    private void resetZone() {
        if (!mCompleteCalled) {
            if (!mZonesToReset.empty()) {
                // Popping first and then decrementing keeps the property and its value on the same
                // zone. For example, the first call pops zone_8_name, the index goes from 9 to 8,
                // and the value written is "zone_8_name".
                String zoneResetProp = mZonesToReset.pop();
                mZoneResetIndex--;
                final String tempZoneResetName = "zone_" + mZoneResetIndex + "_name";
                AylaLog.d(LOG_TAG, "resetZone: " + zoneResetProp + " to " + tempZoneResetName);

                mKeyAndValues.clear();
                mKeyAndValues.put("function_name", "resetZones");
                // Each zone name property gets a value built from the property's own name, taken
                // from the index and not from zoneResetProp.
                mFujitsuDevice.updateProperty(zoneResetProp, tempZoneResetName, new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetZone): success for " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetZone): failed for " + updatedProperty);
                            // Only a failed zone adds an error key, so each zone's log entry says
                            // which property failed.
                            mKeyAndValues.put("error", "failed for " + updatedProperty);
                        }
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        // The loop goes on after a failure as well; a failed zone is not retried.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetZone();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetZone): success for device " + deviceKey);
                    }
                });
            } else {
                // All eight zones done: on to the optional sensors.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        checkForOptionalSensors();
                    }
                }, 1000);
            }
        }
    }

    /*Step 9*/
    private void checkForOptionalSensors() {
        // Step 9, last step. When sensors are supported it clears their two name properties
        // through resetSensor(); otherwise, or when offline, it ends the run here with the current
        // overAllSuccess.
        if (!mCompleteCalled) {
            mKeyAndValues.clear();
            mKeyAndValues.put("function_name", "resetOptionalSensor");
            if (mFujitsuDevice.isOnline()) {
                if (!mCheckForOptionalSensorsCalled) {
                    mCheckForOptionalSensorsCalled = true;
                    mSensorsToReset.clear();
                    // Without optional sensors the run ends at once, with no delay.
                    if (DeviceCapabilitiesUtils.areOptionalSensorsAvailable(mFujitsuDevice.getDeviceCapabilities())) {
                        AylaLog.d(LOG_TAG, "checkForOptionalSensors: we have them");
                        // Pushed 1 then 2, so resetSensor() clears sensor 2 first.
                        mSensorsToReset.add("option_sensor_1_name");
                        mSensorsToReset.add("option_sensor_2_name");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetSensor();
                            }
                        }, 1000);
                    } else {
                        AylaLog.w(LOG_TAG, "checkForOptionalSensors: don't have them");
                        // Every earlier result is already in overAllSuccess, so this is the final
                        // result for a device without sensors.
                        complete(overAllSuccess);
                    }
                }
            } else {
                AylaLog.d(LOG_TAG, "checkForOptionalSensors: Device is offline moving on to unregister");
                mKeyAndValues.put("succeeded", "no");
                mKeyAndValues.put("error", "device offline");
                sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                // The offline skip is logged as failed but does not change overAllSuccess before
                // it is reported.
                complete(overAllSuccess);
            }
        }
    }

    /**
     * Clears one sensor name per call and posts itself again after each reply; once the stack is
     * empty it ends the run.
     */
    private void resetSensor() {
        if (!mCompleteCalled) {
            if (!mSensorsToReset.empty()) {
                mKeyAndValues.clear();
                mKeyAndValues.put("function_name", "resetOptionalSensor");
                // Popped before the write, so a failed sensor is not retried.
                String sensor = mSensorsToReset.pop();
                AylaLog.d(LOG_TAG, "resetSensor: for " + sensor);
                // Sensor names are cleared to an empty string, unlike the contact fields, which
                // get a single space.
                mFujitsuDevice.updateProperty(sensor, "", new PropertyUpdateUtils.PropertyUpdateListener() {
                    @Override
                    public void onPropertyUpdated(String deviceKey, String updatedProperty, boolean success) {
                        overAllSuccess &= success;
                        mKeyAndValues.put("succeeded", success ? "yes" : "no");
                        if (success) {
                            AylaLog.d(LOG_TAG, "onPropertyUpdated(resetSensor): success for property " + updatedProperty);
                        } else {
                            AylaLog.e(LOG_TAG, "onPropertyUpdated(resetSensor): failed for property" + updatedProperty);
                            // As with zones, the error key is added only on failure.
                            mKeyAndValues.put("error", "failed for " + updatedProperty);
                        }
                        sendLoggly(mFujitsuDevice.getDevice().getDsn(), mKeyAndValues);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                resetSensor();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onPropertyChanged(String deviceKey) {
                        AylaLog.d(LOG_TAG, "onPropertyChanged(resetSensor): success for device " + deviceKey);
                    }
                });
            } else {
                // Normal end of a run on a device with optional sensors: report the combined
                // result.
                complete(overAllSuccess);
            }
        }
    }

    /**
     * Only logs the change type, or notes that none was given; it has no effect on the reset
     * chain.
     */
    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        if (change != null) {
            AylaLog.w(LOG_TAG, "deviceChanged: change type " + change.getType().toString());
        } else {
            AylaLog.w(LOG_TAG, "deviceChanged: change type not available");
        }
    }

    /**
     * Empty: device errors do not end or change a run; only network loss and the last step call
     * complete().
     */
    @Override
    public void deviceError(AylaDevice device, AylaError error) {

    }

    /**
     * Empty: LAN mode changes have no effect on the reset chain.
     */
    @Override
    public void deviceLanStateChanged(AylaDevice device, boolean lanMode, AylaError error) {

    }
}
