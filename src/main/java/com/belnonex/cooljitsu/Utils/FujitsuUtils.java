/*
 * Holds app-wide constants and static state for the app: fragment tags, trigger and email template
 * names, broadcast actions and property names. getAppParameters builds the Ayla session settings,
 * such as service type, app credentials, device SSID pattern, LAN flags, sorting and registration
 * email text. Credentials come from getAppIdAndSecret, which picks the China pair or the regional
 * pair. The Wi-Fi password, the filter-reset callback and the dev flag live in static fields for
 * the life of the process, so every caller sees the last value set.
 */
package com.belnonex.cooljitsu.Utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.device.AMAPViewModelProvider;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.Logger;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.belnonex.cooljitsu.fragments.OpStatusFragment;
import com.belnonex.fglair.R;

public class FujitsuUtils {
    public static final String HOME_GROUP = "Home Group";
    public static final String HOME_GROUP_LOCAL = "Home";
    public static final String HOME_GROUP_DEVICE_LIST = "home_group_devices";
    private static final String LOG_TAG = "Fujitsu Utils";

    /**
     * Static flag; getAppParameters resets it to false each time it builds parameters.
     */
    private static boolean isDev;

    public static boolean getIsDev() {return isDev;}
    public static void setIsDev(boolean isDev) {FujitsuUtils.isDev = isDev;}

    public static final String ADD_DEVICE_TAG = "add_device_tag";
    public static final String REMOVE_BUILDING_TAG = "remove_building_tag";
    public static final String ADD_BUILDING_TAG = "add_building_tag";
    public static final String EDIT_BUILDING_NAME_TAG = "edit_building_name";
    public static final String TRIGGER_ON_CHANGE = "on_change";
    public static final String TRIGGER_COMPARE_ABSOLUTE = "compare_absolute";
    public static final String TRIGGER_ALWAYS = "always";
    public static final String AML_EMAIL_SUBJECT = "emailSubject";
    public static final String AML_EMAIL_BODY_HTML = "emailBodyHtml";
    public static final String SERVICE_NAME = "service_Name";
    public static final String SERVICE_NUMBER = "service_Number";
    public static final String SERVICE_EMAIL = "service_Email";
    public static final String DEVICE_NAME = "device_Name";
    public static final String BUILDING_NAME = "building_Name";
    public static final String WIFI_SELECT = "wifi_select";
    public static final String ACCOUNT_CONFIRMATION_SUCCESSFUL = "account_confirmation_successful";
    public static final String ACCOUNT_CONFIRMATION_FAILED_TAG = "account_confirmation_failed";
    public static final String AML_EMAIL_TEMPLATE_ID_ACCOUNT_CONFIRMATION = "signup_confirmation_";
    public static final String AML_EMAIL_TEMPLATE_ID_ERROR = "error_notification_";
    public static final String ERROR_INTENT_FILTER = "com.belnonex.cooljitsu.utils.ERROR_NOTIFICATION";
    public static final String UNREGISTER_INTENT_FILTER = "com.belnonex.cooljitsu.utils.UNREGISTER_LISTENER";
    public static final String CONNECTION_INTENT_FILTER = "com.belnonex.cooljitsu.utils.CONNECTIVITY_LISTENER";
    public static final String AML_EMAIL_TEMPLATE_ID_PASSWORD_RESET = "password_reset_";
    public static final String CHINA_APP_EMAIL_SIGNUP_CONFIRMATION = "确认您的账户";
    public static final String CHINA_APP_ERROR_SUBJECT = "您的空调有异常";
    public static final String ERROR_PROPERTY_TRIGGER_EMAIL = "FGLair_email_trigger";
    public static final String ERROR_PROPERTY_TRIGGER_SMS = "FGLair_sms_trigger";
    public static final String ERROR_PROPERTY_TRIGGER_PUSH = "FGLair_And_push_trigger";
    public static final String CHINA_APP_FORGOT_PASSWORD = "重置密码说明";
    public static final String TEXT_EDIT_DIALOG = "TextEditDialog";


    /**
     * Held in a static field until replaced, shared by all callers.
     */
    private static String wifiPassword = null;

    /**
     * Static reference set through setFilterReset and read back by getFilterReset; it stays until
     * replaced.
     */
    static OpStatusFragment.FilterReset filterReset;


    /**
     * Fills in params in place; only the app ID is logged, not the secret.
     */
    private static void getAppIdAndSecret(AMAPCore.SessionParameters params, Context context) {
        boolean isChina = "Cooljitsu".equals("FGLairChina");
        // China builds use their own fixed credentials
        if (isChina) {
            params.appId = getChinaAppID();
            params.appSecret = getChinaAppSecret();
        } else {
            params.appId = getAppID(context);
            params.appSecret = getAppSecret(context);
        }
        Logger.logDebug(LOG_TAG, "App ID " + params.appId);
    }

