/*
 * Handles the schedule commands of a Cordova plugin, working on a device's AylaSchedule objects
 * and answering JavaScript through a CallbackContext. Each public method reads its arguments from
 * a JSONArray by fixed index, looks up the device by DSN, fetches all of that device's schedules,
 * picks one or more by name and replies with an FGLCallbackResponse as JSON. Write commands first
 * change the picked AylaSchedule in memory, then chain asynchronous calls (fetch actions, update
 * actions, update schedule), each step starting inside the previous step's success listener. The
 * private steps read the instance fields mDevice, mSchedule and mActionsParams, so a public method
 * must assign them before the chain starts, and they must keep that command's values until its
 * last callback fires. Every failure ends in sendErrorResult or sendJsonExceptionResult, which set
 * the command's success key to false or send a JSON_EXCEPTION status.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSchedule;
import com.aylanetworks.aylasdk.AylaScheduleAction;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [JSAPI] スケジュールカテゴリ情報を制御をするプラグイン.
 */
public class FGLScheduleCommand {
    /**
     * Log tag passed to every AylaLog call in this class, including those in the nested listeners.
     */
    private final static String TAG = "FGLScheduleCommand";

    /**
     * Success keys placed in the response: each command sets its key to true on success, and
     * sendErrorResult sets the same key to false on failure, so the JS side checks one key per
     * command family.
     */
    private final static String RESPONSE_GET_SUCCESS = "isGot";
    /**
     * Used by updateBy, createBy and the OTA and Outdoor Low Noise update commands.
     */
    private final static String RESPONSE_SAVE_SUCCESS = "isSaved";
    /**
     * Used by deleteBy, and by deleteWeeklyAllBy only when fetching the schedule list fails.
     */
    private final static String RESPONSE_DELETE_SUCCESS = "isDeleted";

    /* [JSAPI] 全コマンド共通: DSN */
    private final static Integer ARGS_DEVICE_DSN = 0;

    /**
     * [JSAPI] deviceCommand.deleteScheduleBy, updateScheduleBy
     * w1_XXX, w2_XXX
     */
    private final static Integer ARGS_SCHEDULE_NAME = 1;
    /**
     * Indexes 2 to 11 are shared by updateBy and createBy; only index 1 differs, holding the full
     * schedule name for update and delete but a name prefix for create.
     */
    private final static Integer ARGS_SCHEDULE_START_DATE = 2;
    /**
     * Start and end times are passed to the AylaSchedule as the strings received, with no format
     * check here.
     */
    private final static Integer ARGS_SCHEDULE_START_TIME = 3;
    private final static Integer ARGS_SCHEDULE_END_TIME = 4;
    /**
     * Index 5 must hold a JSON array of integers; it is copied element by element into an int[]
     * for setDaysOfWeek.
     */
    private final static Integer ARGS_SCHEDULE_WDAYS = 5;
    /**
     * Each action comes as a value/active pair: the integer is later turned into a string action
     * value and the boolean sets whether that action runs.
     */
    private final static Integer ARGS_SCHEDULE_OP_MODE_VALUE = 6;
    private final static Integer ARGS_SCHEDULE_OP_MODE_ACTIVE = 7;
    private final static Integer ARGS_SCHEDULE_TEMP_VALUE = 8;
    private final static Integer ARGS_SCHEDULE_TEMP_ACTIVE = 9;
    private final static Integer ARGS_SCHEDULE_MIN_HEAT_VALUE = 10;
    private final static Integer ARGS_SCHEDULE_MIN_HEAT_ACTIVE = 11;

    /**
     * [JSAPI] deviceCommand.createScheduleBy
     * schedulePrefix
     */
    private final static Integer ARGS_CREATE_SCHEDULE_NAME_PREFIX = 1;

    /**
     * [JSAPI] deviceCommand.getWeeklyScheduleActionsBy
     * scheduleId
     */
    private final static Integer ARGS_ACTIONS_SCHEDULE_ID = 1;

    /**
     * [JSAPI] deviceCommand.updateOutdoorLowNoiseScheduleBy
     * isActive, startTime, endTime
     */
    private final static Integer ARGS_UPDATE_OLN_ACTIVE = 1;
    /**
     * Index 1 for the OTA and Outdoor Low Noise updates is an integer flag, not a boolean: only 1
     * means active.
     */
    private final static Integer ARGS_UPDATE_OLN_START_TIME = 2;
    private final static Integer ARGS_UPDATE_OLN_END_TIME = 3;

    /**
     * [JSAPI] deviceCommand.updateForOTAAutoBy
     * isActive, startTime, endTime
     */
    private final static Integer ARGS_UPDATE_OTA_AUTO_ACTIVE = 1;
    /**
     * Same layout as the Outdoor Low Noise arguments: flag, start time, end time.
     */
    private final static Integer ARGS_UPDATE_OTA_AUTO_START_TIME = 2;
    private final static Integer ARGS_UPDATE_OTA_AUTO_END_TIME = 3;

    /**
     * Device looked up by the latest command; the private updateSchedule and
     * deleteScheduleAfterLoop send their requests through it.
     */
    private AylaDevice mDevice = null;
    /**
     * Schedule picked by the latest command; fetchScheduleActions, updateScheduleActionsBy,
     * updateSchedule and the Outdoor Low Noise action step all act on this field rather than on a
     * parameter.
     */
    private AylaSchedule mSchedule = null;
    /**
     * Action values captured by updateBy or createBy before the asynchronous fetch, read later by
     * updateScheduleActionsBy when the actions arrive.
     */
    private ActionsParams mActionsParams;

