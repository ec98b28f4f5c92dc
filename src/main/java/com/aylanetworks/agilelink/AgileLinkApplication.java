package com.aylanetworks.agilelink;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's Application: gives the app context and the default shared preferences to code that
 * has no activity at hand.
 */
public class AgileLinkApplication extends Application {

    /**
     * The activity lifecycle steps that DeviceConnectionMonitor records.
     */
    public enum ActivityLifeCycleState {
        Create, Start, Resume, Pause, Stop, SavedInstance, Destroy
    }

    private static AgileLinkApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static AgileLinkApplication getsInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }
}
