/*
 * Stores and reads the user's chosen region and country in a private preferences file, next to two
 * UAE flags: a selected flag and a final flag. setRegion writes the region and country, and for
 * the exact name "United Arab Emirates" it adds both flags through the same editor, so everything
 * is applied together. Later calls with a null editor change only the selected flag.
 * isUAErestrictionSetOnce reports the case where the final flag stays set but the selected flag
 * was cleared. The getters return an empty string or false when nothing has been stored.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.aylanetworks.agilelink.MainActivity;
import com.belnonex.fglair.R;

import java.util.Locale;

public class RegionUtils {

    private static final String LOG_TAG = "Region Utils";

    public static final String US_REGION = "US";
    public static final String EU_REGION = "EU";
    public static final String CHINA_REGION = "CHINA";
    /**
     * Keys inside the preferences file named by REGION_PREFS; the setters and getters below share
     * them, so renaming one leaves stored values unread.
     */
    private static final String REGION_SELECTED = "region_selected";
    private static final String REGION_PREFS = "region_prefs";

    private static final String COUNTRY_SELECTED = "country_selected";

    private static final String UAE_SELECTED= "UAE_selected";
    private static final String UAE_SELECTED_FINAl= "UAE_selected_final";

    /**
     * Callback for when a region has been selected.
     */
    public interface RegionSelectionInterface {

        void onRegionSelected(boolean usRegionSelected);
    }

    /**
     * countryName must be non-null because equals is called on it, and the UAE match is exact and
     * case-sensitive.
     */
    public static void setRegion(Context context, String regionName, String countryName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(REGION_SELECTED, regionName);
        editor.putString(COUNTRY_SELECTED, countryName);
        if(countryName.equals("United Arab Emirates")){
            // Passing this editor means the UAE flags are committed by the same apply as the
            // region and country.
            setIsUAESelected(editor,true);
        }
        editor.apply();
    }


    /**
     * Does nothing when asked to set true while the final flag is already stored, so after that
     * point only a false value gets past the guard. The guard always reads through
     * MainActivity.getInstance(), whatever editor is passed.
     */
    public static void setIsUAESelected(SharedPreferences.Editor editor, boolean isUAESelected){
        // With a null editor the flag is written and applied right away;
        // otherwise both flags are added to the caller's editor.

       if(!isUAESelected || !getIsUAESelectedFinal(MainActivity.getInstance())) {
           if(editor == null) {
               SharedPreferences sharedPreferences = MainActivity.getInstance().getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE);
               SharedPreferences.Editor editor1 = sharedPreferences.edit();
               editor1.putBoolean(UAE_SELECTED, isUAESelected);
               editor1.apply();
               Log.d(LOG_TAG,"" +"UAE selected set"+ MainActivity.getInstance().getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).getBoolean(UAE_SELECTED,false));
           }
           else{
               // This branch writes true for both keys and does not apply; the caller's apply
               // commits them.
               editor.putBoolean(UAE_SELECTED, true);
               editor.putBoolean(UAE_SELECTED_FINAl,true);
           }
       }
    }

    /**
     * For example, final true with selected false gives true, and final true with selected true
     * gives false.
     */
    public static boolean isUAErestrictionSetOnce(){
        return RegionUtils.getIsUAESelectedFinal(MainActivity.getInstance()) && !RegionUtils.getIsUAESelected(MainActivity.getInstance());
    }

    /**
     * Builds a drawable name by removing spaces and dots and then lowercasing with the default
     * locale, so "St. Lucia" looks up "stlucia". getIdentifier returns 0 when no such drawable
     * exists, and the launcher icon is returned in that case.
     */
    public static Drawable getDrawableResource(String countryName, Context context) {
        countryName = countryName.replace(" ", "");
        countryName = countryName.replace(".","");
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(countryName.toLowerCase(Locale.getDefault()),"drawable", context.getPackageName());
        Drawable drawable;
        if (resId == 0) {
            Log.e("Country name", "country " + countryName);
            Log.e("Country Adapter", "resource id " + resId);
            drawable = resources.getDrawable(R.drawable.ic_launcher);
        } else {
            drawable = resources.getDrawable(resId);
        }
        return drawable;
    }

    /**
     * Both sides of the check are fixed literals, so the branch is set by the build. With the
     * values shown, the stored region is returned, or an empty string if none was saved.
     */
    public static String getRegionSelected(Context context) {
        // China builds always report the China region
        if("Cooljitsu".equals("FGLairChina")) {
            return CHINA_REGION;
        } else {
            return context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).getString(REGION_SELECTED, "");
        }
    }

    /**
     * Defaults to false when the key was never written; the first read only feeds the debug log.
     */
    public static boolean getIsUAESelected(Context context) {
        Log.d(LOG_TAG,"UAE selected "+context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).
                getBoolean(UAE_SELECTED,false));
        return context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).
                getBoolean(UAE_SELECTED,false);
    }


    public static boolean getIsUAESelectedFinal(Context context) {
        Log.d(LOG_TAG,"UAE selected final "+context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).
                getBoolean(UAE_SELECTED_FINAl,false));
        return context.getSharedPreferences(REGION_PREFS, Context.MODE_PRIVATE).
                getBoolean(UAE_SELECTED_FINAl,false);
    }

    /**
     * Uses the same fixed literal check as getRegionSelected; otherwise it returns the stored
     * country or an empty string.
     */
    public static String getCountrySelected(Context context){
        // China builds always report China as the country
        if("Cooljitsu".equals("FGLairChina")) {
            return "China";
        } else {
            return context.getSharedPreferences(REGION_PREFS,
                    Context.MODE_PRIVATE).getString(COUNTRY_SELECTED, "");
        }

    }



    }
