/*
 * Serves a Cordova plugin's time zone requests: it lists the zone IDs the Java runtime knows, and
 * reads or sets the time zone of one Ayla device picked by DSN. The list is built locally. Each ID
 * is wrapped in TimeZoneWrapper, which derives a short display name and drops IDs with no usable
 * name or with a name already taken, and the result is sorted by that name. The device calls first
 * resolve an AylaDeviceManager through getDeviceManager and look up the device, then start an
 * asynchronous SDK call whose listeners answer the CallbackContext. Outcomes come back as success,
 * error or a JSON_EXCEPTION plugin result.
 */
package com.lormevik.aylasdk;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaTimeZone;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLTimeZoneCommand {

    private static final String TAG = "FGLTimeZoneCommand";

    /**
     * Position in the plugin argument array of the device DSN for getBy.
     */
    private static final Integer ARGS_GET_TIME_ZONE_BY_DSN = 0;
    /**
     * Response key for the boolean outcome of getBy; the name key below carries the returned zone
     * ID.
     */
    private static final String RESPONSE_GET_TIME_ZONE_BY_SUCCESS = "isGotTimeZone";
    private static final String RESPONSE_GET_TIME_ZONE_BY_DATA = "name";

    /**
     * Positions in the updateBy argument array: DSN first, then the zone ID to set.
     */
    private static final Integer ARGS_UPDATE_TIME_ZONE_BY_DSN = 0;
    private static final Integer ARGS_UPDATE_TIME_ZONE_BY_TZ = 1;
    private static final String RESPONSE_UPDATE_TIME_ZONE_BY_SUCCESS = "isUpdatedTimeZone";

    public void timeZones(final CallbackContext callbackContext) {
        // Distinct short names in runtime order, before sorting.
        List<TimeZoneWrapper> timeZones = new ArrayList<>();
        for (String timeZone : TimeZone.getAvailableIDs()) {
            TimeZoneWrapper tz = new TimeZoneWrapper(timeZone);
            // contains calls tz.equals on each kept entry, so wrappers match by short name alone.
            // For example, "America/Indiana/Indianapolis" and "America/Indianapolis" both shorten
            // to "Indianapolis", and only the one met first in getAvailableIDs is kept.
            if (tz.isUse() && !timeZones.contains(tz)) {
                timeZones.add(tz);
            }
        }
        // Orders by short name through TimeZoneWrapper.compareTo. Every entry here has a non-null
        // name, so the comparison cannot meet null.
        Collections.sort(timeZones);

        JSONArray jsonArray = new JSONArray();
        try {
            for (TimeZoneWrapper tz : timeZones) {
                jsonArray.put(tz.toJSON());
            }
            // Each element is an object holding longName, shortName and offset in seconds.
            FGLCallbackResponse response = new FGLCallbackResponse("timeZones");
            response.set("timeZones", jsonArray);
            callbackContext.success(response.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Reads the stored time zone of the device whose DSN is args[0] and answers with its tzId
     * under "name". A missing manager or an unknown DSN ends at once with an error callback and an
     * errorMessage, and no network call is made.
     */
    public void getBy(final JSONArray args, final CallbackContext callbackContext) {
        try {
            String targetDeviceDsn = args.getString(ARGS_GET_TIME_ZONE_BY_DSN);

            AylaDeviceManager deviceMangaer = getDeviceManager();
            // Null when either the session manager or the device manager is absent;
            // getDeviceManager logs which one it was.
            if (null == deviceMangaer) {
                FGLCallbackResponse response = new FGLCallbackResponse("getTimeZoneBy");
                response.set(RESPONSE_GET_TIME_ZONE_BY_SUCCESS, false);
                response.setErrorMessage("deviceManager cannot get.");
                callbackContext.error(response.toJSON());
                return;
            }
            // Only devices the manager already knows are found, so a DSN not yet loaded into it is
            // reported as not found.
            AylaDevice device = deviceMangaer.deviceWithDSN(targetDeviceDsn);
            if (null == device) {
                FGLCallbackResponse response = new FGLCallbackResponse("getTimeZoneBy");
                response.set(RESPONSE_GET_TIME_ZONE_BY_SUCCESS, false);
                response.setErrorMessage("device is not found --- dsn: " + targetDeviceDsn);
                callbackContext.error(response.toJSON());
                return;
            }

            // Asynchronous. The method returns before either listener runs, and the listener
            // answers the same callbackContext later.
            device.fetchTimeZone(new Response.Listener<AylaTimeZone>() {
                @Override
                public void onResponse(AylaTimeZone response) {
                    final FGLCallbackResponse cb = new FGLCallbackResponse("getTimeZoneBy");
                    try {
                        cb.set(RESPONSE_GET_TIME_ZONE_BY_SUCCESS, true);
                        cb.set(RESPONSE_GET_TIME_ZONE_BY_DATA, response.tzId);
                        callbackContext.success(cb.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(TAG, error.getMessage());
                    // The SDK error is converted through AylaErrorWrapper and nested under
                    // "error", so the JS side gets structured details rather than a bare message.
                    final AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
                    final FGLCallbackResponse cb = new FGLCallbackResponse("getTimeZoneBy");
                    try {
                        cb.set(RESPONSE_GET_TIME_ZONE_BY_SUCCESS, false);
                        cb.set("error", errorWrapper.toResponse());
                        callbackContext.error(cb.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            // Reached when args has no DSN at position 0, or when building an early-exit response
            // fails.
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Sets the device's time zone to args[1] for the device with DSN args[0]. It checks things in
     * the same order and answers in the same shape as getBy, but under its own response name and
     * success key.
     */
    public void updateBy(final JSONArray args, final CallbackContext callbackContext) {
        try {
            String targetDeviceDsn = args.getString(ARGS_UPDATE_TIME_ZONE_BY_DSN);
            // The ID goes to the SDK unchecked, so an ID the service rejects arrives in the error
            // listener.
            String timeZoneId = args.getString(ARGS_UPDATE_TIME_ZONE_BY_TZ);

            AylaDeviceManager deviceMangaer = getDeviceManager();
            if (null == deviceMangaer) {
                FGLCallbackResponse response = new FGLCallbackResponse("updateTimeZoneBy");
                response.set(RESPONSE_UPDATE_TIME_ZONE_BY_SUCCESS, false);
                response.setErrorMessage("deviceManager cannot get.");
                callbackContext.error(response.toJSON());
                return;
            }
            AylaDevice device = deviceMangaer.deviceWithDSN(targetDeviceDsn);
            if (null == device) {
                FGLCallbackResponse response = new FGLCallbackResponse("updateTimeZoneBy");
                response.set(RESPONSE_UPDATE_TIME_ZONE_BY_SUCCESS, false);
                response.setErrorMessage("device is not found --- dsn: " + targetDeviceDsn);
                callbackContext.error(response.toJSON());
                return;
            }

            device.updateTimeZone(timeZoneId, new Response.Listener<AylaTimeZone>() {
                @Override
                public void onResponse(AylaTimeZone response) {
                    final FGLCallbackResponse cb = new FGLCallbackResponse("updateTimeZoneBy");
                    try {
                        cb.set(RESPONSE_UPDATE_TIME_ZONE_BY_SUCCESS, true);
                        // The zone the service reports back is returned under the same "name" key
                        // that getBy uses, so callers read both results the same way.
                        cb.set(RESPONSE_GET_TIME_ZONE_BY_DATA, response.tzId);
                        callbackContext.success(cb.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    AylaLog.e(TAG, error.getMessage());
                    final AylaErrorWrapper errorWrapper = new AylaErrorWrapper(error);
                    final FGLCallbackResponse cb = new FGLCallbackResponse("updateTimeZoneBy");
                    try {
                        cb.set(RESPONSE_UPDATE_TIME_ZONE_BY_SUCCESS, false);
                        cb.set("error", errorWrapper.toResponse());
                        callbackContext.error(cb.toJSON());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AylaLog.e(TAG, e.getMessage());
                        sendJsonExceptionResult(callbackContext);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            sendJsonExceptionResult(callbackContext);
        }
    }

    /**
     * Checks for a session manager before it asks for the device manager, so a missing session is
     * logged as such even if a device manager object exists. It returns null in either case.
     */
    private AylaDeviceManager getDeviceManager() {
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        if (null == sessionManager) {
            AylaLog.e(TAG, "session manager is null.");
            return null;
        }
        AylaDeviceManager deviceMangaer = AylaNetworkWrapper.getDeviceMangaer();
        if (null == deviceMangaer) {
            AylaLog.e(TAG, "device manager is null.");
            return null;
        }
        return deviceMangaer;
    }

    /**
     * Fallback when a JSON payload cannot be built: it sends the JSON_EXCEPTION status with an
     * empty message, so the caller still gets a reply.
     */
    private void sendJsonExceptionResult(CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "");
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Pairs a runtime zone ID with a derived short name. Equality and ordering use only the short
     * name, which is what the list dedupes and sorts on.
     */
    private static class TimeZoneWrapper implements Comparable {

        /**
         * The full runtime ID, for example "Asia/Tokyo".
         */
        private String mLongName;
        /**
         * Display name, or null when the zone should be left out of the list.
         */
        private String mShortName;

        public TimeZoneWrapper(String tz) {
            mLongName = tz;
            buildShortName();
        }

        public String getShortName() {
            return mShortName;
        }

        /**
         * Seconds east of UTC at the moment of the call, so daylight saving is included.
         * "Asia/Tokyo" gives 32400000 ms / 1000 = 32400.
         */
        public long getOffset() {
            return TimeZone.getTimeZone(mLongName).getOffset(new Date().getTime()) / 1000;
        }

        /**
         * False for IDs whose short name was nulled in buildShortName; timeZones skips those.
         */
        public boolean isUse() {
            return null != mShortName;
        }

        public JSONObject toJSON() throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("longName", mLongName);
            json.put("shortName", mShortName);
            // Computed afresh on every serialisation, not cached.
            json.put("offset", getOffset());
            return json;
        }

        /**
         * IDs containing Eastern, Central, Mountain or Pacific keep their full ID, so "US/Eastern"
         * stays "US/Eastern" and "Pacific/Auckland" stays whole. Other IDs keep only the part
         * after the last slash, so "America/New_York" becomes "New_York". Names still holding GMT+
         * or GMT- are dropped, so "Etc/GMT+5" gives "GMT+5" and then null.
         */
        private void buildShortName() {
            String tz = mLongName;
            if (tz.contains("Eastern")
                || tz.contains("Central")
                || tz.contains("Mountain")
                || tz.contains("Pacific")) {
                // no-replace
            } else {
                // With no slash this is -1, so substring(0) keeps the whole ID, for example "UTC".
                int lastSlashIndex = tz.lastIndexOf("/");
                tz = tz.substring(lastSlashIndex + 1);
            }
            if (tz.contains("GMT+") || tz.contains("GMT-")) {
                tz = null;
            }
            mShortName = tz;
        }

        @Override
        public boolean equals(Object o) {
            // An unnamed wrapper equals nothing. It does not even equal itself.
            if (null == mShortName) {
                return false;
            }
            String shortName2 = ((TimeZoneWrapper) o).getShortName();
            return mShortName.equals(shortName2);
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // Plain lexicographic String order, so "Tokyo" sorts before "Toronto" because 'k' <
            // 'r'.
            String shortName2 = ((TimeZoneWrapper) o).getShortName();
            return mShortName.compareTo(shortName2);
        }
    }
}
