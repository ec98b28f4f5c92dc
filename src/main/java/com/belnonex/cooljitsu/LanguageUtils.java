/*
 * Picks a two-letter language code, either a fixed "zh" or the device locale's language if it
 * appears in the supported list.
 */
package com.belnonex.cooljitsu;

import java.util.Locale;

public class LanguageUtils {

    private static final String LOG_TAG =  "Language Utils";

    private static String[] supportedLangauges = new String[] {"en", "es", "fr", "de", "ru", "pt", "it", "el", "tr"};   // currently supported

    public static String getDefaultLangaugeCode() {
        // The two string literals differ, so this comparison is false and the worldwide lookup is
        // used.
        return "Cooljitsu".equals("FGLairChina")? getChinaAppLanguageCode() : getWorldWideLanguageCode();
    }

    private static String getChinaAppLanguageCode() {
        return "zh";
    }

    private static String getWorldWideLanguageCode() {
        String language = Locale.getDefault().getLanguage();

        // The match ignores case, so a locale language of "FR" returns "fr", while an unlisted one
        // such as "ja" falls through to "en".
        for (String s : supportedLangauges)
            if (s.equalsIgnoreCase(language))
                return s;

        // default... english
        return "en";
    }

}