    /**
     * [JSAPI] deviceCommand.getActiveWeeklySchedulesBy
     * 指定されたDSNに紐付くスケジュールを取得する
     * Weekly Schedule(w1_, w2_)の有効なスケジュールのみ返す
     *
     * @param args            dsn
     * @param callbackContext callback
     */
    public void fetchActiveWeeklyAllBy(final JSONArray args, final CallbackContext callbackContext) {
        // The string given is the JS API name of this command, so the reply can be matched to the
        // call that made it.
        final FGLCallbackResponse response = new FGLCallbackResponse("getActiveWeeklySchedulesBy");
        // Turns an AylaError from the fetch into a failed reply with isGot set to false.
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            // A missing or non-string DSN throws JSONException here, which skips the device lookup
            // and ends in a JSON_EXCEPTION reply from the outer catch.
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            // A DSN with no known device is reported through the same listener, so the JS side
            // gets the same error shape as for a network failure.
            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchActiveWeeklyAllBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            // Runs when the device's schedule list arrives; the method itself has already returned
            // by then.
            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {

                    JSONArray jsonArray = new JSONArray();
                    try {
                        for (AylaSchedule schedule : aylaSchedules) {
                            ScheduleWrapper wrapper = new ScheduleWrapper(schedule);

                            // Keeps a schedule only when its name contains "w1_" or "w2_" and it
                            // has a start date and its active flag is set; for example a "w1_2"
                            // schedule flagged active but with a null start date is left out.
                            if ((wrapper.isAnyWeeklySchedule()) && wrapper.isActiveSchedule()) {
                                jsonArray.put(wrapper.toJSON());
                            }
                        }

                        // An empty list still counts as success: isGot is true and "schedules" is
                        // an empty array.
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("schedules", jsonArray);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.getWeeklyScheduleActionsBy
     * 指定されたDSN、スケジュールIDに紐づくアクションを取得する
     *
     * @param args            dsn, scheduleId
     * @param callbackContext callback
     */
    public void fetchWeeklyActionsBy(final JSONArray args, final CallbackContext callbackContext) {
        // Unlike the other reads, this command never fetches the schedule list; it addresses the
        // schedule directly by its numeric id.
        final FGLCallbackResponse response = new FGLCallbackResponse("getWeeklyScheduleActionsBy");
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // The schedule id must be an integer at index 1; a missing or non-numeric value throws
            // JSONException.
            final Integer scheduleId = args.getInt(ARGS_ACTIONS_SCHEDULE_ID);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchWeeklyActionsBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            // Builds an empty AylaSchedule and, through reflection, writes its private key and
            // attaches the device, so fetchActions can address the schedule by id without loading
            // it first.
            final ScheduleWrapper wrapper = new ScheduleWrapper(new AylaSchedule());
            wrapper.setKey(scheduleId)
                    .setDevice(mDevice);
            Response.Listener<AylaScheduleAction[]> listener = new Response.Listener<AylaScheduleAction[]>() {
                @Override
                public void onResponse(AylaScheduleAction[] aylaScheduleActions) {
                    JSONObject actions = new JSONObject();
                    try {
                        // Maps known action names to JS keys; other names are ignored, and if a
                        // name repeats the later action's value wins because put overwrites.
                        for (AylaScheduleAction action : aylaScheduleActions) {
                            String name = action.getName();

                            // "operation_mode", "adjust_temperature" and "min_heat" are the same
                            // three names that updateScheduleActionsBy writes, so a read after an
                            // update returns the values just saved.
                            if (name.equals("operation_mode")) {
                                actions.put("operationMode", action.getValue());
                            } else if (name.equals("adjust_temperature")) {
                                actions.put("temperature", action.getValue());
                            } else if (name.equals("min_heat")) {
                                actions.put("isMinHeat", action.getValue());
                            }
                        }

                        // The actions object may be empty when the schedule has none of the three
                        // known actions; that still counts as success.
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("actions", actions);
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            // fetchActions runs on the reflection-built schedule, so it depends on setKey and
            // setDevice having succeeded above.
            wrapper.getSchedule().fetchActions(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * [JSAPI] deviceCommand.updateScheduleBy
     * Weekly Schedule (w1_, w2_)を更新する
     *
     * @param args            dsn, name, startDate, startTime, endTime, daysOfWeek,
     *                        operationMode, operationModeActive, temperature, temperatureActive, isMinHeat, isMinHeatActive
     * @param callbackContext callback
     */
    public void updateBy(final JSONArray args, final CallbackContext callbackContext) {
        // Update keeps the schedule's identity and rewrites its timing, days and actions from the
        // twelve arguments.
        final FGLCallbackResponse response = new FGLCallbackResponse("updateScheduleBy");
        // Declared final because the device-not-found branch below and the fetch call both use it.
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            // All arguments are read before the device lookup, so any missing or mistyped entry
            // fails with a JSON_EXCEPTION reply and no request is sent.
            String dsn = args.getString(ARGS_DEVICE_DSN);
            final String scheduleName = args.getString(ARGS_SCHEDULE_NAME);
            String startDateString = args.getString(ARGS_SCHEDULE_START_DATE);
            final String startTime = args.getString(ARGS_SCHEDULE_START_TIME);
            final String endTime = args.getString(ARGS_SCHEDULE_END_TIME);
            JSONArray wdays = args.getJSONArray(ARGS_SCHEDULE_WDAYS);
            Integer opModeValue = args.getInt(ARGS_SCHEDULE_OP_MODE_VALUE);
            Boolean opModeActive = args.getBoolean(ARGS_SCHEDULE_OP_MODE_ACTIVE);
            Integer tempValue = args.getInt(ARGS_SCHEDULE_TEMP_VALUE);
            Boolean tempActive = args.getBoolean(ARGS_SCHEDULE_TEMP_ACTIVE);
            Integer minHeatValue = args.getInt(ARGS_SCHEDULE_MIN_HEAT_VALUE);
            Boolean minHeatActive = args.getBoolean(ARGS_SCHEDULE_MIN_HEAT_ACTIVE);

            // Copies the day list unchanged, for example [1, 3, 5] becomes {1, 3, 5}; values are
            // neither range-checked nor sorted here.
            int[] days = new int[wdays.length()];
            for (int i = 0; i < wdays.length(); i++) {
                days[i] = wdays.getInt(i);
            }

            // The pattern takes only the date; the default time zone and lenient parsing of
            // SimpleDateFormat apply, so "2021-02-30" becomes March 2, while text that does not
            // match the pattern throws ParseException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            final Date startDate = dateFormat.parse(startDateString);

            // Stored in a field because the actions are fetched and rewritten later, inside
            // callbacks that no longer see these locals.
            mActionsParams = new ActionsParams(opModeValue, opModeActive, tempValue, tempActive, minHeatValue, minHeatActive);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#updateBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            // Runs when the schedule list arrives; it finds the target, edits it in memory, then
            // starts the actions-and-save chain.
            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    // Logs the name being searched for, which helps when the lookup below fails.
                    AylaLog.d(TAG, scheduleName);

                    // Matches the whole name with equals, unlike createBy which uses a contains
                    // test on a prefix.
                    AylaSchedule targetSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        if (schedule.getName().equals(scheduleName)) {
                            targetSchedule = schedule;
                            break;
                        }
                    }

                    // No schedule with that exact name is reported as a failure with isSaved
                    // false.
                    if (targetSchedule == null) {
                        FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS,
                                new InternalError("Not found. -- " + scheduleName),
                                response, callbackContext);
                        return;
                    }

                    // Assigned to the field because fetchScheduleActions, updateScheduleActionsBy
                    // and updateSchedule all read mSchedule rather than taking it as a parameter.
                    mSchedule = targetSchedule;
                    mSchedule.setStartDate(startDate);
                    mSchedule.setStartTimeEachDay(startTime);
                    mSchedule.setEndTimeEachDay(endTime);
                    mSchedule.setDaysOfWeek(days);
                    mSchedule.setUtc(true);
                    // With a start date set and the active flag on, isActiveSchedule will report
                    // this schedule as active, so it shows up in fetchActiveWeeklyAllBy.
                    mSchedule.setActive(true);

                    // Order of the chain: fetch the actions, apply mActionsParams, save the
                    // actions, save the schedule, then run this listener with the schedule the
                    // server sent back.
                    FGLScheduleCommand.this.fetchScheduleActions(new ScheduleUpdatedListener() {
                                @Override
                                public void onResponse(AylaSchedule aylaSchedule) {
                                    try {
                                        // The reply carries the schedule from the update response,
                                        // not the edited local copy.
                                        ScheduleWrapper wrapper = new ScheduleWrapper(aylaSchedule);
                                        response.set(RESPONSE_SAVE_SUCCESS, true);
                                        response.set("schedule", wrapper.toJSON());
                                        callbackContext.success(response.toJSON());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        AylaLog.e(TAG, e.getMessage());
                                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                                    }
                                }
                            },
                            new ScheduleErrorListener() {
                                @Override
                                public void onErrorResponse(Exception e) {
                                    // Any failure in the chain (fetching actions, saving actions
                                    // or saving the schedule) ends here with isSaved false.
                                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, e, response, callbackContext);
                                }
                            });
                }
            };

            // Starts the asynchronous flow; nothing after this line waits for it.
            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (ParseException e) {
            e.printStackTrace();
            sendErrorResult(RESPONSE_SAVE_SUCCESS, new InternalError("Invalid start date. -- " + e.getMessage()), response, callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.createScheduleBy
     * Weekly Schedule (w1_, w2_)を新規登録する
     *
     * @param args            dsn, prefix, startDate, startTime, endTime, daysOfWeek,
     *                        operationMode, operationModeActive, temperature, temperatureActive, isMinHeat, isMinHeatActive
     * @param callbackContext callback
     */
    public void createBy(final JSONArray args, final CallbackContext callbackContext) {
        // Create does not add a new schedule to the device; it takes over an unused existing one
        // whose name contains the given prefix.
        final FGLCallbackResponse response = new FGLCallbackResponse("createScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // Read from index 1, where update and delete expect a full name.
            final String scheduleNamePrefix = args.getString(ARGS_CREATE_SCHEDULE_NAME_PREFIX);
            String startDateString = args.getString(ARGS_SCHEDULE_START_DATE);
            final String startTime = args.getString(ARGS_SCHEDULE_START_TIME);
            final String endTime = args.getString(ARGS_SCHEDULE_END_TIME);
            JSONArray wdays = args.getJSONArray(ARGS_SCHEDULE_WDAYS);
            Integer opModeValue = args.getInt(ARGS_SCHEDULE_OP_MODE_VALUE);
            Boolean opModeActive = args.getBoolean(ARGS_SCHEDULE_OP_MODE_ACTIVE);
            Integer tempValue = args.getInt(ARGS_SCHEDULE_TEMP_VALUE);
            Boolean tempActive = args.getBoolean(ARGS_SCHEDULE_TEMP_ACTIVE);
            Integer minHeatValue = args.getInt(ARGS_SCHEDULE_MIN_HEAT_VALUE);
            Boolean minHeatActive = args.getBoolean(ARGS_SCHEDULE_MIN_HEAT_ACTIVE);

            int[] days = new int[wdays.length()];
            for (int i = 0; i < wdays.length(); i++) {
                days[i] = wdays.getInt(i);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            final Date startDate = dateFormat.parse(startDateString);

            // Stored in a field because updateScheduleActionsBy reads these values after the
            // asynchronous fetches.
            mActionsParams = new ActionsParams(opModeValue, opModeActive, tempValue, tempActive, minHeatValue, minHeatActive);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#createBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    // Cleared first so that a schedule left in the field by an earlier command
                    // cannot be taken for a match.
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        ScheduleWrapper wrapper = new ScheduleWrapper(schedule);

                        // Picks the first schedule whose name contains the prefix and is not
                        // active (null start date or active flag off); for prefix "w1_" with
                        // "w1_1" active and "w1_2" inactive, "w1_2" is used.
                        if (wrapper.isScheduleBy(scheduleNamePrefix) && !wrapper.isActiveSchedule()) {
                            mSchedule = wrapper.getSchedule();
                            break;
                        }

                        // TODO すべてのスケジュールが有効になっていた場合は別の処理を実装
                    }

                    // When every matching schedule is already active, or none matches, the call
                    // fails with isSaved false.
                    if (mSchedule == null) {
                        FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS,
                                new InternalError("Not found. -- " + scheduleNamePrefix),
                                response, callbackContext);
                        return;
                    }

                    // From here the flow is the same as updateBy: set timing and days, mark
                    // active, then run the actions-and-save chain.
                    mSchedule.setStartDate(startDate);
                    mSchedule.setStartTimeEachDay(startTime);
                    mSchedule.setEndTimeEachDay(endTime);
                    mSchedule.setDaysOfWeek(days);
                    mSchedule.setUtc(true);
                    mSchedule.setActive(true);

                    // The reply's schedule id lets the JS side later call update or delete on the
                    // slot that was taken.
                    FGLScheduleCommand.this.fetchScheduleActions(new ScheduleUpdatedListener() {
                                @Override
                                public void onResponse(AylaSchedule aylaSchedule) {
                                    try {
                                        ScheduleWrapper wrapper = new ScheduleWrapper(aylaSchedule);
                                        response.set(RESPONSE_SAVE_SUCCESS, true);
                                        response.set("schedule", wrapper.toJSON());
                                        callbackContext.success(response.toJSON());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        AylaLog.e(TAG, e.getMessage());
                                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                                    }
                                }
                            },
                            new ScheduleErrorListener() {
                                @Override
                                public void onErrorResponse(Exception e) {
                                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, e, response, callbackContext);
                                }
                            });
                }
            };

            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        } catch (ParseException e) {
            e.printStackTrace();
            sendErrorResult(RESPONSE_SAVE_SUCCESS, new InternalError("Invalid start date. -- " + e.getMessage()), response, callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.deleteScheduleBy
     * 指定されたスケジュールを削除
     *
     * @param args            dsn, name
     * @param callbackContext callback
     */
    public void deleteBy(final JSONArray args, final CallbackContext callbackContext) {
        // Delete does not remove the schedule from the device; it clears it back to an unused
        // state so createBy can take it again.
        final FGLCallbackResponse response = new FGLCallbackResponse("deleteScheduleBy");
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_DELETE_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            final String scheduleName = args.getString(ARGS_SCHEDULE_NAME);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#deleteBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    // Cleared so that a schedule left by an earlier command is not mistaken for a
                    // match.
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        // Exact name match, the same rule as updateBy.
                        if (schedule.getName().equals(scheduleName)) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    if (mSchedule == null) {
                        FGLScheduleCommand.this.sendErrorResult(RESPONSE_DELETE_SUCCESS,
                                new InternalError("Not found. -- " + scheduleName),
                                response, callbackContext);
                        return;
                    }

                    // Same values as ScheduleWrapper.reset: no start or end date, start time
                    // "00:00:00", no end time, inactive; days of week and actions are left as they
                    // are.
                    mSchedule.setStartDate(null);
                    mSchedule.setStartTimeEachDay("00:00:00");
                    mSchedule.setEndDate(null);
                    mSchedule.setEndTimeEachDay(null);
                    mSchedule.setActive(false);

                    // Goes straight to updateSchedule without touching actions, so mActionsParams
                    // is not read on this path.
                    FGLScheduleCommand.this.updateSchedule(new ScheduleUpdatedListener() {
                                @Override
                                public void onResponse(AylaSchedule aylaSchedule) {
                                    try {
                                        // The delete reply carries only isDeleted, no schedule
                                        // data.
                                        response.set(RESPONSE_DELETE_SUCCESS, true);
                                        callbackContext.success(response.toJSON());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        AylaLog.e(TAG, e.getMessage());
                                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                                    }
                                }
                            },
                            new ScheduleErrorListener() {
                                @Override
                                public void onErrorResponse(Exception e) {
                                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_DELETE_SUCCESS, e, response, callbackContext);
                                }
                            });
                }
            };

            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.deleteWeeklySchedulesBy
     * 週間スケジュール(w1_/w2_)を順番にリセットする
     * (エラーが発生しても成功として返す)
     *
     * @param args            dsn
     * @param callbackContext callback
     */
    public void deleteWeeklyAllBy(final JSONArray args, final CallbackContext callbackContext) {
        // The response object is used only if fetching the schedule list fails; both listeners
        // below call success with no payload.
        final FGLCallbackResponse response = new FGLCallbackResponse("deleteWeeklySchedulesBy");
        // Called when the reset loop ends with the last schedule saved, or when there is nothing
        // to reset.
        final ScheduleUpdatedListener successListener = new ScheduleUpdatedListener() {
            @Override
            public void onResponse(AylaSchedule aylaSchedule) {
                AylaLog.d(TAG, "[#deleteWeeklyAllBy] finish.");
                callbackContext.success();
            }
        };

        // Also reports success, so a failed reset of the last schedule, or a missing device, looks
        // the same to the JS side as a full success; only the log shows the difference.
        final ScheduleErrorListener errorListener = new ScheduleErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                AylaLog.d(TAG, "[#deleteWeeklyAllBy] finish but error: " + error.getMessage());
                callbackContext.success();
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#deleteWeeklyAllBy] Fail.Target device is not found. -- " + dsn);
                // A missing device goes through the listener above and so is answered with
                // success.
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    List<ScheduleWrapper> weeklySchedules = new ArrayList<>();
                    for (AylaSchedule schedule : aylaSchedules) {
                        ScheduleWrapper wrapper = new ScheduleWrapper(schedule);

                        // Only the weekly schedules (names containing w1_ or w2_) are reset.
                        if (wrapper.isAnyWeeklySchedule()) {
                            weeklySchedules.add(wrapper);
                        }
                    }

                    // Answers at once without entering deleteScheduleAfterLoop, which reads index
                    // 0 and needs at least one entry.
                    if (weeklySchedules.isEmpty()) {
                        successListener.onResponse(null);
                        return;
                    }

                    // Resets the collected schedules one at a time, starting at index 0, each
                    // request waiting for the previous one to finish.
                    FGLScheduleCommand.this.deleteScheduleAfterLoop(weeklySchedules, 0, successListener, errorListener);
                }
            };

            // A failure to fetch the schedule list, unlike failures of single resets, is reported
            // as an error with isDeleted false.
            mDevice.fetchSchedules(listener, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_DELETE_SUCCESS, error, response, callbackContext);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.getOutdoorLowNoiseScheduleBy
     * 指定されたDSNに紐付くOutdoor Low Noise Scheduleを取得する
     *
     * @param args            dsn
     * @param callbackContext callback
     */
    public void fetchForOutdoorLowNoiseBy(final JSONArray args, final CallbackContext callbackContext) {
        // Reads the single schedule named exactly "oln_sched" and returns it whatever its active
        // state.
        final FGLCallbackResponse response = new FGLCallbackResponse("getOutdoorLowNoiseScheduleBy");
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchForOutdoorLowNoiseBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {

                    // Cleared so a schedule from an earlier command cannot be reported as this
                    // one.
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        if (schedule.getName().equals("oln_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    // A device without an "oln_sched" schedule gets isGot false with a "Not found"
                    // message.
                    if (mSchedule == null) {
                        FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS,
                                new InternalError("Not found. -- oln_sched"), response, callbackContext);
                        return;
                    }

                    // The schedule is returned as stored on the device; its actions are not
                    // fetched.
                    ScheduleWrapper wrapper = new ScheduleWrapper(mSchedule);

                    try {
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("schedule", wrapper.toJSON());
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.fetchForOTAAutoBy
     * OTAAuto情報取得　Schedule取得API
     *
     * @param args            dsn
     * @param callbackContext callback
     */
    public void fetchForOTAAutoBy(final JSONArray args, final CallbackContext callbackContext) {
        // Same flow as the Outdoor Low Noise read, but for the schedule named exactly "ota_sched".
        final FGLCallbackResponse response = new FGLCallbackResponse("fetchForOTAAutoBy");
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS, error, response, callbackContext);
            }
        };

        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#fetchForOTAAutoBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> listener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {
                    //KEY:ota_sched
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        if (schedule.getName().equals("ota_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    // A device without an "ota_sched" schedule gets isGot false.
                    if (mSchedule == null) {
                        FGLScheduleCommand.this.sendErrorResult(RESPONSE_GET_SUCCESS,
                                new InternalError("Not found. -- ota_sched"), response, callbackContext);
                        return;
                    }

                    // Only the schedule fields are returned; the OTA schedule's actions are not
                    // read.
                    ScheduleWrapper wrapper = new ScheduleWrapper(mSchedule);
                    try {
                        response.set(RESPONSE_GET_SUCCESS, true);
                        response.set("schedule", wrapper.toJSON());
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            mDevice.fetchSchedules(listener, errorListener);
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * [JSAPI] deviceCommand.updateForOTAAutoBy
     * OTA自動更新スケジュールを更新する
     *
     * @param args            dsn, isActive, startTime, endTime
     * @param callbackContext callback
     */
    public void updateForOTAAutoBy(final JSONArray args, final CallbackContext callbackContext) {
        // Updates the schedule named "ota_sched": active flag, start time and end time, with no
        // change to its actions.
        final FGLCallbackResponse response = new FGLCallbackResponse("updateForOTAAutoBy");
        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            // Only the value 1 turns the schedule on; 0, 2 or -1 all turn it off.
            Integer active = args.getInt(ARGS_UPDATE_OTA_AUTO_ACTIVE);
            String startTime = args.getString(ARGS_UPDATE_OTA_AUTO_START_TIME);
            String endTime = args.getString(ARGS_UPDATE_OTA_AUTO_END_TIME);

            boolean isActive = (active == 1);

            // Both listeners are built before the device lookup so that a missing device is
            // reported through the same error path as a failed request.
            final ScheduleUpdatedListener listener = new ScheduleUpdatedListener() {
                @Override
                public void onResponse(AylaSchedule aylaSchedule) {
                    try {
                        ScheduleWrapper wrapper = new ScheduleWrapper(aylaSchedule);
                        response.set(RESPONSE_SAVE_SUCCESS, true);
                        response.set("schedule", wrapper.toJSON());
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            // Receives AylaError from the SDK listeners as well as the InternalError values
            // created here, and passes them to sendErrorResult with isSaved false.
            final ScheduleErrorListener errorListener = new ScheduleErrorListener() {
                @Override
                public void onErrorResponse(Exception error) {
                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
                }
            };

            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#updateForOTAAutoBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> loadedWeeklyScheduleListener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {

                    // Cleared so that the fields of a previous command's schedule are never saved
                    // under this command.
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        if (schedule.getName().equals("ota_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    // The missing-schedule case goes through errorListener, so the reply has
                    // isSaved false.
                    if (mSchedule == null) {
                        //スケジュールが見つからない場合
                        errorListener.onErrorResponse(new InternalError("ota_sched is not found."));
                        return;
                    }

                    // The start date is cleared and the end date is left as it was; days of week
                    // stay unchanged.
                    mSchedule.setStartDate(null);
                    mSchedule.setStartTimeEachDay(startTime);
                    mSchedule.setEndTimeEachDay(endTime);
                    mSchedule.setUtc(true);
                    // The active flag comes from the integer argument (1 means on).
                    mSchedule.setActive(isActive);

                    // Saves only the schedule; the OTA schedule's actions are not fetched or
                    // changed.
                    FGLScheduleCommand.this.updateSchedule(listener, errorListener);
                }
            };
            //スケジュールを取得して更新
            mDevice.fetchSchedules(loadedWeeklyScheduleListener, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    // The AylaError is passed on as an Exception; sendErrorResult turns it back
                    // into an AylaError to build the reply.
                    errorListener.onErrorResponse(error);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }


    /**
     * [JSAPI] deviceCommand.updateOutdoorLowNoiseScheduleBy
     * Outdoor Low Noise Scheduleを更新する
     *
     * @param args            dsn, isActive, startTime, endTime
     * @param callbackContext callback
     */
    public void updateForOutdoorLowNoiseBy(final JSONArray args, final CallbackContext callbackContext) {
        // Updates the schedule named "oln_sched" and, before saving it, makes sure all its actions
        // are enabled.
        final FGLCallbackResponse response = new FGLCallbackResponse("updateOutdoorLowNoiseScheduleBy");
        try {
            String dsn = args.getString(ARGS_DEVICE_DSN);
            Integer active = args.getInt(ARGS_UPDATE_OLN_ACTIVE);
            String startTime = args.getString(ARGS_UPDATE_OLN_START_TIME);
            String endTime = args.getString(ARGS_UPDATE_OLN_END_TIME);

            // Only 1 counts as active; any other integer sets the schedule inactive.
            boolean isActive = (active == 1);

            final ScheduleUpdatedListener listener = new ScheduleUpdatedListener() {
                @Override
                public void onResponse(AylaSchedule aylaSchedule) {
                    try {
                        ScheduleWrapper wrapper = new ScheduleWrapper(aylaSchedule);
                        response.set(RESPONSE_SAVE_SUCCESS, true);
                        response.set("schedule", wrapper.toJSON());
                        callbackContext.success(response.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        FGLScheduleCommand.this.sendJsonExceptionResult(callbackContext);
                    }
                }
            };

            // Used for every failure in this flow, from the device lookup to the final schedule
            // save.
            final ScheduleErrorListener errorListener = new ScheduleErrorListener() {
                @Override
                public void onErrorResponse(Exception error) {
                    FGLScheduleCommand.this.sendErrorResult(RESPONSE_SAVE_SUCCESS, error, response, callbackContext);
                }
            };

            mDevice = AylaNetworkWrapper.deviceWithDSN(dsn);

            if (mDevice == null) {
                AylaLog.e(TAG, "[#updateForOutdoorLowNoiseBy] Fail.Target device is not found. -- " + dsn);
                errorListener.onErrorResponse(new InternalError("Target device is not found."));
                return;
            }

            Response.Listener<AylaSchedule[]> loadedOlnListener = new Response.Listener<AylaSchedule[]>() {
                @Override
                public void onResponse(AylaSchedule[] aylaSchedules) {

                    // Cleared so that an earlier command's schedule cannot be saved under this
                    // command.
                    mSchedule = null;
                    for (AylaSchedule schedule : aylaSchedules) {
                        if (schedule.getName().equals("oln_sched")) {
                            mSchedule = schedule;
                            break;
                        }
                    }

                    // A device without "oln_sched" ends in a failed reply with isSaved false.
                    if (mSchedule == null) {
                        //スケジュールが見つからない場合
                        errorListener.onErrorResponse(new InternalError("oln_sched is not found."));
                        return;
                    }

                    mSchedule.setStartDate(null);
                    mSchedule.setStartTimeEachDay(startTime);
                    // Unlike the OTA update, the end date is cleared as well as the start date.
                    mSchedule.setEndDate(null);
                    mSchedule.setEndTimeEachDay(endTime);
                    mSchedule.setUtc(true);
                    mSchedule.setActive(isActive);

                    // Next step enables any disabled actions and then saves the schedule; it reads
                    // mSchedule, which was set just above.
                    FGLScheduleCommand.this.updateOutdoorLowNoiseScheduleAndDeactiveActions(listener, errorListener);
                }
            };
            //スケジュールを取得して更新
            mDevice.fetchSchedules(loadedOlnListener, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    errorListener.onErrorResponse(error);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Outdoor Low Noise Scheduleをアップデートする
     * Action情報をAylaScheduleActionから取得し、無効なActionがあれば有効にしてから
     * Actionとスケジュールを更新する
     */
    private void updateOutdoorLowNoiseScheduleAndDeactiveActions(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        // Precondition: mSchedule and mDevice hold the Outdoor Low Noise schedule and its device,
        // set by updateForOutdoorLowNoiseBy.
        mSchedule.fetchActions(
                new Response.Listener<AylaScheduleAction[]>() {
                    @Override
                    public void onResponse(AylaScheduleAction[] aylaScheduleActions) {
                        // Becomes true when at least one action was disabled and has just been
                        // switched on here, which decides whether the actions must be saved.
                        Boolean isActive = false;
                        // For example, with actions A (on) and B (off), B is switched on and the
                        // flag becomes true; A is left as it is.
                        for (AylaScheduleAction action : aylaScheduleActions) {
                            if (action.isActive() == false) {
                                isActive = true;
                                action.setActive(true);
                            }
                        }

                        // When nothing was disabled, the actions request is skipped and only the
                        // schedule is saved.
                        if (!isActive) {
                            FGLScheduleCommand.this.updateSchedule(listener, errorListener);
                        } else {
                            // Sends the whole action array, including actions that were already
                            // on, and saves the schedule only after the actions are stored.
                            mSchedule.updateActions(aylaScheduleActions,
                                    new Response.Listener<AylaScheduleAction[]>() {
                                        @Override
                                        public void onResponse(AylaScheduleAction[] aylaScheduleActions) {
                                            FGLScheduleCommand.this.updateSchedule(listener, errorListener);
                                        }
                                    },
                                    new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(AylaError e) {
                                            errorListener.onErrorResponse(e);
                                        }
                                    });
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError e) {
                        // A failure to fetch the actions stops the flow before anything is saved.
                        errorListener.onErrorResponse(e);
                    }
                });
    }

    /**
     * Weekly Schedulesのアクションを取得し、更新する
     */
    private void fetchScheduleActions(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        // First step of the weekly update chain used by updateBy and createBy; it reads mSchedule,
        // which the caller must set beforehand.
        mSchedule.fetchActions(
                new Response.Listener<AylaScheduleAction[]>() {
                    @Override
                    public void onResponse(AylaScheduleAction[] aylaScheduleActions) {
                        // Passes the fetched array on so it can be changed and sent back.
                        FGLScheduleCommand.this.updateScheduleActionsBy(aylaScheduleActions, listener, errorListener);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError e) {
                        errorListener.onErrorResponse(e);
                    }
                });
    }

    /**
     * Weekly Scheduleのアクションを更新する
     *
     * @param actions
     */
    private void updateScheduleActionsBy(AylaScheduleAction[] actions, final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        // Overwrites the active flag and value of the three known actions from mActionsParams;
        // actions with other names are sent back unchanged.
        for (AylaScheduleAction action : actions) {
            String name = action.getName();

            if (name.equals("operation_mode")) {
                action.setActive(mActionsParams.isOperationModeActive());
                // Values go out as strings: an operation mode of 2 is sent as "2".
                action.setValue(mActionsParams.getOperationMode());
            } else if (name.equals("adjust_temperature")) {
                action.setActive(mActionsParams.isAdjustTemperatureActive());
                // A temperature argument of 22 is sent as "22".
                action.setValue(mActionsParams.getAdjustTemperature());
            } else if (name.equals("min_heat")) {
                action.setActive(mActionsParams.isMinHeatActive());
                action.setValue(mActionsParams.getMinHeat());
            }
        }

        // The actions are saved before the schedule; if this request fails the schedule is not
        // saved and the error listener is called.
        mSchedule.updateActions(actions,
                new Response.Listener<AylaScheduleAction[]>() {
                    @Override
                    public void onResponse(AylaScheduleAction[] aylaScheduleActions) {
                        FGLScheduleCommand.this.updateSchedule(listener, errorListener);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError e) {
                        errorListener.onErrorResponse(e);
                    }
                });
    }

    /**
     * スケジュールを更新する
     */
    private void updateSchedule(final ScheduleUpdatedListener listener, final ScheduleErrorListener errorListener) {
        // Sends mSchedule through mDevice, so both fields must refer to the current command's
        // schedule and device when this runs.
        mDevice.updateSchedule(mSchedule,
                new Response.Listener<AylaSchedule>() {
                    @Override
                    public void onResponse(AylaSchedule aylaSchedule) {
                        // Hands on the schedule object from the server response, which is what the
                        // callers put in their replies.
                        listener.onResponse(aylaSchedule);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError e) {
                        // The AylaError is passed on as an Exception for the caller's
                        // ScheduleErrorListener.
                        errorListener.onErrorResponse(e);
                    }
                });

    }

    /**
     * Resets the schedule at index and saves it, then calls itself for index + 1 from inside the
     * request callback, so requests run one at a time. The list must not be empty and index must
     * be within range.
     */
    private void deleteScheduleAfterLoop(final List<ScheduleWrapper> scheduleWrappers,
                                         final int index,
                                         final ScheduleUpdatedListener listener,
                                         final ScheduleErrorListener errorListener) {
        // With three schedules, only index 2 is last; when it finishes the loop ends and a final
        // listener is called.
        final boolean isLast = (scheduleWrappers.size() - 1) == index;

        // reset changes the wrapped AylaSchedule in place, so the object sent below is the same
        // instance that was in the fetched list.
        ScheduleWrapper wrapper = scheduleWrappers.get(index);
        wrapper.reset();
        mDevice.updateSchedule(wrapper.getSchedule(),
                new Response.Listener<AylaSchedule>() {
                    @Override
                    public void onResponse(AylaSchedule aylaSchedule) {
                        AylaLog.d(TAG, "SUCCESS: delete schedule.");
                        // Only the result of the last schedule reaches the final listener; earlier
                        // successes are just logged.
                        if (isLast) {
                            listener.onResponse(aylaSchedule);
                        } else {
                            FGLScheduleCommand.this.deleteScheduleAfterLoop(scheduleWrappers, index + 1, listener, errorListener);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError e) {
                        AylaLog.e(TAG, "ERROR: delete schedule. -- " + e.getMessage());

                        // A failure on an earlier schedule is logged and the loop goes on; only a
                        // failure on the last one reaches errorListener. For example, if the first
                        // of three fails and the other two succeed, the success listener is
                        // called.
                        if (isLast) {
                            errorListener.onErrorResponse(e);
                        } else {
                            FGLScheduleCommand.this.deleteScheduleAfterLoop(scheduleWrappers, index + 1, listener, errorListener);
                        }
                    }
                });
    }

    /**
     * Sends Cordova's JSON_EXCEPTION status with an empty message and no response body; used
     * whenever an argument or the reply JSON cannot be handled.
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
    }

    /**
     * Builds a failure reply in three ways: a null error gives a fixed message, a JSONException
     * gives a JSON_EXCEPTION status, and any other error is put in the "error" entry through
     * AylaErrorWrapper.
     */
    private void sendErrorResult(String responseKey, Exception error, FGLCallbackResponse response, CallbackContext callbackContext) {
        // A null error still gets a well-formed reply with the success key set to false.
        if (error == null) {
            AylaLog.e(TAG, "Occurred UNKNOWN Error. -- error is NULL.");
            try {
                response.set(responseKey, false);
                response.setErrorMessage("Occurred UNKNOWN Error. -- error is NULL.");
                callbackContext.error(response.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
                AylaLog.e(TAG, e.getMessage());
                this.sendJsonExceptionResult(callbackContext);
            }
            return;
        }

        error.printStackTrace();
        AylaLog.e(TAG, error.getMessage());

        // Checked before the cast below, because a JSONException cannot be handed to
        // AylaErrorWrapper.
        if (error instanceof JSONException) {
            this.sendJsonExceptionResult(callbackContext);
            return;
        }

        // Precondition: every error other than a JSONException must be an AylaError instance, or
        // this cast throws ClassCastException.
        AylaErrorWrapper wrapper = new AylaErrorWrapper((AylaError) error);
        try {
            response.set(responseKey, false);
            response.set("error", wrapper.toResponse());
            // Sends the FGLCallbackResponse as the error payload, so the JS side gets the same
            // object shape on success and failure.
            callbackContext.error(response.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            this.sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Success callback for the multi-step chains; deleteWeeklyAllBy calls it with null when there
     * is nothing to reset.
     */
    public interface ScheduleUpdatedListener {
        void onResponse(AylaSchedule aylaSchedule);
    }

    /**
     * Takes an Exception rather than an AylaError so that the InternalError values built in this
     * class and the errors from the SDK go through one path.
     */
    public interface ScheduleErrorListener {
        void onErrorResponse(Exception e);
    }

    /**
     * Holds the AylaSchedule without copying it, so reset, setKey and setDevice change the
     * schedule object that is later sent to the device.
     */
    private static class ScheduleWrapper {
        private AylaSchedule mSchedule;

        public ScheduleWrapper(AylaSchedule schedule) {
            this.mSchedule = schedule;
        }

        public AylaSchedule getSchedule() {
            return mSchedule;
        }

        /**
         * A contains test, not a prefix test: a name such as "xw1_a" matches "w1_" just as "w1_a"
         * does.
         */
        public boolean isScheduleBy(String prefix) {
            return this.mSchedule.getName().contains(prefix);
        }

        /**
         * Matches any name containing "oln_sched", while the commands above look for that exact
         * name.
         */
        public boolean isOLN() {
            return this.isScheduleBy("oln_sched");
        }

        public boolean isWeeklySchedule1() {
            return this.isScheduleBy("w1_");
        }

        public boolean isWeeklySchedule2() {
            return this.isScheduleBy("w2_");
        }

        /**
         * True when the name contains "w1_" or "w2_"; this is the test for a weekly schedule in
         * the get-active and reset-all commands.
         */
        public boolean isAnyWeeklySchedule() {
            return (this.isWeeklySchedule1() || this.isWeeklySchedule2());
        }

        /**
         * Both conditions are needed: a schedule flagged active but with a null start date, as
         * left by reset, counts as inactive, which is how createBy finds a free slot.
         */
        public boolean isActiveSchedule() {
            return (this.mSchedule.getStartDate() != null && this.mSchedule.isActive());
        }

        /**
         * Writes the private "key" field of AylaSchedule through reflection, so the empty schedule
         * built in fetchWeeklyActionsBy can address an existing schedule id; it throws
         * NoSuchFieldException if the field is not there.
         */
        public ScheduleWrapper setKey(Integer key)
                throws NoSuchFieldException, IllegalAccessException {
            Field field = AylaSchedule.class.getDeclaredField("key");
            field.setAccessible(true);
            // Returns this so setKey and setDevice can be chained.
            field.set(this.mSchedule, key);
            return this;
        }

        /**
         * Calls the non-public setDevice(AylaDevice) of AylaSchedule through reflection, so the
         * schedule knows which device to send its requests to.
         */
        public ScheduleWrapper setDevice(AylaDevice device)
                throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            Method method = AylaSchedule.class.getDeclaredMethod("setDevice", AylaDevice.class);
            method.setAccessible(true);
            method.invoke(this.mSchedule, device);
            return this;
        }

        /**
         * Puts a schedule back into the state that isActiveSchedule treats as free: no dates,
         * start time "00:00:00", no end time and inactive; days of week and actions are kept.
         */
        public void reset() {
            this.mSchedule.setStartDate(null);
            this.mSchedule.setStartTimeEachDay("00:00:00");
            this.mSchedule.setEndDate(null);
            this.mSchedule.setEndTimeEachDay(null);
            this.mSchedule.setActive(false);
        }

        /**
         * Builds the schedule object sent to the JS side. JSONObject.put drops a key whose value
         * is null, so after a reset "startDate" and "endTime" are absent instead of null.
         */
        public JSONObject toJSON() throws JSONException {
            // Wraps the int[] of days as a JSON array, for example {1, 3, 5} becomes [1,3,5].
            JSONArray daysOfWeek = new JSONArray(this.mSchedule.getDaysOfWeek());
            JSONObject object = new JSONObject();
            object.put("active", this.mSchedule.isActive());
            // The schedule key is returned as "id", the value that fetchWeeklyActionsBy accepts at
            // index 1.
            object.put("id", this.mSchedule.getKey());
            object.put("name", this.mSchedule.getName());
            object.put("daysOfWeek", daysOfWeek);
            // Always sent as an empty string.
            object.put("deviceId", "");
            // The Date object is stored as-is, so its JSON form is the Date's string form rather
            // than the "yyyy-MM-dd" text it was parsed from.
            object.put("startDate", this.mSchedule.getStartDate());
            object.put("startTime", this.mSchedule.getStartTimeEachDay());
            object.put("endTime", this.mSchedule.getEndTimeEachDay());
            return object;
        }
    }

    /**
     * Keeps the six action arguments from updateBy or createBy until updateScheduleActionsBy
     * applies them after the asynchronous fetches.
     */
    private static class ActionsParams {
        private Integer mOperationMode;
        /**
         * The Boolean fields are unboxed by the getters; in this file they are always filled from
         * JSONArray.getBoolean, so they are never null.
         */
        private Boolean mOperationModeActive;
        private Integer mAdjustTemperature;
        private Boolean mAdjustTemperatureActive;
        private Integer mMinHeat;
        private Boolean mMinHeatActive;

        public ActionsParams(Integer operationMode, Boolean operationModeActive,
                             Integer adjustTemperature, Boolean adjustTemperatureActive,
                             Integer minHeat, Boolean minHeatActive) {
            super();
            this.mOperationMode = operationMode;
            this.mOperationModeActive = operationModeActive;
            this.mAdjustTemperature = adjustTemperature;
            this.mAdjustTemperatureActive = adjustTemperatureActive;
            this.mMinHeat = minHeat;
            this.mMinHeatActive = minHeatActive;
        }

        /**
         * Action values are strings, so the integer is converted: 3 becomes "3".
         */
        public String getOperationMode() {
            return String.valueOf(this.mOperationMode);
        }

        public boolean isOperationModeActive() {
            return this.mOperationModeActive;
        }

        /**
         * Same conversion for the temperature: 22 becomes "22".
         */
        public String getAdjustTemperature() {
            return String.valueOf(this.mAdjustTemperature);
        }

        public boolean isAdjustTemperatureActive() {
            return this.mAdjustTemperatureActive;
        }

        /**
         * Same conversion for the minimum heat value: 1 becomes "1".
         */
        public String getMinHeat() {
            return String.valueOf(this.mMinHeat);
        }

        public boolean isMinHeatActive() {
            return this.mMinHeatActive;
        }
    }
}