    /**
     * Builds a new parameter set on every call; the field service, credentials, SSID pattern, view
     * model provider and session name are set only when the flavour test passes, while LAN,
     * logging, sorting and email fields are always set.
     */
    public static AMAPCore.SessionParameters getAppParameters(Context context) {
        AMAPCore.SessionParameters params = new AMAPCore.SessionParameters(context);
        setIsDev(false);
        // Compares two literals, so the result is fixed: here the unified flag is true and the
        // China flag is false.
        boolean isUnifiedApp = "Cooljitsu".equals("Cooljitsu");
        boolean isChinaApp = "Cooljitsu".equals("FGLairChina");

        if (isUnifiedApp || isChinaApp) {
            params.serviceType = AylaSystemSettings.ServiceType.Field;
            getAppIdAndSecret(params ,context);
            // Accepts SSIDs starting with "AirCon-" or "AC-UTY-" followed by 12 hex digits, e.g.
            // "AirCon-0123456789AB"; with no end anchor, trailing characters are still accepted.
            params.deviceSsidRegex = "^AirCon-[0-9A-Fa-f]{12}|^AC-UTY-[0-9A-Fa-f]{12}";
            params.viewModelProvider = new AMAPViewModelProvider();
            params.sessionName = "AMAPSession";
        }

        // LAN mode is turned off while LAN login stays allowed.
        params.enableLANMode = false;
        params.allowLANLogin = true;
        params.loggingLevel = AylaLog.LogLevel.Verbose;

        // Devices are sorted by connection time first, with the DSN breaking ties.
        params.deviceSortingDescriptors = new String[] { "connectedAt", "dsn" };

        params.registrationEmailSubject = context.getResources().getString(R.string.registraion_email_subject);
        // The HTML body is supplied only when no template ID is set; otherwise it is set to null.
        if (params.registrationEmailTemplateId == null) {
            params.registrationEmailBodyHTML = context.getResources().getString(R.string.registration_email_body_html);
        }else{
            params.registrationEmailBodyHTML = null;
        }

        return params;

    }

    private static String getChinaAppID() {
        return "YOUR_CN_APP_ID";
    }

    private static String getChinaAppSecret() {
        return "YOUR_CN_APP_SECRET";
    }

    /**
     * The region is fixed to "US", so the EU test fails and the US ID is returned. Tests run in
     * order, so a region containing both "EU" and "US" would take the EU ID; a region matching
     * none returns null.
     */
    private static String getAppID(Context context) {
        String region = "US";
        if(!TextUtils.isEmpty(region)){
            if(region.contains("EU")) {
                Log.e(LOG_TAG, "EU");
                return "YOUR_EU_APP_ID";
            } else if(region.contains("US")) {
                Log.e(LOG_TAG, "US");
                return "YOUR_US_APP_ID";
            } else if(region.contains("CH")) {
                Log.e(LOG_TAG, "CHINA");
                return "YOUR_CN_APP_ID";
            }
        }
        return null;
    }

    /**
     * Same region logic as getAppID, returning the matching secret or null.
     */
    private static String getAppSecret(Context context) {
        String region = "US";
        Logger.logDebug(LOG_TAG, "region seleted "+region);
        if(!TextUtils.isEmpty(region)){
            if(region.contains("EU")) {
                Log.e(LOG_TAG, "EU");
                return "YOUR_EU_APP_SECRET";
            } else if(region.contains("US")) {
                Log.e(LOG_TAG, "US");
                return "YOUR_US_APP_SECRET";
            } else if(region.contains("CH")) {
                Log.e(LOG_TAG, "CHINA");
                return "YOUR_CN_APP_SECRET";
            }
        }
        return null;
    }

    /**
     * Needs MainActivity.getInstance() to be non-null; the label is trimmed so comparisons ignore
     * surrounding spaces.
     */
    public static String getHomeString(){
        return MainActivity.getInstance().getResources().getString(R.string.home_group_local).trim();
    }

    public static String getWifiPassword() {
        return wifiPassword;
    }

    public static void setWifiPassword(String wifiPassword) {
        FujitsuUtils.wifiPassword = wifiPassword;
    }
    public static OpStatusFragment.FilterReset getFilterReset() {
        return filterReset;
    }

    public static void setFilterReset(OpStatusFragment.FilterReset fr) {
        filterReset = fr;
    }
}
