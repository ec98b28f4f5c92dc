/*
 * Reports the device language and its preferred language list to a Cordova callback as {current,
 * preferredList}. On Android N and later the list comes from the system LocaleList; earlier
 * versions give a single entry built from the default locale. Preferred names go through
 * getLanguageByLocale, which adds a script tag for Chinese.
 */
package com.lormevik.aylasdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLLocale {

    public static void currentAndPreferredLocaleNames(CallbackContext callbackContext) {
        // current is the bare language code, so a Chinese locale appears here as zh even when the
        // preferred list says zh-Hans.
        String currentLocaleName = Locale.getDefault().getLanguage();

        ArrayList<String> preferredLocaleList = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            ? FGLLocale.getPreferredLocaleNamesForUpperN()
            : FGLLocale.getPreferredLocaleNamesForUnderN();

        JSONObject result = new JSONObject();
        try {
            result.put("current", currentLocaleName);
            result.put("preferredList", new JSONArray(preferredLocaleList));
            callbackContext.success(result);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ""));
        }
    }

    private static ArrayList<String> getPreferredLocaleNamesForUnderN() {
        ArrayList<String> preferredLocaleList = new ArrayList<>();
        Locale currentLocale = Locale.getDefault();
        preferredLocaleList.add(FGLLocale.getLanguageByLocale(currentLocale));
        return preferredLocaleList;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static ArrayList<String> getPreferredLocaleNamesForUpperN() {
        ArrayList<String> preferredLocaleList = new ArrayList<>();
        // LocaleList keeps the user's ranking, so preferredList follows the system order.
        LocaleList preferredLocales = LocaleList.getDefault();
        int size = preferredLocales.size();
        for (int i = 0; i < size; i++) {
            Locale preferredLocale = preferredLocales.get(i);
            preferredLocaleList.add(FGLLocale.getLanguageByLocale(preferredLocale));
        }
        return preferredLocaleList;
    }

    /**
     * Only zh is changed: country CN gives zh-Hans, TW gives zh-Hant, and any other country, such
     * as HK, leaves plain zh; other languages return their code unchanged.
     */
    private static String getLanguageByLocale(Locale locale) {
        String language = locale.getLanguage();
        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("CN")) {
                language += "-Hans";
            } else if (country.equals("TW")) {
                language += "-Hant";
            }
        }
        return language;
    }
}
