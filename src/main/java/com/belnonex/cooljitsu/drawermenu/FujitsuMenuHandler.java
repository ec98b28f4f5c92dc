/*
 * Routes navigation-drawer selections to screens by pushing fragments onto the MainActivity
 * instance, and hands any id it does not recognise to the base MenuHandler. It also decides which
 * drawer items are enabled, using the current device from FujitsuDataModel and the connectivity
 * and Ayla availability states from NetworkConnectivity, and maps each item to its sidebar icon.
 * The timer item is asynchronous: it shows a wait dialog and opens the weekly timer only after the
 * device's time zone check calls back. Every member is static and relies on the shared
 * MainActivity and FujitsuDataModel singletons.
 */
package com.belnonex.cooljitsu.drawermenu;

import android.util.Log;
import android.view.MenuItem;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.MenuHandler;
import com.aylanetworks.agilelink.framework.Schedule;
import com.belnonex.cooljitsu.Utils.DeviceCapabilitiesUtils;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.Utils.TimerUtils;
import com.belnonex.cooljitsu.WeeklyTimerFragment;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.fragments.AccountFragment;
import com.belnonex.cooljitsu.fragments.DeviceSettingsFragment;
import com.belnonex.cooljitsu.fragments.FeatureFunctionsFragment;
import com.belnonex.cooljitsu.fragments.FujitsuHelpFragment;
import com.belnonex.cooljitsu.fragments.InstallerLoginFragment;
import com.belnonex.cooljitsu.fragments.SettingsFragment;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.cooljitsu.model.RulesErrorMessage;
import com.belnonex.fglair.R;

import java.util.HashMap;
import java.util.List;

/**
 * Handles interactions with the DrawerLayout
 */

public class FujitsuMenuHandler extends MenuHandler {

