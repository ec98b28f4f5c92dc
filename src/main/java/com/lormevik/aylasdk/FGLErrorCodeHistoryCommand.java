/*
 * Answers a Cordova getHistory request with the positive error codes a device recorded on its
 * error_code property over the past year, at most 30 of them. getLatestHistory reads the DSN and
 * time zone name, builds a one-year window ending now, and finds the property through the
 * AylaNetworkWrapper device manager. If the property is found, fetchDatapoints runs asynchronously
 * and its listener filters, reverses, caps and formats the datapoints through
 * getLatestHistoryFrom. Each path answers callbackContext once: success with the list, error with
 * isGotHistory false, or a JSON_EXCEPTION result when building JSON fails.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLErrorCodeHistoryCommand {
    private static final String TAG = "FGLErrorCodeHistoryCommand";

    /**
     * Boolean key present in every getHistory reply: true with the list, false when the property
     * is missing or the fetch fails.
     */
    private static final String RESPONSE_GET_HISTORY_SUCCESS = "isGotHistory";
    /**
     * Expected args layout is [dsn, timeZoneName].
     */
    private static final Integer ARGS_GET_HISTORY_DSN = 0;
    private static final Integer ARGS_GET_HISTORY_TIME_ZONE_NAME = 1;

    /**
     * Entries beyond the first 30 of the filtered, reversed list are dropped.
     */
    private static final Integer GET_HISTORY_MAX_COUNT = 30;

    public void getLatestHistory(JSONArray args, final CallbackContext callbackContext) {
        try {
            String dsn = args.getString(ARGS_GET_HISTORY_DSN);
            String timeZoneName = args.getString(ARGS_GET_HISTORY_TIME_ZONE_NAME);

            Calendar now = this.getCalendarWithTimeZone(timeZoneName);
            // endAt must be read before add, because add shifts this same calendar back a year;
            // reading it afterwards would make both ends equal. On a leap day the calendar clamps
            // startAt to the last day of February a year earlier.
            final Date endAt = now.getTime();
            now.add(GregorianCalendar.YEAR, -1);
            Date startAt = now.getTime();

            AylaProperty errorCodeProperty = this.getErrorCodePropertyWithDSN(dsn);
            // Null covers every lookup failure in getErrorCodePropertyWithDSN, each already logged
            // there; the reply is an error and no fetch is started.
            if (errorCodeProperty == null) {
                FGLCallbackResponse pluginResponse = new FGLCallbackResponse("getHistory");
                pluginResponse.set(RESPONSE_GET_HISTORY_SUCCESS, false);
                pluginResponse.setErrorMessage("property is not found.");

                callbackContext.error(pluginResponse.toJSON());
                return;
            }
            // The call returns at once and the reply comes later from one of the two listeners;
            // callbackContext is final so the anonymous listeners can reach it.
            errorCodeProperty.fetchDatapoints(0, startAt, endAt,
                new Response.Listener<AylaDatapoint[]>() {
                    @Override
                    public void onResponse(AylaDatapoint[] aylaDatapoints) {
                        try {
                            JSONArray latestHistory = getLatestHistoryFrom(aylaDatapoints);
                            FGLCallbackResponse pluginResponse = new FGLCallbackResponse("getHistory");
                            pluginResponse.set(RESPONSE_GET_HISTORY_SUCCESS, true);
                            pluginResponse.set("list", latestHistory);
                            callbackContext.success(pluginResponse.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());
                            sendJsonExceptionResult(callbackContext);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError aylaError) {
                        AylaLog.e(TAG, aylaError.getMessage());
                        AylaErrorWrapper errorWrapper = new AylaErrorWrapper(aylaError);

                        FGLCallbackResponse pluginResponse = new FGLCallbackResponse("getHistory");
                        try {
                            pluginResponse.set(RESPONSE_GET_HISTORY_SUCCESS, false);
                            // The SDK error reaches the script side under "error", in the shape
                            // AylaErrorWrapper.toResponse builds.
                            pluginResponse.set("error", errorWrapper.toResponse());
                            callbackContext.error(pluginResponse.toJSON());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AylaLog.e(TAG, e.getMessage());
                            sendJsonExceptionResult(callbackContext);
                        }
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * A null name falls back to UTC; TimeZone.getTimeZone returns GMT for an ID it does not
     * recognise, so an unknown name does not fail here.
     */
    private Calendar getCalendarWithTimeZone(String timeZoneName) {
        if (timeZoneName == null) {
            timeZoneName = "UTC";
        }
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneName);
        return GregorianCalendar.getInstance(timeZone);
    }

    /**
     * Checks the session manager, the device manager, the device with this DSN, then its
     * error_code property, logging and returning null at the first one that is missing.
     */
    private AylaProperty getErrorCodePropertyWithDSN(String DSN) {
        if (AylaNetworkWrapper.getSessionManager() == null) {
            AylaLog.e(TAG, "session manager is null.");
            return null;
        }
        AylaDeviceManager deviceManger = AylaNetworkWrapper.getDeviceMangaer();
        if (deviceManger == null) {
            AylaLog.e(TAG, "device manager is null.");
            return null;
        }

        AylaDevice device = deviceManger.deviceWithDSN(DSN);
        if (device == null) {
            AylaLog.e(TAG, "device is null. -- dsn :" + DSN);
            return null;
        }

        AylaProperty property = device.getProperty("error_code");
        if (property == null) {
            AylaLog.e(TAG, "error_code property is null.");
            return null;
        }
        return property;
    }

    private JSONArray getLatestHistoryFrom(AylaDatapoint[] aylaDatapoints) throws JSONException {
        JSONArray latestHistory = new JSONArray();
        // Null or empty input yields an empty array, which the caller still reports as success.
        if (aylaDatapoints == null || aylaDatapoints.length == 0) {
            return latestHistory;
        }

        List<AylaDatapoint> datapointsInList = new ArrayList<>();
        for (AylaDatapoint datapoint : aylaDatapoints) {
            // Number of int type is not positive? -> No error to report. (Japanese: エラーは報告されていない)
            int errCodeNumber = Integer.parseInt(datapoint.getValue().toString());
            if (errCodeNumber > 0) {
                datapointsInList.add(datapoint);
            }
        }
        // Reversing after filtering makes the cap keep the tail of the fetched array. Example:
        // with 45 positive codes, the reversed list starts with the 45th, so entries 45 down to 16
        // are kept and 15 down to 1 are dropped.
        Collections.reverse(datapointsInList);

        List<AylaDatapoint> limitedList = datapointsInList;
        if (datapointsInList.size() > GET_HISTORY_MAX_COUNT) {
            limitedList = datapointsInList.subList(0, GET_HISTORY_MAX_COUNT);
        }

        String formatPattern = "yyyy-MM-dd HH:mm";
        // createdAt is shown only to the minute, so two codes in the same minute print the same
        // time.
        SimpleDateFormat sdFormat = new SimpleDateFormat(formatPattern);
        for (AylaDatapoint obj : limitedList) {
            JSONObject item = new JSONObject();
            // Each item is {errorCode: int, createdAt: formatted string}, in reversed order.
            item.put("errorCode", Integer.parseInt(obj.getValue().toString()));
            item.put("createdAt", sdFormat.format(obj.getCreatedAt()));
            latestHistory.put(item);
        }
        return latestHistory;
    }

    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
    }
}
