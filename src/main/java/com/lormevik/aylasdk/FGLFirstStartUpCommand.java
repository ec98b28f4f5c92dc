/*
 * Reports once per install whether the app is starting for the first time, and passes along
 * settings found in older preference files. confirmFirstStartUp checks an integer flag in its own
 * private preference file. If the flag is unset, it reads the country and temperature unit, sets
 * the flag, then replies. Every later call replies isFirstStartUp false with an empty
 * takenOverData object.
 */
package com.lormevik.aylasdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLFirstStartUpCommand {

    /**
     * This file holds only the first-start flag; renaming it would make every existing install
     * report a first start again, since the flag would then be read from a fresh file.
     */
    private static final String PREFS_FIRST_START_UP = "com.fujitusgeneral.aylasdk.fglaylasdkplugin";
    private static final String KEY_IS_ALREADY_FIRST_START_UP = "isAlreadyFirstStartUp";

    private static final String RESPONSE_IS_FIRST_START_UP = "isFirstStartUp";
    private static final String RESPONSE_HAS_TAKEN_OVER_DATA = "hasTakenOverData";
    private static final String RESPONSE_TAKEN_OVER_DATA = "takenOverData";

    private static final String TAG = "FGLFirstStartUpCommand";

    private static final String PREFS_REGION = "region_prefs";
    private static final String KEY_COUNTRY_SELECTED = "country_selected";
    private static final String KEY_TEMP_UNIT_SELECTED = "temperature_units";

    private Context mContext;

    public FGLFirstStartUpCommand(Context context) {
        mContext = context;
    }

    public void confirmFirstStartUp(CallbackContext callbackContext) {
        FGLCallbackResponse pluginResponse = new FGLCallbackResponse("confirmFirstStartUp");
        try {
            if (this.isAlreadyFirstStartUp()) {
                pluginResponse.set(RESPONSE_IS_FIRST_START_UP, false);
                pluginResponse.set(RESPONSE_HAS_TAKEN_OVER_DATA, false);
                pluginResponse.set(RESPONSE_TAKEN_OVER_DATA, new JSONObject());
                callbackContext.success(pluginResponse.toJSON());
                return;
            }

            pluginResponse.set(RESPONSE_IS_FIRST_START_UP, true);
            JSONObject takenOverData = this.getTakeOverData();
            pluginResponse.set(RESPONSE_TAKEN_OVER_DATA, takenOverData);
            // hasTakenOverData is true when at least one of country or temperatureUnit was found.
            pluginResponse.set(RESPONSE_HAS_TAKEN_OVER_DATA, (takenOverData.length() > 0));

            // The flag is written before the reply is built, so a JSON failure after this point
            // still counts the start as done; apply queues the disk write and returns at once.
            this.completeFirstStartUp();
            callbackContext.success(pluginResponse.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            LOG.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
        }
    }

    private SharedPreferences getFirstStartUpPrefrences() {
        return mContext.getSharedPreferences(PREFS_FIRST_START_UP, Context.MODE_PRIVATE);
    }

    private boolean isAlreadyFirstStartUp() {
        SharedPreferences prefs = this.getFirstStartUpPrefrences();
        // Any nonzero stored int counts as done; an absent key reads as 0, meaning first start.
        return (prefs.getInt(KEY_IS_ALREADY_FIRST_START_UP, 0) != 0);
    }

    private void completeFirstStartUp() {
        SharedPreferences prefs = this.getFirstStartUpPrefrences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_IS_ALREADY_FIRST_START_UP, 1);
        editor.apply();
    }

    private JSONObject getTakeOverData() throws JSONException {
        JSONObject takenOverData = new JSONObject();
        // Country comes from region_prefs and is added only when it is non-empty.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_REGION, Context.MODE_PRIVATE);
        String country = prefs.getString(KEY_COUNTRY_SELECTED, "");
        if (!TextUtils.isEmpty(country)) {
            takenOverData.put("country", country);
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // -1 marks a missing key; only 0 (celsius) and 1 (fahrenheit) are mapped, and any other
        // value adds no temperatureUnit.
        int tempUnit = defaultPrefs.getInt(KEY_TEMP_UNIT_SELECTED, -1);
        switch (tempUnit) {
            case 0:
                takenOverData.put("temperatureUnit", "celsius");
                break;
            case 1:
                takenOverData.put("temperatureUnit", "fahrenheit");
                break;
        }
        return takenOverData;
    }
}