    /**
     * Returns true for every id handled in this switch, even when the chosen action ends in an
     * error dialog (for example, features not available). For other ids it returns whatever the
     * base class reports.
     */
    public static boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_help:
                help();
                break;
            case  R.id.action_settings:
                settings();
                break;
            case R.id.action_account:
                accountSettings();
                break;
            case R.id.action_install:
                installer();
                break;
            case R.id.action_features:
                feature();
                break;
            case R.id.action_deviceSettings:
                deviceSettings();
                break;
            case R.id.action_timer:
                timer();
                break;
            case R.id.action_delete_account:
                deleteAccount();
                break;
            case R.id.action_directory:
                handleAllDevices();
                break;
            default:
                // Unknown ids fall through to the shared base handler, so common drawer actions
                // are still processed there.
                return MenuHandler.handleMenuItem(menuItem);
        }
        return true;
    }

    private static void feature(){
        // The current device's capabilities are checked before the fragment is built, so the
        // features screen is only pushed for a device that supports it. Otherwise an error alert
        // is shown.
        if(!DeviceCapabilitiesUtils.areFeaturesAvailable(FujitsuDataModel.getInstance().getCurrentDevice())){
            MainActivity.getInstance().showAlertDialog(getString(R.string.error), getString(R.string.features_not_available), true);
        } else {
            FeatureFunctionsFragment fragment = FeatureFunctionsFragment.newInstance(FujitsuDataModel.getInstance().getCurrentDevice());
            MainActivity.getInstance().pushFragment(fragment);
        }
    }


    private static void accountSettings(){
        AccountFragment fragment = AccountFragment.newInstance();
        MainActivity.getInstance().pushFragment(fragment);
    }

    private static void installer(){
        InstallerLoginFragment frag = InstallerLoginFragment.newInstance();
        MainActivity.getInstance().pushFragment(frag);
    }

    private static void deviceSettings(){
        DeviceSettingsFragment fragment = DeviceSettingsFragment.newInstance();
        MainActivity.getInstance().pushFragment(fragment);
    }

    /**
     * opens the Help Info screen by the Help icon on the sidebar
     */
    public static void help() {
        FujitsuHelpFragment frag = new FujitsuHelpFragment();
        MainActivity.getInstance().pushFragment(frag);
    }

    /**
     * opens the App Settings screen by the Settings icon on the sidebar
     */
    public static void settings() {
        SettingsFragment frag = SettingsFragment.newInstance();
        MainActivity.getInstance().pushFragment(frag);
    }

    /**
     * Shows a wait dialog, then asks TimerUtils whether a time zone is set for the current device.
     * Only onTimeZoneSetForDevice acts on the answer; the other two listener callbacks are left
     * empty.
     */
    public static void timer(){
        MainActivity.getInstance().showWaitDialog(R.string.working_title, R.string.please_wait);
        TimerUtils.isTimeZoneSetForDevice(FujitsuDataModel.getInstance().getCurrentDevice(), new TimerUtils.ScheduleListener() {
            @Override
            public void onMasterTimerUpdated(String propertyName, boolean success) {

            }

            @Override
            public void onTimeZoneSetForDevice(boolean success) {
                // The wait dialog is dismissed before either branch runs, so it closes whether the
                // time zone check succeeds or fails.
                MainActivity.getInstance().dismissWaitDialog();
                if(success){
                    MainActivity.getInstance().pushFragment(WeeklyTimerFragment.newInstance());
                }else{
                    MainActivity.getInstance().showTimeZoneNotSetDialog();
                }
            }

            @Override
            public void onActiveSchedulesFetched(HashMap<TimerUtils.WeeklyTimer, List<Schedule>> weeklyTimerMap, RulesErrorMessage errorMessage) {

            }


        });

    }

    /**
     * For Fujitsu, we let the menu item show, but not enable it if its not available.
     *
     * @param menuItem The menu item to be searched
     * @return true if menu item is supported on this device.
     */
    public static boolean isMenuItemSupported(MenuItem menuItem) {
        // Every item is reported as supported. Greying out unavailable items is left to
        // isMenuItemEnabled.
        return true;
    }

    /**
     * Some sidebar items should be disabled if the service or device is not available
     * @param menuItem The menu item to enable or disable
     * @return true if the menu item should be enabled, false otherwise
     */
    public static boolean isMenuItemEnabled(MenuItem menuItem) {
        // Starts as false, so an id that matches no case stays disabled unless the fully connected
        // branch below enables everything.
        boolean menuItemEnabled = false;

        FujitsuDevice device = FujitsuDataModel.getInstance().getCurrentDevice();
        // With no current device, the device-dependent items (install, device settings, features,
        // timer) are disabled. Account, directory and help stay enabled, and settings depends only
        // on Ayla availability.
        if (device == null) {

            switch (menuItem.getItemId()) {
                case R.id.action_settings: {
                    Log.e("MenuHandler", "isMenuItemEnabled: device null, ayla availability state " + NetworkConnectivity.get_aylaAvailabilityState().toString());
                    // Settings is enabled for any Ayla state other than not_available, so a state
                    // that is neither available nor not_available still enables it.
                    menuItemEnabled = !NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.not_available);
                    break;
                }

                case R.id.action_install:
                case R.id.action_deviceSettings:
                case R.id.action_features:
                case R.id.action_timer:
                    menuItemEnabled = false;
                    break;

                case R.id.action_account:
                case R.id.action_directory:
                case R.id.action_help:
                    menuItemEnabled = true;
                    break;

                default:
                    break;
            }
        } else {
            // There is a device. Only enable the settings if device is available.
            if (NetworkConnectivity.get_connectivityState().equals(NetworkConnectivity.ConnectivityState.connected)
                    && NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
                // if connected, allow everything to show up.
                menuItemEnabled = true;
            } else {
                // Reached when a device exists but the app is not both connected and
                // Ayla-available. For example, when connected but Ayla is not available: features,
                // help, account and directory stay enabled, while install, timer, device settings
                // and settings are disabled.
                switch (menuItem.getItemId()) {
                    case R.id.action_install:
                    case R.id.action_timer:
                    case R.id.action_deviceSettings:
                        menuItemEnabled = false;
                        break;

                    case R.id.action_directory:
                    case R.id.action_features:
                    case R.id.action_help:
                    case R.id.action_account:
                        menuItemEnabled = true;
                        break;

                    case R.id.action_settings: {
                        menuItemEnabled = false;
                        // The flag was set to false on the previous line, so this log line always
                        // reports settings as disabled.
                        Log.e("MenuHandler", "isMenuItemEnabled: device is not null, app settings is " + (menuItemEnabled ? "enabled" : "disabled"));
                        break;
                    }

                    default:
                        break;

                }
            }
        }

        return menuItemEnabled;
    }

    /**
     * Returns 0 for any id without a case, so callers get no drawable for unlisted items. Device
     * settings and app settings share one icon.
     */
    static int getGroupDrawableId(MenuItem menuItem) {
        int drawableRes = 0;
        switch (menuItem.getItemId()) {
            case R.id.action_timer: {
                drawableRes = R.drawable.ic_sidemenu_timer;
                break;
            }

            case R.id.action_features: {
                drawableRes = R.drawable.ic_sidemenu_features;
                break;
            }

            case R.id.action_deviceSettings:
            case  R.id.action_settings:  {
                drawableRes = R.drawable.ic_sidemenu_settings;
                break;

            }

            case R.id.action_account: {
                drawableRes = R.drawable.ic_sidemenu_account;
                break;
            }

            case R.id.action_help: {
                drawableRes = R.drawable.ic_sidemenu_help;
                break;
            }

            case R.id.action_install: {
                drawableRes = R.drawable.ic_sidemenu_installer;
                break;

            }

            case R.id.action_directory: {
                drawableRes = R.drawable.ic_directory;
                break;
            }
        }
        return drawableRes;
    }

    /**
     * The static methods have no Context of their own, so strings are resolved through the
     * MainActivity singleton.
     */
    private static String getString(int id) {
        return MainActivity.getInstance().getString(id);
    }

}
