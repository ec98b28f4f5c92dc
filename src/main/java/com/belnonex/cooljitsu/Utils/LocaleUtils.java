/*
 * Picks the app's language code. getDefaultLangaugeCode compares a fixed literal with
 * FUJITSU_CHINA_FLAVOR; the two differ, so it takes the world-wide path, which matches the default
 * locale's language against a supported list and falls back to "en". setLanguage separately forces
 * the app resources to "zh" or "en" and changes the JVM default locale, which later language
 * lookups then see.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class LocaleUtils {

    /*
     * Tag for this class in logs.
     */
    private static final String LOG_TAG = "Locale utils";
    /*
    Different falvor names for china and world wide
     */
    static final String FUJITSU_CHINA_FLAVOR = "FGLairChina";
    /**
     * Matching is exact against the lowercased locale language, so only these two-letter codes can
     * be returned besides the "en" fallback.
     */
    private static String [] supportedLangauges = new String [] {"en", "es", "fr", "de", "ru", "pt", "it", "el", "tr"};

    public static String getDefaultLangaugeCode() {
        if("Cooljitsu".equals(FUJITSU_CHINA_FLAVOR)) {
            return getChinaAppLanguageCode();
        } else {
            return getWorldWideLanguageCode();
        }
    }

    private static String getChinaAppLanguageCode() {
        return "zh"; // chinese language

    }

    private static String getWorldWideLanguageCode() {
        String myLocale = Locale.getDefault().getLanguage();
        for (String language : supportedLangauges) {
            // Example: a default language of "fr" returns "fr", while "ja" is not listed and falls
            // through to "en".
            if (language.equals(myLocale.toLowerCase(Locale.getDefault()))) {
                return language;
            }
        }
        return "en";
    }




    /**
     * Only "zh" survives; every other default becomes "en", including listed codes such as "es".
     */
    public static void setLanguage(Context context) {
        String languageToLoad;
        String defaultLangauge = Locale.getDefault().getLanguage();
        Log.e(LOG_TAG, "Default language " + Locale.getDefault().getLanguage());
        if(defaultLangauge.equals("zh")) {
            languageToLoad = "zh"; // chinese language
        } else {
            languageToLoad = "en";
        }

        Log.e(LOG_TAG, "language updated to " + languageToLoad);
        Resources res = context.getApplicationContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = new Configuration();
        Locale newLocale = new Locale(languageToLoad);

        // The process-wide default changes, so a later getWorldWideLanguageCode call returns "en"
        // after this loads "en".
        Locale.setDefault(newLocale);
        conf.locale = newLocale;
        res.updateConfiguration(conf, dm);
    }

}
