/*
 * Manages, through asynchronous SDK requests, two kinds of alerts for one device: property
 * triggers with email trigger apps on the error_code property, and connection lost and restore
 * device notifications with SMS and Android push apps. Most public methods send fetch, create,
 * update or delete requests, tally each response in static counters reset at their start, and call
 * their listener once the tallies reach a total worked out beforehand. Most property trigger
 * methods also arm a shared five-second Handler timeout that reports false if that total is never
 * reached. Counters, flags, the timer and both maps are static, so calls that overlap share and
 * reset one another's state. fetchDeviceNotifications fills the device notification map that the
 * create and remove methods later read, and fetchContacts must run before email triggers or SMS
 * apps are built, since both read its contact list.
 */
package com.belnonex.cooljitsu.Utils;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.ContactManager;
import com.aylanetworks.agilelink.framework.PushNotification;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceNotification;
import com.aylanetworks.aylasdk.AylaDeviceNotificationApp;
import com.aylanetworks.aylasdk.AylaEmailTemplate;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;
import com.aylanetworks.aylasdk.AylaPropertyTriggerApp;
import com.aylanetworks.aylasdk.AylaServiceApp;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.fglair.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods and all of its state lives as long as the class stays loaded.
 */
public class FujitsuNotificationsHelper {

    private static final String LOG_TAG = "NotificationsHelper";

    private FujitsuNotificationsHelper() {
        // Not instantiable
    }

    private static final boolean CREATE_PUSH_NOTIFICATIONS = false;

    private static final boolean CREATE_SMS_NOTIFICATIONS = false;

    /**
     * Read only by setPropertyAndAppTrigger, where it must be true together with
     * haveValidEmailContacts() before an email trigger is added to the trigger set; with it false
     * every property gets an empty set and both create methods report failure.
     */
    private static final boolean CREATE_EMAIL_NOTIFICATIONS = true;

    /**
     * Tallies for createAllNotifications: properties whose trigger set came back or failed to
     * build, triggers that have finished (all their apps answered, or the trigger itself failed),
     * and finished triggers that were recorded in the property map. The method resets all three
     * before sending requests.
     */
    private static int _propertiesAttemptedForCreating;
    private static int _creationsAttempted;
    private static int _successfullyCreatedNotifications;

    /**
     * Tallies for clearAllNotifications: properties whose trigger list arrived or failed, delete
     * requests answered plus null triggers skipped, and deletes confirmed by the service. Only the
     * first decides when the listener is called; the last is only logged.
     */
    private static int _propertiesAttemptedForClearing;
    private static int _removalsAttempted;
    private static int _successfullyClearedNotifications;

    /**
     * _propertiesCheckedForCounting is used only by countPropertyNotifications. The other two are
     * shared: countPropertyNotifications and fetchNotifications both reset them and use them as
     * recognised-trigger tallies, updateNotifications reuses _notificationsAttempted as its
     * answered-request count, and the update error path of updateSingleNotification also
     * increments it.
     */
    private static int _propertiesCheckedForCounting;
    private static int _notificationsAttempted;
    private static int _successfullyFetchedNotifications;

    /**
     * _attemptedDeviceNotifications is the progress tally shared by fetchDeviceNotifications,
     * createDeviceNotifications, removeAllDeviceNotifications and updateDeviceNotificationsApp,
     * each of which resets it before its requests; the first three count app slots (notification
     * type times app type), the last counts connection notifications.
     */
    private static int _attemptedDeviceNotifications;
    private static int _successfullyCreatedDeviceNotifications;
    private static int _successfullyRemovedDeviceNotifications;
    private static int _successfullyFetchedDeviceNotifications;
    /**
     * Shared by updateNotifications and updateDeviceNotificationsApp. Of the fields below,
     * _propertiesChecked belongs to fetchNotifications, _propertyTriggersChecked to
     * fetchSingleNotification and updateSingleNotification, _propertyTriggersAttempted and
     * _appTriggersAttempted to createSingleNotification, and _triggerAppsChecked to
     * fetchSingleNotification.
     */
    private static int _successfullyUpdatedNotifications;
    private static int _propertiesAttempted;
    private static int _propertiesChecked;
    private static int _propertyTriggersChecked;
    private static int _propertyTriggersAttempted;
    private static int _appTriggersAttempted;
    private static int _triggerAppsChecked;

    /**
     * Outcome flags of the single-notification operations, reset at their start:
     * _updatedNotification for updateSingleNotification, _createdNotification for
     * createSingleNotification and _foundNotification for fetchSingleNotification. Each is set
     * true inside a callback and read when that operation reports.
     */
    private static boolean _updatedNotification;
    private static boolean _createdNotification;
    private static boolean _foundNotification;

    /**
     * Milliseconds passed to Handler.postDelayed by _setTheTimer; an operation that has not
     * stopped the timer within this time has timeoutRunnable report false for it.
     */
    private static final int TIMEOUT_PERIOD = 5000; // 5 seconds

    /**
     * Posted by _setTheTimer(true, callback) and run on the Handler's thread after TIMEOUT_PERIOD.
     * It holds the listener of the operation that armed it and, if that operation has not stopped
     * the timer, clears the waiting flag and reports false through whichever of the fetch, create
     * or clear listener interfaces the object implements.
     */
    protected static final class timeoutRunnable implements Runnable {
        /**
         * Typed as Object so one runnable class serves the different listener interfaces; run()
         * picks the callback with instanceof.
         */
        Object _callback;

        timeoutRunnable(@NonNull Object callback) { this._callback = callback; }

        @Override
        public void run() {
            synchronized (_waitingForTimeout)
            {
                // True while the armed operation is still open. It is cleared here before the
                // listener is called, so the timeout reports at most once; an operation that
                // finished first has already cleared it through _setTheTimer(false, null), which
                // also removes this runnable from the queue.
                if (_waitingForTimeout) {
                    _waitingForTimeout = false;
                    AylaLog.w(LOG_TAG, "_runAtTimeout: callback with false");

                    // The three checks are separate ifs, not else-ifs, so an object implementing
                    // several of these interfaces receives each matching false callback.
                    if (_callback instanceof FujitsuNotificationsHelper.fetchNotificationsListener) {
                        ((fetchNotificationsListener) _callback).onNotificationsFetched(false);
                    }

                    if (_callback instanceof FujitsuNotificationsHelper.createNotificationsListener) {
                        ((createNotificationsListener) _callback).onNotificationsCreated(false);
                    }

                    if (_callback instanceof FujitsuNotificationsHelper.clearAllNotificationsListener) {
                        ((clearAllNotificationsListener) _callback).onAllNotificationsCleared(false);
                    }
                }
                else {
                    AylaLog.w(LOG_TAG, "_runAtTimeout: canceled");
                }
            }
        }
    }

    // Notifiable properties that are configured for notifications, keyed by property name
    private static HashMap<String, PropertyNotifications> _propertyNotificationsMap = createPropertyNotificationsMap();
    /**
     * Runs once, from the static field initialiser, when the class loads. The key must equal the
     * property's display name, since every lookup uses getDisplayName() or the propertyName
     * argument; the value's base name is the text that trigger nicknames must contain to be
     * recognised, and setPropertyAndAppTrigger uses it as the nickname of each email trigger it
     * builds.
     */
    private static HashMap<String, PropertyNotifications> createPropertyNotificationsMap() {

        AylaLog.w(LOG_TAG, "createPropertyNotificationsMap:");

        HashMap<String, PropertyNotifications> myMap = new HashMap<>();

        // Because this base name contains "email", any nickname holding it passes the lowercased
        // EMAIL test; in the SMS, EMAIL, PUSH else-if chains used below, such a nickname reaches
        // the SMS branch only if it also contains "sms", and never reaches the PUSH branch.
        myMap.put("error_code", new PropertyNotifications("FGLair_email_trigger"));

        return myMap;
    }

    /**
     * Returns the live static map, so callers read the triggers and active flags that the fetch,
     * create and update methods store, and any change they make is seen by all of those methods.
     */
    public static HashMap<String, PropertyNotifications> getPropertyNotificationsMap() {
        return _propertyNotificationsMap;
    }

    /**
     * Logs one multi-line PropertyNotifications.toString() per configured property, in HashMap
     * iteration order.
     */
    public static void showPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "showPropertyNotificationsMap:");

        for (String propName : _propertyNotificationsMap.keySet()) {
            AylaLog.w(LOG_TAG, _propertyNotificationsMap.get(propName).toString());
        }
    }

    /**
     * Resets the SMS and push trigger and state of every entry but leaves the email trigger and
     * email state, the only kind setPropertyAndAppTrigger puts into a trigger set, untouched; keys
     * and base names stay in place.
     */
    public static void clearPropertyNotificationsMap() {
        AylaLog.w(LOG_TAG, "clearPropertyNotificationsMap:");

        if ((_propertyNotificationsMap != null) && (!_propertyNotificationsMap.isEmpty())) {
            for (String propertyName : _propertyNotificationsMap.keySet()) {
                _propertyNotificationsMap.get(propertyName).setSmsTrigger(null);
                _propertyNotificationsMap.get(propertyName).setSmsState(false);
                _propertyNotificationsMap.get(propertyName).setPushTrigger(null);
                _propertyNotificationsMap.get(propertyName).setPushState(false);
            }
        }
    }

    /**
     * One entry per configured property: its base name plus, for each app type, the last trigger
     * object stored and its active flag. fetchSingleNotification, fetchNotifications and the two
     * create methods store triggers; updateSingleNotification, updateNotifications and
     * getNotificationState change only the flags.
     */
    public static class PropertyNotifications {
        private String baseName;

        private AylaPropertyTrigger smsTrigger;
        private AylaPropertyTrigger emailTrigger;
        private AylaPropertyTrigger pushTrigger;
        private boolean smsTriggerState;
        private boolean emailTriggerState;
        private boolean pushTriggerState;

        /**
         * Triggers start null and inactive, so the getters report no notification until a fetch or
         * create has stored one.
         */
        PropertyNotifications(@NonNull String baseName) {
            this.baseName = baseName;
            smsTrigger = null;
            emailTrigger = null;
            pushTrigger = null;
            smsTriggerState = false;
            emailTriggerState = false;
            pushTriggerState = false;
        }

        String getBaseName() {
            return this.baseName;
        }

        AylaPropertyTrigger getSmsTrigger() {
            return smsTrigger;
        }
        void setSmsTrigger(AylaPropertyTrigger smsTrigger) {
            this.smsTrigger = smsTrigger;
        }

        public AylaPropertyTrigger getEmailTrigger() {
            return emailTrigger;
        }
        public void setEmailTrigger(AylaPropertyTrigger emailTrigger) {
            this.emailTrigger = emailTrigger;
        }

        AylaPropertyTrigger getPushTrigger() {
            return pushTrigger;
        }
        void setPushTrigger(AylaPropertyTrigger pushTrigger) {
            this.pushTrigger = pushTrigger;
        }

        public boolean isSmsActive() {
            return smsTriggerState;
        }
        void setSmsState(boolean smsTriggerState) {
            this.smsTriggerState = smsTriggerState;
        }

        public boolean isEmailActive() {
            return emailTriggerState;
        }
        /**
         * Whatever its parameter is called, the value is stored as the email active flag.
         */
        public void setEmailState(boolean smsTriggerState) {
            this.emailTriggerState = smsTriggerState;
        }

        public boolean isPushActive() {
            return pushTriggerState;
        }
        void setPushState(boolean pushTriggerState) {
            this.pushTriggerState = pushTriggerState;
        }

        /**
         * Spans several lines with tab indents for showPropertyNotificationsMap; the triggers are
         * printed through their own toString().
         */
        @Override
        public String toString() {
            return "PropertyNotifications{" +
                    "baseName='" + baseName + "',\n" +
                    "\tsmsTrigger=" + smsTrigger +
                    ",\n\temailTrigger=" + emailTrigger +
                    ",\n\tpushTrigger=" + pushTrigger +
                    ",\n\tsmsTriggerState=" + smsTriggerState +
                    ",\n\temailTriggerState=" + emailTriggerState +
                    ",\n\tpushTriggerState=" + pushTriggerState +
                    "\n}";
        }
    }

    /**
     * Callers lowercase stringValue() before matching trigger nicknames, giving "sms",
     * "email" and "androidpush". EMAIL's
     * value is also the nickname of each email trigger app.
     */
    public enum AppTriggerType {
        SMS("Sms"),
        EMAIL("Email"),
        PUSH("AndroidPush");

        private String _stringValue;
        AppTriggerType(String value) {
            this._stringValue = value;
        }

        public String stringValue() {
            return this._stringValue;
        }
    }

    /**
     * Counts, without storing them, the triggers of the notifiable properties whose nicknames hold
     * their property's base name and an sms, email or androidpush marker, and reports (count
     * equals expected, count). The expected total is one per notifiable property name. Each
     * property's fetchTriggers response adds to the shared tallies, and the listener is called
     * once every property has answered, or, in the no-trigger and error branches, once the
     * attempted tally also reaches the total.
     */
    public static void countPropertyNotifications(@NonNull final FujitsuDevice fujitsuDevice, final countNotificationsListener listener) {

        final AylaProperty[] notifiableProperties = fujitsuDevice.getNotifiableProperties();
        // Sized from the property names, while the loop below runs over getNotifiableProperties();
        // every element of that array produces one response, which advances
        // _propertiesCheckedForCounting toward this count.
        final int notifiable_properties_count = fujitsuDevice.getNotifiablePropertyNames().length;
        // One notification is expected per property, so one notifiable property gives an expected
        // total of 1.
        final int expected_notifications_count = notifiable_properties_count * 1;

        // With no notifiable properties the listener gets (false, 0) at once and no timer is
        // started.
        if (expected_notifications_count < 1) {
            listener.onNotificationsCounted(false, expected_notifications_count);
        }
        else {
            AylaLog.w(LOG_TAG, "countPropertyNotifications: looking for up to " + expected_notifications_count + " notifications");

            // Arms the shared timeout; because _setTheTimer first clears the Handler's queue, this
            // also cancels any timeout still pending for an earlier operation.
            _setTheTimer(true, listener);

            // Reset before any request is sent; these tallies are shared with fetchNotifications,
            // so running both at once mixes their counts.
            _successfullyFetchedNotifications = 0;
            _propertiesCheckedForCounting = 0;
            _notificationsAttempted = 0;
            for (final AylaProperty prop : notifiableProperties) {
                prop.fetchTriggers(
                        new Response.Listener<AylaPropertyTrigger[]>() {
                            @Override
                            public void onResponse(AylaPropertyTrigger[] response) {

                                // Incremented once per property response, whatever it holds;
                                // together with the error branch this reaches the number of
                                // notifiable properties once every fetch has answered.
                                _propertiesCheckedForCounting++;

                                if ((response != null) && (response.length > 0)) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: property triggers count " + response.length);

                                    for (AylaPropertyTrigger trigger : response) {
                                        // Incremented for every trigger and taken back below for a
                                        // trigger whose property is not configured or whose
                                        // nickname holds the base name but no type marker; a
                                        // trigger of a configured property whose nickname lacks
                                        // the base name stays counted as attempted without being
                                        // counted as fetched.
                                        _notificationsAttempted++;

                                        final String propName = prop.getDisplayName();
                                        final String triggerName = trigger.getPropertyNickname();
                                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: property " + propName +
                                                " has trigger " + triggerName +
                                                ((trigger.getActive()) ? " and is active " : " and is not active"));

                                        if (_propertyNotificationsMap.containsKey(propName)) {
                                            // Matching is by substring, not equality. Example: a
                                            // nickname equal to the base name contains the base
                                            // name, fails the "sms" test and passes the "email"
                                            // test, so _successfullyFetchedNotifications goes up
                                            // by one.
                                            if (triggerName.contains(_propertyNotificationsMap.get(propName).getBaseName())) {

                                                // the trigger nickname tells which kind of app is attached
                                                if (triggerName.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                    _successfullyFetchedNotifications++;
                                                }
                                                else if (triggerName.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                    _successfullyFetchedNotifications++;
                                                }
                                                else if (triggerName.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                    _successfullyFetchedNotifications++;
                                                }
                                                else {
                                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected trigger nickname " + triggerName);
                                                    _notificationsAttempted--;
                                                }
                                            }
                                        }
                                        else {
                                            AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected notifiable property " + propName);
                                            _notificationsAttempted--;
                                        }
                                    }

                                    // In this branch the report waits only for every property to
                                    // answer, not for the attempted tally to match. Example: one
                                    // notifiable property whose list holds two matching triggers
                                    // gives a count of 2, which differs from the expected 1, so
                                    // the listener receives (false, 2).
                                    if (_propertiesCheckedForCounting >= notifiable_properties_count) {
                                        _setTheTimer(false, null);
                                        AylaLog.w(LOG_TAG, "countPropertyNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                                        listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
                                    }
                                }
                                else {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: for property " + prop.getDisplayName() + " no triggers found");
                                    // count the missing notification as attempted so the result can be reported without waiting for the timeout
                                    _notificationsAttempted++;

                                    // Both conditions must hold: every property has answered and
                                    // the attempted tally equals the expected total. Example: one
                                    // property with no triggers gives 1 checked and 1 attempted
                                    // against 1 expected, so the listener receives (false, 0).
                                    if ((_propertiesCheckedForCounting >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                                        _setTheTimer(false, null);
                                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: " + _successfullyFetchedNotifications + " notifications counted");
                                        listener.onNotificationsCounted(_successfullyFetchedNotifications != expected_notifications_count ? false : true, _successfullyFetchedNotifications);
                                    }
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {

                                // A failed fetch counts its property as answered and its one
                                // expected notification as attempted, so the remaining responses
                                // can still complete the count.
                                _propertiesCheckedForCounting++;

                                // With a null error, getDetailMessage() throws before either the
                                // log line or the toast runs, and the catch logs a generic line
                                // instead; the same pattern recurs in every error callback of this
                                // class.
                                try {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                    MakeToast.makeToastString(error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                                }
                                _notificationsAttempted++;

                                if ((_propertiesCheckedForCounting >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                                    _setTheTimer(false, null);
                                    AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                                    listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count ? true : false, _successfullyFetchedNotifications);
                                }
                            }
                        }
                );
                // Checked after each request is sent as well; it can only succeed if fetchTriggers
                // has already delivered its responses by the time it returns, since the tallies
                // move only inside the callbacks.
                if ((_propertiesCheckedForCounting >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                    _setTheTimer(false, null);
                    AylaLog.w(LOG_TAG, "countPropertyNotifications: " + _successfullyFetchedNotifications + " notifications counted");
                    listener.onNotificationsCounted(_successfullyFetchedNotifications == expected_notifications_count, _successfullyFetchedNotifications);
                }
            }
        }
    }

    /**
     * Finds the trigger of one app type on one configured property and stores it, with its active
     * state, in the map entry. Apps are fetched for each trigger whose nickname holds the base
     * name. A trigger named for the wanted type but with no app of that type, or with no apps at
     * all, is deleted from the service, and the outcome of that delete does not change the result
     * passed to the listener.
     * Null parameters or an unconfigured property report false at once, without starting the
     * timer.
     */
    public static void fetchSingleNotification(FujitsuDevice fujitsuDevice, final String propertyName, final FujitsuNotificationsHelper.AppTriggerType appTriggerType, final FujitsuNotificationsHelper.fetchNotificationsListener listener) {

        // Each early exit calls the listener before any request or timer, so the listener must be
        // non-null even here.
        if ((fujitsuDevice == null) || (propertyName == null) || (appTriggerType == null)) {
            AylaLog.w(LOG_TAG, "fetchSingleNotification: required params missing");
            listener.onNotificationsFetched(false);
        }

        else {
            if (!_propertyNotificationsMap.containsKey(propertyName)) {
                AylaLog.e(LOG_TAG, "fetchSingleNotification: " + propertyName + " not configured for having notifications");
                listener.onNotificationsFetched(false);
            }
            else {
                AylaLog.w(LOG_TAG, "fetchSingleNotification: looking for '" + appTriggerType.stringValue() + "' notification for property '" + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn());

                // Arms the shared timeout with this listener, so it receives false if no path
                // below stops the timer within TIMEOUT_PERIOD.
                _setTheTimer(true, listener);

                // Reset per call, but static: a second single fetch started before the first
                // completes resets the same tallies and flag.
                _propertyTriggersChecked = 0;
                _triggerAppsChecked = 0;
                _foundNotification = false;

                // The property is looked up by name on the SDK device; the map check above guards
                // the configuration, not this lookup's result.
                final AylaProperty notifiableProperty = fujitsuDevice.getDevice().getProperty(propertyName);
                notifiableProperty.fetchTriggers(
                        new Response.Listener<AylaPropertyTrigger[]>() {
                            @Override
                            public void onResponse(AylaPropertyTrigger[] response) {

                                if ((response != null) && (response.length > 0)) {
                                    // Kept final so the fetchApps error callback can tell whether
                                    // the loop has visited every trigger.
                                    final int expectedPropertyTriggersToCheck = response.length;
                                    // Counts triggers without the base name; when it reaches the
                                    // trigger total no fetchApps was sent, so the method reports
                                    // false itself after the loop.
                                    int nonMatchingPropertyTriggers = 0;

                                    for (AylaPropertyTrigger trigger : response) {

                                        _propertyTriggersChecked++;

                                        final String triggerName = trigger.getPropertyNickname();
                                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: property " + propertyName +
                                                " has trigger " + triggerName +
                                                ((trigger.getActive()) ? " and is active " : " and is not active"));
                                        // Captured for the nested callbacks, which store the found
                                        // trigger and its active flag into this entry.
                                        final FujitsuNotificationsHelper.PropertyNotifications stored_notification = _propertyNotificationsMap.get(propertyName);

                                        if (triggerName.contains(_propertyNotificationsMap.get(propertyName).getBaseName())) {
                                            // One fetchApps per trigger holding the base name.
                                            // _triggerAppsChecked is cumulative while
                                            // expectedTriggerAppsToCheck is the length of one
                                            // response, so with two matching triggers of 2 and 1
                                            // apps the counter reads 2 after the first (2 >= 2)
                                            // and 3 after the second (3 >= 1), and the listener
                                            // can be called once per matching trigger.
                                            trigger.fetchApps(
                                                    new Response.Listener<AylaPropertyTriggerApp[]>() {
                                                        @Override
                                                        public void onResponse(AylaPropertyTriggerApp[] response) {

                                                            if ((response != null) && (response.length > 0)) {
                                                                final int expectedTriggerAppsToCheck = response.length;

                                                                for (final AylaPropertyTriggerApp app : response) {
                                                                    _triggerAppsChecked++;

                                                                    // The app type comes from the SDK's notification
                                                                    // type, lowercased, and is compared with the
                                                                    // lowercased wanted type, e.g. EMAIL gives "email";
                                                                    // the nickname plays no part in this test, unlike in
                                                                    // fetchNotifications.
                                                                    final String notificationType = app.getNotificationType().stringValue().toLowerCase();
                                                                    if (notificationType.equals(appTriggerType.stringValue().toLowerCase())) {
                                                                        AylaLog.e(LOG_TAG, "fetchApps->onResponse: found a match");

                                                                        // Stays true for the rest of this response once any
                                                                        // app matches; the type chain below then stores this
                                                                        // trigger and its active flag in the matching slot
                                                                        // of the entry.
                                                                        _foundNotification = true;

                                                                        if (notificationType.equals(FujitsuNotificationsHelper.AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                                            stored_notification.setSmsTrigger(trigger);
                                                                            stored_notification.setSmsState(trigger.getActive());
                                                                        } else if (notificationType.equals(FujitsuNotificationsHelper.AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                                            stored_notification.setEmailTrigger(trigger);
                                                                            stored_notification.setEmailState(trigger.getActive());
                                                                        } else if (notificationType.equals(FujitsuNotificationsHelper.AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                                            stored_notification.setPushTrigger(trigger);
                                                                            stored_notification.setPushState(trigger.getActive());
                                                                        }
                                                                    }
                                                                    else {
                                                                        AylaLog.e(LOG_TAG, "fetchApps->onResponse: unexpected app type " + notificationType);
                                                                    }
                                                                }

                                                                // Given the cumulative counter, this holds after the
                                                                // app loop of every response.
                                                                if (_triggerAppsChecked >= expectedTriggerAppsToCheck) {

                                                                    // The timer is stopped before a possible delete, so
                                                                    // the delete's own latency cannot set off the
                                                                    // timeout.
                                                                    _setTheTimer(false, null);
                                                                    AylaLog.w(LOG_TAG, "fetchApps->onResponse: expected notification " + appTriggerType.stringValue() + " for property " + propertyName + (_foundNotification ? " found" : " not found"));

                                                                    // a trigger named for the expected type but without its app is removed
                                                                    if (!_foundNotification && triggerName.contains(appTriggerType.stringValue().toLowerCase())) {
                                                                        notifiableProperty.deleteTrigger(trigger,
                                                                                new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                                    @Override
                                                                                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                                        AylaLog.w(LOG_TAG, "deleteTrigger->onResponse: for childless trigger");
                                                                                        listener.onNotificationsFetched(_foundNotification);
                                                                                    }
                                                                                },
                                                                                new ErrorListener() {
                                                                                    @Override
                                                                                    public void onErrorResponse(AylaError error) {
                                                                                        try {
                                                                                            AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger, error: " + error.getDetailMessage());
                                                                                        } catch (NullPointerException e) {
                                                                                            AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger");
                                                                                        }
                                                                                        listener.onNotificationsFetched(_foundNotification);
                                                                                    }
                                                                                }
                                                                        );
                                                                    } else {
                                                                        listener.onNotificationsFetched(_foundNotification);
                                                                    }
                                                                }
                                                            }
                                                            else {
                                                                // A trigger with no apps at all is deleted whatever
                                                                // its nickname's type marker, and false is reported
                                                                // after the delete answers, whether it succeeded or
                                                                // not.
                                                                _foundNotification = false;
                                                                AylaLog.e(LOG_TAG, "fetchApps->onResponse: no trigger apps found for property " + propertyName);
                                                                notifiableProperty.deleteTrigger(trigger,
                                                                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                            @Override
                                                                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                                AylaLog.w(LOG_TAG, "deleteTrigger->onResponse: for childless trigger");
                                                                                listener.onNotificationsFetched(_foundNotification);
                                                                            }
                                                                        },
                                                                        new ErrorListener() {
                                                                            @Override
                                                                            public void onErrorResponse(AylaError error) {
                                                                                try {
                                                                                    AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger, error: " + error.getDetailMessage());
                                                                                } catch (NullPointerException e) {
                                                                                    AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger");
                                                                                }
                                                                                listener.onNotificationsFetched(_foundNotification);
                                                                            }
                                                                        }
                                                                );
                                                            }
                                                        }
                                                    },
                                                    new ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(AylaError error) {
                                                            try {
                                                                AylaLog.e(LOG_TAG, "fetchApps->onErrorResponse: " + error.getDetailMessage());
                                                                MakeToast.makeToastString(error.getDetailMessage());
                                                            } catch (NullPointerException e) {
                                                                AylaLog.e(LOG_TAG, "fetchApps->onErrorResponse: error information not available");
                                                            }

                                                            // When this callback runs after the trigger loop has
                                                            // finished, _propertyTriggersChecked equals the
                                                            // trigger count, so a fetchApps failure reports,
                                                            // first deleting the trigger if it is named for the
                                                            // wanted type and nothing was found.
                                                            if (_propertyTriggersChecked >= expectedPropertyTriggersToCheck) {

                                                                _setTheTimer(false, null);
                                                                AylaLog.w(LOG_TAG, "fetchApps->onErrorResponse: expected notification " + appTriggerType.stringValue() + " for property " + propertyName + (_foundNotification ? " found" : " not found"));

                                                                if (!_foundNotification && triggerName.contains(appTriggerType.stringValue().toLowerCase())) {
                                                                    notifiableProperty.deleteTrigger(trigger,
                                                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                                @Override
                                                                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                                    AylaLog.w(LOG_TAG, "deleteTrigger->onResponse: for childless trigger");
                                                                                    listener.onNotificationsFetched(_foundNotification);
                                                                                }
                                                                            },
                                                                            new ErrorListener() {
                                                                                @Override
                                                                                public void onErrorResponse(AylaError error) {
                                                                                    try {
                                                                                        AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger, error: " + error.getDetailMessage());
                                                                                    } catch (NullPointerException e) {
                                                                                        AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: for childless trigger");
                                                                                    }
                                                                                    listener.onNotificationsFetched(_foundNotification);
                                                                                }
                                                                            }
                                                                    );
                                                                } else {
                                                                    listener.onNotificationsFetched(_foundNotification);
                                                                }
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                        else {
                                            nonMatchingPropertyTriggers++;
                                        }
                                    }

                                    // Example: two triggers, neither holding the base name, give 2
                                    // >= 2, so the timer stops and false is reported without any
                                    // fetchApps.
                                    if (nonMatchingPropertyTriggers >= expectedPropertyTriggersToCheck) {
                                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no property triggers matching " + _propertyNotificationsMap.get(propertyName).getBaseName() + " found");
                                        _setTheTimer(false, null);
                                        listener.onNotificationsFetched(false);
                                    }
                                }
                                else {
                                    // A null or empty trigger list ends the search at once with
                                    // false; the map entry is left as it was.
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: for property " + propertyName + " no triggers found");
                                    _setTheTimer(false, null);
                                    listener.onNotificationsFetched(false);
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {

                                try {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                    MakeToast.makeToastString(error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                                }

                                // A failed trigger fetch stops the timer and reports false; no map
                                // entry is changed.
                                _setTheTimer(false, null);
                                listener.onNotificationsFetched(false);
                            }
                        }
                );
            }
        }
    }

    /**
     * Receives true only when the operation's own tally says every expected notification was
     * found; timeoutRunnable also calls it with false on expiry.
     */
    public interface fetchNotificationsListener {
        void onNotificationsFetched(boolean fetched);
    }

    /**
     * Like countPropertyNotifications, walks every notifiable property's triggers and classifies
     * them by nickname, but also stores each recognised trigger and its active flag into the
     * property map and reports only a boolean. The report check runs after each trigger inside the
     * loop, so it can fire before later triggers of the same list are stored.
     */
    public static void fetchNotifications(@NonNull final FujitsuDevice fujitsuDevice, final fetchNotificationsListener listener) {

        final AylaProperty[] notifiableProperties = fujitsuDevice.getNotifiableProperties();
        // Here the total comes from the properties array itself, so the loop below sends exactly
        // this many fetches.
        final int notifiable_properties_count = fujitsuDevice.getNotifiableProperties().length;
        final int expected_notifications_count = notifiable_properties_count * 1;

        if (expected_notifications_count < 1) {
            listener.onNotificationsFetched(false);
        }
        else {
            AylaLog.w(LOG_TAG, "fetchNotifications: looking for up to " + expected_notifications_count + " notifications");

            // Arms the timeout with a fetchNotificationsListener, which timeoutRunnable recognises
            // and calls with false on expiry.
            _setTheTimer(true, listener);

            // The same tallies countPropertyNotifications uses, with _propertiesChecked in place
            // of _propertiesCheckedForCounting.
            _successfullyFetchedNotifications = 0;
            _propertiesChecked = 0;
            _notificationsAttempted = 0;
            for (final AylaProperty prop : notifiableProperties) {
                prop.fetchTriggers(
                        new Response.Listener<AylaPropertyTrigger[]>() {
                            @Override
                            public void onResponse(AylaPropertyTrigger[] response) {

                                _propertiesChecked++;

                                if ((response != null) && (response.length > 0)) {
                                    for (AylaPropertyTrigger trigger : response) {

                                        _notificationsAttempted++;

                                        final String propName = prop.getDisplayName();
                                        final String triggerName = trigger.getPropertyNickname();
                                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: property " + propName +
                                                " has trigger " + triggerName +
                                                ((trigger.getActive()) ? " and is active " : " and is not active"));

                                        if (_propertyNotificationsMap.containsKey(propName)) {
                                            // Taken before the base-name test; later triggers of
                                            // the same type overwrite the slot, so after the loop
                                            // the entry holds the last recognised trigger of each
                                            // type.
                                            final PropertyNotifications stored_notification = _propertyNotificationsMap.get(propName);

                                            // Example: a nickname equal to the base name misses
                                            // "sms" and hits "email", so it becomes the entry's
                                            // email trigger, its active flag becomes the email
                                            // state and the fetched tally goes up by one.
                                            if (triggerName.contains(_propertyNotificationsMap.get(propName).getBaseName())) {

                                                // the trigger nickname tells which kind of app is attached
                                                if (triggerName.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                    stored_notification.setSmsTrigger(trigger);
                                                    stored_notification.setSmsState(trigger.getActive());
                                                    _successfullyFetchedNotifications++;
                                                } else if (triggerName.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                    stored_notification.setEmailTrigger(trigger);
                                                    stored_notification.setEmailState(trigger.getActive());
                                                    _successfullyFetchedNotifications++;
                                                } else if (triggerName.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                    stored_notification.setPushTrigger(trigger);
                                                    stored_notification.setPushState(trigger.getActive());
                                                    _successfullyFetchedNotifications++;
                                                } else {
                                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected trigger nickname " + triggerName);
                                                    _notificationsAttempted--;
                                                }
                                            }
                                        }
                                        else {
                                            AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: unexpected notifiable property " + propName);
                                            _notificationsAttempted--;
                                        }

                                        // Checked after every trigger. Example: one property whose
                                        // list holds two matching triggers: after the first,
                                        // checked is 1 and attempted is 1, so the listener gets
                                        // true; after the second, attempted is 2 and no second
                                        // report is made, although the map entry is overwritten
                                        // with the second trigger.
                                        if (_propertiesChecked >= notifiable_properties_count && _notificationsAttempted == expected_notifications_count) {
                                            _setTheTimer(false, null);
                                            AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                                            listener.onNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count);
                                        }
                                    }
                                }
                                else {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: for property " + prop.getDisplayName() + " no triggers found");
                                    // count the missing notification as attempted so the result can be reported without waiting for the timeout
                                    _notificationsAttempted++;

                                    if ((_propertiesChecked >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                                        _setTheTimer(false, null);
                                        AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                                        listener.onNotificationsFetched(_successfullyFetchedNotifications != expected_notifications_count ? false : true);
                                    }
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {

                                // A failed fetch counts the property as answered and its expected
                                // notification as attempted, so the other properties' responses
                                // can still finish the run.
                                _propertiesChecked++;

                                try {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                    MakeToast.makeToastString(error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                                }
                                _notificationsAttempted++;

                                if ((_propertiesChecked >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                                    _setTheTimer(false, null);
                                    AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                                    listener.onNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count ? true : false);
                                }
                            }
                        }
                );
                // As in countPropertyNotifications, this only succeeds if the callbacks ran before
                // fetchTriggers returned.
                if ((_propertiesChecked >= notifiable_properties_count) && (_notificationsAttempted == expected_notifications_count)) {
                    _setTheTimer(false, null);
                    AylaLog.w(LOG_TAG, "fetchNotifications: " + _successfullyFetchedNotifications + " notifications fetched");
                    listener.onNotificationsFetched(_successfullyFetchedNotifications == expected_notifications_count ? true : false);
                }
            }
        }
    }

    /**
     * counted is true when the recognised triggers equal one per notifiable property; count is the
     * number recognised, which can exceed that total when a property has several matching
     * triggers.
     */
    public interface countNotificationsListener {
        void onNotificationsCounted(boolean counted, int count);
    }

    /**
     * created is true only when the operation's own tally reached its full expected total;
     * timeoutRunnable calls it with false on expiry.
     */
    public interface createNotificationsListener {
        void onNotificationsCreated(boolean created);
    }

    /**
     * Both the flag read by timeoutRunnable and the object both sides synchronise on; true only
     * between arming and stopping the timer.
     */
    private static Boolean _waitingForTimeout = false;
    /**
     * Created at class load with the no-argument constructor, so it posts to the Looper of the
     * thread that first loads this class; that thread must have a Looper, such as the main thread,
     * or the constructor throws.
     */
    private static Handler _timeoutHandler = new Handler();
    /**
     * Removes every pending runnable and message from the Handler before posting anew, so only one
     * timeout is ever pending: arming a new operation cancels the previous one's, and stopping
     * with (false, null) removes it. Example: armed at 0 ms and stopped at 2000 ms, the runnable
     * is gone and never runs; not stopped, it runs at 5000 ms.
     */
    private static void _setTheTimer(boolean enable, Object callback) {
        synchronized (_waitingForTimeout) {
            _waitingForTimeout = enable;
            _timeoutHandler.removeCallbacksAndMessages(null);

            if (enable && (callback != null)) {
                _timeoutHandler.postDelayed(new timeoutRunnable(callback), TIMEOUT_PERIOD);
            }
        }
    }

    /**
     * Builds the trigger set for one configured property with setPropertyAndAppTrigger, creates
     * each trigger on the service and then each of its apps on the created trigger, and records a
     * created trigger into the map when one of its apps has the wanted type. The listener is
     * called once both the trigger tally and the app tally reach their totals, with true if any
     * app of the wanted type was created.
     */
    public static void createSingleNotification(FujitsuDevice fujitsuDevice, final String propertyName, final FujitsuNotificationsHelper.AppTriggerType appTriggerType, final boolean setActive, final FujitsuNotificationsHelper.createNotificationsListener listener) {

        if ((fujitsuDevice == null) || (propertyName == null) || (appTriggerType == null)) {
            AylaLog.w(LOG_TAG, "createSingleNotification: required params missing");
            listener.onNotificationsCreated(false);
        }
        else {
            if (!_propertyNotificationsMap.containsKey(propertyName)) {
                AylaLog.w(LOG_TAG, "createSingleNotification: " + propertyName + " not configured for having notifications");
                listener.onNotificationsCreated(false);
            }
            else {
                AylaLog.w(LOG_TAG, "createSingleNotification: attempting to create " + appTriggerType.stringValue() + " notification for property " + propertyName);

                // Armed before the set is built; setPropertyAndAppTrigger answers synchronously,
                // so an empty trigger set stops the timer again before this method returns.
                _setTheTimer(true, listener);

                // Reset before the trigger set is built, since the callbacks compare them with
                // totals computed from that set.
                _propertyTriggersAttempted = 0;
                _appTriggersAttempted = 0;
                _createdNotification = false;

                final AylaProperty notifiableProperty = fujitsuDevice.getDevice().getProperty(propertyName);

                // Only error_code with at least one email contact yields a non-empty set, holding
                // one email trigger with one app per non-null contact.
                setPropertyAndAppTrigger(fujitsuDevice.getDevice(), notifiableProperty, setActive, new setPropertyAndAppTriggersListener() {
                    @Override
                    public void onTriggersSet(HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap) {

                        // Counts property triggers, not apps.
                        final int expectedCreatedTriggers = propertyAndAppTriggersMap.keySet().size();
                        // Example: one email trigger with apps for three contacts gives 1 expected
                        // trigger and 3 expected apps, so the report waits for the trigger
                        // response and all three app responses.
                        int appsToCreate = 0;
                        for (List<AylaPropertyTriggerApp> apps : propertyAndAppTriggersMap.values()) {
                            appsToCreate += apps.size();
                        }
                        final int expectedCreatedApps = appsToCreate;

                        for (final AylaPropertyTrigger propertyTrigger : propertyAndAppTriggersMap.keySet()) {

                            AylaLog.w(LOG_TAG, "onTriggersSet: now creating trigger " + propertyTrigger.getPropertyNickname());

                            notifiableProperty.createTrigger(propertyTrigger,
                                    new Response.Listener<AylaPropertyTrigger>() {
                                        @Override
                                        public void onResponse(AylaPropertyTrigger createdPropertyTrigger) {
                                            // The trigger counts as attempted as soon as it is
                                            // created, before its apps answer; the three saved
                                            // previous-trigger fields are cleared so the first app
                                            // response of this trigger captures what the entry
                                            // held before.
                                            _propertyTriggersAttempted++;
                                            _oldSmsPropertyTrigger = null;
                                            _oldEmailPropertyTrigger = null;
                                            _oldPushPropertyTrigger = null;

                                            // Apps are looked up in the template map by the
                                            // template key and attached to the trigger object the
                                            // service returned.
                                            for (AylaPropertyTriggerApp triggerApp : propertyAndAppTriggersMap.get(propertyTrigger)) {

                                                AylaLog.w(LOG_TAG, "createTrigger->onResponse: property trigger created, now creating trigger app " + triggerApp.getNickname());

                                                createdPropertyTrigger.createApp(triggerApp,
                                                        new Response.Listener<AylaPropertyTriggerApp>() {
                                                            @Override
                                                            public void onResponse(AylaPropertyTriggerApp createdTriggerApp) {

                                                                AylaLog.w(LOG_TAG, "createApp->onResponse: trigger app created");

                                                                _appTriggersAttempted++;

                                                                final String triggerNickname = createdPropertyTrigger.getPropertyNickname();
                                                                final String triggerType = createdTriggerApp.getNotificationType().stringValue();

                                                                if (triggerNickname.contains(_propertyNotificationsMap.get(propertyName).getBaseName())) {

                                                                    // The created app's SDK type string is compared as
                                                                    // returned with the lowercased wanted type; only on
                                                                    // a match does the trigger go into the map and the
                                                                    // result become true.
                                                                    if (triggerType.equals(appTriggerType.stringValue().toLowerCase())) {
                                                                        _createdNotification = true;

                                                                        if (triggerNickname.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                                            // Captured only once per created trigger, so later
                                                                            // apps of the same trigger do not overwrite the
                                                                            // saved previous trigger with this new one.
                                                                            if (_oldSmsPropertyTrigger == null) {
                                                                                _oldSmsPropertyTrigger = _propertyNotificationsMap.get(propertyName).getSmsTrigger();
                                                                            }
                                                                            _propertyNotificationsMap.get(propertyName).setSmsTrigger(createdPropertyTrigger);
                                                                            _propertyNotificationsMap.get(propertyName).setSmsState(createdPropertyTrigger.getActive());
                                                                        } else if (triggerNickname.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                                            if (_oldEmailPropertyTrigger == null) {
                                                                                _oldEmailPropertyTrigger = _propertyNotificationsMap.get(propertyName).getEmailTrigger();
                                                                            }
                                                                            _propertyNotificationsMap.get(propertyName).setEmailTrigger(createdPropertyTrigger);
                                                                            _propertyNotificationsMap.get(propertyName).setEmailState(createdPropertyTrigger.getActive());
                                                                        } else if (triggerNickname.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                                            if (_oldPushPropertyTrigger == null) {
                                                                                _oldPushPropertyTrigger = _propertyNotificationsMap.get(propertyName).getPushTrigger();
                                                                            }
                                                                            _propertyNotificationsMap.get(propertyName).setPushTrigger(createdPropertyTrigger);
                                                                            _propertyNotificationsMap.get(propertyName).setPushState(createdPropertyTrigger.getActive());
                                                                        }
                                                                    }
                                                                    else {
                                                                        AylaLog.e(LOG_TAG, "createApp->onResponse: trigger app created for unexpected trigger type " + triggerType);
                                                                    }
                                                                }
                                                                else {
                                                                    AylaLog.e(LOG_TAG, "createApp->onResponse: trigger app created for unexpected trigger " + triggerNickname);
                                                                }

                                                                // Both totals must be reached; with three apps the
                                                                // first two responses pass the trigger test but fail
                                                                // the app test (1 and 2 of 3).
                                                                if ((_propertyTriggersAttempted >= expectedCreatedTriggers) && (_appTriggersAttempted >= expectedCreatedApps)) {
                                                                    _setTheTimer(false, null);
                                                                    AylaLog.w(LOG_TAG, "createApp->onResponse: " + appTriggerType.stringValue() + " notification " + (_createdNotification ? "created" : "not created"));
                                                                    listener.onNotificationsCreated(_createdNotification);
                                                                }
                                                            }
                                                        },
                                                        new ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(AylaError error) {

                                                                // The failed app still counts toward the app total,
                                                                // and a delete of the trigger is sent whose outcome
                                                                // is ignored; the completion check below does not
                                                                // wait for that delete.
                                                                _appTriggersAttempted++;

                                                                try {
                                                                    AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, error " + error.getDetailMessage());
                                                                } catch (NullPointerException e) {
                                                                    AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, no error info");
                                                                }

                                                                // remove the trigger that was left without an app
                                                                notifiableProperty.deleteTrigger(propertyTrigger,
                                                                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                            @Override
                                                                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                            }
                                                                        },
                                                                        new ErrorListener() {
                                                                            @Override
                                                                            public void onErrorResponse(AylaError error) {
                                                                            }
                                                                        }
                                                                );

                                                                if ((_propertyTriggersAttempted >= expectedCreatedTriggers) && (_appTriggersAttempted >= expectedCreatedApps)) {
                                                                    _setTheTimer(false, null);
                                                                    AylaLog.w(LOG_TAG, "createApp->onErrorResponse: " + appTriggerType.stringValue() + " notification " + (_createdNotification ? "created" : "not created"));
                                                                    listener.onNotificationsCreated(_createdNotification);
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    },
                                    new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(AylaError error) {
                                            try {
                                                AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, error " + error.getDetailMessage());
                                            } catch (NullPointerException e) {
                                                AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, no error info");
                                            }

                                            // A failed trigger also accounts for all of its apps,
                                            // which will never be created. Example: a trigger with
                                            // 3 apps fails, so the trigger tally rises by 1 and
                                            // the app tally by 3, and with a single trigger both
                                            // totals are met at once.
                                            _propertyTriggersAttempted++;
                                            _appTriggersAttempted += propertyAndAppTriggersMap.get(propertyTrigger).size();

                                            if ((_propertyTriggersAttempted >= expectedCreatedTriggers) && (_appTriggersAttempted >= expectedCreatedApps)) {
                                                _setTheTimer(false, null);
                                                AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                                // Reports the flag as it stands, which stays false
                                                // unless another trigger's app of the wanted type
                                                // succeeded.
                                                listener.onNotificationsCreated(_createdNotification);
                                            }
                                        }
                                    }
                            );
                        }
                    }

                    // Called synchronously when no trigger set could be built, e.g. when no
                    // contact has an email address; the timer is stopped and false is reported.
                    @Override
                    public void onErrorSettingTriggers(String message) {
                        _setTheTimer(false, null);
                        AylaLog.e(LOG_TAG, "onErrorSettingTriggers: notification " + appTriggerType.stringValue() + " not created, error: " + message);
                        listener.onNotificationsCreated(false);
                    }
                });
            }
        }
    }

    /**
     * For every notifiable property, builds its trigger set, creates each trigger and its apps,
     * and records created triggers into the property map by nickname type. A trigger is finished
     * when all its apps have answered or its creation failed, and a property whose set could not
     * be built counts as one finished creation. The listener receives true when the recorded
     * triggers equal one per notifiable property.
     */
    public static void createAllNotifications(@NonNull final FujitsuDevice fujitsuDevice, final boolean setActive, final FujitsuNotificationsHelper.createNotificationsListener listener) {

        final AylaProperty[] notifiableProperties = fujitsuDevice.getNotifiableProperties();
        final int notifiable_properties_count = fujitsuDevice.getNotifiableProperties().length;
        final int expected_notifications_count = notifiable_properties_count * 1;

        // With no notifiable properties false is reported at once, without arming the timer.
        if (expected_notifications_count < 1) {
            listener.onNotificationsCreated(false);
        }
        else {
            AylaLog.w(LOG_TAG, "createAllNotifications: attempting to create " + expected_notifications_count + " notifications");

            _setTheTimer(true, listener);

            // Reset before the loop because setPropertyAndAppTrigger answers synchronously and its
            // callbacks already update these tallies inside the loop.
            _propertiesAttemptedForCreating = 0;
            _creationsAttempted = 0;
            _successfullyCreatedNotifications = 0;

            for (final AylaProperty property : notifiableProperties) {

                AylaLog.w(LOG_TAG, "createAllNotifications: attempting for property " + property.getDisplayName());

                setPropertyAndAppTrigger(fujitsuDevice.getDevice(), property, setActive, new setPropertyAndAppTriggersListener()
                {
                    @Override
                    public void onTriggersSet(final HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap) {

                        AylaLog.w(LOG_TAG, "onTriggersSet: returning propertyAndAppTriggersMap [\n" + propertyAndAppTriggersMapToString(propertyAndAppTriggersMap) + "]");

                        // Counted when the set is handed back, which happens synchronously inside
                        // the loop, so once the loop has ended this tally equals the number of
                        // properties that got a set.
                        _propertiesAttemptedForCreating++;

                        for (final AylaPropertyTrigger propertyTrigger : propertyAndAppTriggersMap.keySet()) {

                            AylaLog.w(LOG_TAG, "onTriggersSet: now creating trigger " + propertyTrigger.getPropertyNickname());

                            property.createTrigger(propertyTrigger, new Response.Listener<AylaPropertyTrigger>() {
                                        @Override
                                        public void onResponse(AylaPropertyTrigger createdPropertyTrigger) {

                                            // Cleared per created trigger so the first app
                                            // response of this trigger captures what the entry
                                            // held before it.
                                            _oldSmsPropertyTrigger = null;
                                            _oldPushPropertyTrigger = null;
                                            // Each trigger counts once, after all of its apps have answered.
                                            final int appsToAnswer = propertyAndAppTriggersMap.get(propertyTrigger).size();
                                            // One-element arrays because the anonymous app
                                            // callbacks can only capture effectively final locals;
                                            // each created trigger gets its own pair, shared by
                                            // all of its app callbacks.
                                            final int[] appsAnswered = {0};
                                            final boolean[] triggerRecorded = {false};

                                            for (AylaPropertyTriggerApp triggerApp : propertyAndAppTriggersMap.get(propertyTrigger)) {

                                                AylaLog.w(LOG_TAG, "createTrigger->onResponse: property trigger created, now creating trigger app " + triggerApp.getNickname());

                                                createdPropertyTrigger.createApp(triggerApp,
                                                        new Response.Listener<AylaPropertyTriggerApp>() {
                                                            @Override
                                                            public void onResponse(AylaPropertyTriggerApp createdTriggerApp) {

                                                                AylaLog.w(LOG_TAG, "createApp->onResponse: trigger app created");

                                                                final String propName = property.getDisplayName();
                                                                final String triggerNickname = createdPropertyTrigger.getPropertyNickname();

                                                                // Only triggers of a configured property whose
                                                                // nickname holds its base name are recorded; any
                                                                // other app response still counts toward
                                                                // appsAnswered.
                                                                if (_propertyNotificationsMap.containsKey(propName) && triggerNickname.contains(_propertyNotificationsMap.get(propName).getBaseName())) {

                                                                    if (triggerNickname.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {

                                                                        if (_oldSmsPropertyTrigger == null) {
                                                                            _oldSmsPropertyTrigger = _propertyNotificationsMap.get(propName).getSmsTrigger();
                                                                        }

                                                                        _propertyNotificationsMap.get(propName).setSmsTrigger(createdPropertyTrigger);
                                                                        _propertyNotificationsMap.get(propName).setSmsState(createdPropertyTrigger.getActive());
                                                                        triggerRecorded[0] = true;
                                                                    }
                                                                    else if (triggerNickname.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {

                                                                        if (_oldPushPropertyTrigger == null) {
                                                                            _oldPushPropertyTrigger = _propertyNotificationsMap.get(propName).getEmailTrigger();
                                                                        }
                                                                        _propertyNotificationsMap.get(propName).setEmailTrigger(createdPropertyTrigger);
                                                                        _propertyNotificationsMap.get(propName).setEmailState(createdPropertyTrigger.getActive());
                                                                        triggerRecorded[0] = true;
                                                                    }
                                                                    else if (triggerNickname.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {

                                                                        if (_oldPushPropertyTrigger == null) {
                                                                            _oldPushPropertyTrigger = _propertyNotificationsMap.get(propName).getPushTrigger();
                                                                        }

                                                                        _propertyNotificationsMap.get(propName).setPushTrigger(createdPropertyTrigger);
                                                                        _propertyNotificationsMap.get(propName).setPushState(createdPropertyTrigger.getActive());
                                                                        triggerRecorded[0] = true;
                                                                    }
                                                                    else {
                                                                        AylaLog.e(LOG_TAG, "createApp->onResponse: trigger app created for invalid property trigger " + triggerNickname);
                                                                    }
                                                                }

                                                                // Every app response but the last returns here.
                                                                // Example: a trigger with 2 apps: the first response
                                                                // makes appsAnswered 1 < 2 and returns; the second
                                                                // makes it 2 and finishes the trigger, counting it
                                                                // as created if either response recorded it.
                                                                if (++appsAnswered[0] < appsToAnswer) {
                                                                    return;
                                                                }
                                                                _creationsAttempted++;
                                                                if (triggerRecorded[0]) {
                                                                    _successfullyCreatedNotifications++;
                                                                }

                                                                // Example: one property and one trigger: after its
                                                                // last app answers, properties 1 >= 1 and creations
                                                                // 1 >= 1, so the listener receives true if the
                                                                // trigger was recorded.
                                                                if ((_propertiesAttemptedForCreating >= notifiable_properties_count) && (_creationsAttempted >= expected_notifications_count)) {
                                                                    _setTheTimer(false, null);
                                                                    AylaLog.w(LOG_TAG, "createAllNotifications: attempted " + _creationsAttempted + ", " + _successfullyCreatedNotifications + " notifications created");
                                                                    listener.onNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count);
                                                                }
                                                            }
                                                        },
                                                        new ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(AylaError error) {

                                                                try {
                                                                    AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, error " + error.getDetailMessage());
                                                                } catch (NullPointerException e) {
                                                                    AylaLog.e(LOG_TAG, "createApp->onErrorResponse: failed to create trigger app, no error info");
                                                                }

                                                                // remove the trigger that was left without an app
                                                                property.deleteTrigger(propertyTrigger,
                                                                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                            @Override
                                                                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                            }
                                                                        },
                                                                        new ErrorListener() {
                                                                            @Override
                                                                            public void onErrorResponse(AylaError error) {
                                                                            }
                                                                        }
                                                                );

                                                                // A failed app still advances appsAnswered, so a
                                                                // trigger with one failing app out of two finishes
                                                                // on the later response, recorded or not depending
                                                                // on the successful app.
                                                                if (++appsAnswered[0] < appsToAnswer) {
                                                                    return;
                                                                }
                                                                _creationsAttempted++;
                                                                if (triggerRecorded[0]) {
                                                                    _successfullyCreatedNotifications++;
                                                                }
                                                                if ((_propertiesAttemptedForCreating >= notifiable_properties_count) && (_creationsAttempted >= expected_notifications_count)) {
                                                                    _setTheTimer(false, null);
                                                                    AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                                                    listener.onNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count ? true : false);
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                    },
                                    new ErrorListener() {
                                        @Override
                                        public void onErrorResponse(AylaError error) {
                                            try {
                                                AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, error " + error.getDetailMessage());
                                            } catch (NullPointerException e) {
                                                AylaLog.e(LOG_TAG, "createTrigger->onErrorResponse: failed to create property trigger, no error info");
                                            }

                                            // A failed trigger finishes at once without waiting
                                            // for apps, since none were requested, and is never
                                            // counted as created.
                                            _creationsAttempted++;

                                            if ((_propertiesAttemptedForCreating >= notifiable_properties_count) && (_creationsAttempted >= expected_notifications_count)) {
                                                _setTheTimer(false, null);
                                                AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                                                listener.onNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count ? true : false);
                                            }
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void onErrorSettingTriggers(String message) {

                        // A property without a trigger set counts both as handled and as one
                        // finished creation, so a device whose one notifiable property has no
                        // email contact receives false at once.
                        _propertiesAttemptedForCreating++;

                        AylaLog.e(LOG_TAG, "onErrorSettingTriggers: " + message);
                        _creationsAttempted++;

                        if ((_propertiesAttemptedForCreating >= notifiable_properties_count) && (_creationsAttempted >= expected_notifications_count)) {
                            _setTheTimer(false, null);
                            AylaLog.w(LOG_TAG, "createAllNotifications: " + _successfullyCreatedNotifications + " notifications created");
                            listener.onNotificationsCreated(_successfullyCreatedNotifications == expected_notifications_count ? true : false);
                        }
                    }
                });

            }
        }
    }

    /**
     * Formats each template trigger as its nickname, "={", its apps' nicknames each followed by ",
     * ", and "}" on its own line; e.g. a trigger with two contacts ends in "={Email, Email, }".
     * Used only in a log line.
     */
    private static String propertyAndAppTriggersMapToString(HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap) {

        StringBuilder mapAsString = new StringBuilder();
        for (AylaPropertyTrigger propertyTrigger : propertyAndAppTriggersMap.keySet()) {
            mapAsString.append(propertyTrigger.getPropertyNickname()).append("={");
            for (AylaPropertyTriggerApp propertyTriggerApp : propertyAndAppTriggersMap.get(propertyTrigger)) {
                mapAsString.append(propertyTriggerApp.getNickname()).append(", ");
            }
            mapAsString.append("}\n");
        }
        return mapAsString.toString();
    }

    /**
     * setPropertyAndAppTrigger calls exactly one of these methods, synchronously, before it
     * returns.
     */
    private interface setPropertyAndAppTriggersListener {
        void onTriggersSet(HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap);
        void onErrorSettingTriggers(String message);
    }

    /**
     * Builds, without sending anything, the triggers and apps a property should have: templates
     * that the create methods later submit. Only error_code is handled, getting one email trigger
     * that fires for values of 1 or more with one email app per non-null contact; any other
     * configured property, or error_code without an email contact, ends in onErrorSettingTriggers.
     */
    private static void setPropertyAndAppTrigger(@NonNull AylaDevice device, @NonNull AylaProperty property, boolean setActive, setPropertyAndAppTriggersListener listener) {
        AylaLog.w(LOG_TAG, "setPropertyAndAppTrigger: ");

        // An unconfigured property fails before anything is built.
        if (!_propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "setPropertyAndAppTrigger: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onErrorSettingTriggers(property.getDisplayName() + " is not a configured notifiable property");
        }
        else {
            // Needed for the email template's localized strings; it must be non-null when the
            // email branch runs.
            final Activity activity = MainActivity.getInstance();

            // All three templates get the device nickname, base type and requested active flag,
            // but only the email one is filled further and put into the map.
            AylaPropertyTrigger propertySmsTrigger = new AylaPropertyTrigger();
            AylaPropertyTrigger propertyPushTrigger = new AylaPropertyTrigger();
            AylaPropertyTrigger propertyEmailTrigger = new AylaPropertyTrigger();

            propertySmsTrigger.setDeviceNickname(device.getDsn());
            propertySmsTrigger.setBaseType(property.getBaseType());
            propertySmsTrigger.setActive(setActive);

            propertyPushTrigger.setDeviceNickname(device.getDsn());
            propertyPushTrigger.setBaseType(property.getBaseType());
            propertyPushTrigger.setActive(setActive);

            propertyEmailTrigger.setDeviceNickname(device.getDsn());
            propertyEmailTrigger.setBaseType(property.getBaseType());
            propertyEmailTrigger.setActive(setActive);


            HashMap<AylaPropertyTrigger, List<AylaPropertyTriggerApp>> propertyAndAppTriggersMap = new HashMap<>();

            // Matched by display name, the same text used as the map key.
            if (property.getDisplayName().equals("error_code")) {

                String trigger_type;
                String compare_type;
                String compare_value;

                // fire when the error code is 1 or higher
                trigger_type = "compare_absolute";
                compare_type = ">=";
                compare_value = "1";

                // haveValidEmailContacts needs at least one contact with a non-empty email address
                // in the list filled by fetchContacts; before fetchContacts has run the list is
                // empty and no trigger is built.
                if (CREATE_EMAIL_NOTIFICATIONS && haveValidEmailContacts()) {
                    List<AylaPropertyTriggerApp> propertyTriggerApps = new ArrayList<>();
                    propertyEmailTrigger.setTriggerType(trigger_type);
                    propertyEmailTrigger.setCompareType(compare_type);
                    propertyEmailTrigger.setValue(compare_value);
                    // Replaces the plain DSN set above with a prefixed one, so a DSN X becomes
                    // "dn_X".
                    propertyEmailTrigger.setDeviceNickname("dn_" + device.getDsn());
                    // The nickname is exactly the base name, which the fetch, update and state
                    // methods later recognise by substring.
                    propertyEmailTrigger.setPropertyNickname(_propertyNotificationsMap.get(property.getDisplayName()).getBaseName());
                    AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
                    // Set the id of the email template
                    emailTemplate.setEmailTemplateId("error_notification_" + LocaleUtils.getDefaultLangaugeCode());
                    // Set the subject of the email
                    emailTemplate.setEmailSubject(activity.getString(R.string.error_notification_email_subject));
                    // Set the body of the email
                    emailTemplate.setEmailBodyHtml(activity.getString(R.string.error_notification_email_body));

                    // One app is made per non-null entry in the contact list, including entries without an
                    // email address; haveValidEmailContacts only requires that one entry has an
                    // address.
                    for (AylaContact contact : getContactList())
                    {
                        // A null entry, such as a missing owner contact at index 0, is skipped;
                        // every other entry gets its own app.
                        if (contact == null) {
                            continue;
                        }
                        // Create an email trigger app for each contact
                        AylaPropertyTriggerApp appEmailTrigger = new AylaPropertyTriggerApp();
                        // Every app shares the one template object built above.
                        appEmailTrigger.setEmailTemplate(emailTemplate);
                        appEmailTrigger.setNickname(AppTriggerType.EMAIL.stringValue());
                        appEmailTrigger.configureAsEmail(contact, property.getDisplayName(), contact.getFirstname(), emailTemplate);
                        propertyTriggerApps.add(appEmailTrigger);
                    }

                    // Example: an owner contact and one additional contact give a trigger mapped
                    // to two apps.
                    propertyAndAppTriggersMap.put(propertyEmailTrigger, propertyTriggerApps);
                }
                else {
                    AylaLog.e(LOG_TAG, "setPropertyAndAppTriggerForPurifier: email triggers not set for " + property.getDisplayName() + ", no valid email contacts found");
                }
            }


            // An empty map is reported as an error, so the create methods never submit a trigger
            // set without triggers.
            if (propertyAndAppTriggersMap.isEmpty()) {
                listener.onErrorSettingTriggers("no property triggers or trigger apps were set");
            }
            else {
                listener.onTriggersSet(propertyAndAppTriggersMap);
            }
        }
    }

    /**
     * Filled by the create methods with the trigger an entry held before a newly created trigger
     * replaced it, and cleared each time a trigger is created.
     */
    private static AylaPropertyTrigger _oldSmsPropertyTrigger = null;
    private static AylaPropertyTrigger _oldEmailPropertyTrigger = null;
    private static AylaPropertyTrigger _oldPushPropertyTrigger = null;

    /**
     * True if any non-null contact has a non-empty phone number; a null or empty list gives false.
     * createDeviceNotificationApp calls it before building an SMS app.
     */
    private static boolean haveValidSmsContacts() {
        if ((_contactList == null) || (_contactList.isEmpty())) {
            return false;
        }
        else {
            for (AylaContact contact : _contactList) {
                if ((contact != null) && (contact.getPhoneNumber() != null) && (!contact.getPhoneNumber().isEmpty())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same scan as haveValidSmsContacts, over email addresses; it gates the email trigger in
     * setPropertyAndAppTrigger.
     */
    private static boolean haveValidEmailContacts() {
        if ((_contactList == null) || (_contactList.isEmpty())) {
            return false;
        }
        else {
            for (AylaContact contact : _contactList) {
                if ((contact != null) && (contact.getEmail() != null) && (!contact.getEmail().isEmpty())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Fetches each notifiable property's triggers and sends a delete for each non-null one whose
     * nickname lacks "IOS". The listener is called when every property's list has arrived, without
     * waiting for the deletes, so the result reflects only whether the last property to answer had
     * triggers, and the logged count includes only deletes already confirmed.
     */
    public static void clearAllNotifications(@NonNull final FujitsuDevice fujitsuDevice, final clearAllNotificationsListener listener) {

        final AylaProperty[] notifiableProperties = fujitsuDevice.getNotifiableProperties();
        final int notifiable_properties_count = fujitsuDevice.getNotifiableProperties().length;
        final int expected_notifications_count = notifiable_properties_count * 1;

        // No notifiable properties: false at once, with no timer.
        if (expected_notifications_count < 1) {
            listener.onAllNotificationsCleared(false);
        }
        else {
            AylaLog.w(LOG_TAG, "clearAllNotifications: expecting at least " + expected_notifications_count + " notifications to be removed");

            _setTheTimer(true, listener);

            _propertiesAttemptedForClearing = 0;
            _removalsAttempted = 0;
            _successfullyClearedNotifications = 0;
            for (final AylaProperty property : notifiableProperties) {
                property.fetchTriggers(
                        new Response.Listener<AylaPropertyTrigger[]>() {
                            @Override
                            public void onResponse(AylaPropertyTrigger[] response) {

                                // Counted per property response; the listener decision uses only
                                // this tally.
                                _propertiesAttemptedForClearing++;

                                if ((response != null) && (response.length > 0)) {

                                    for (AylaPropertyTrigger trigger : response) {

                                        // A null entry counts as a handled removal but not a
                                        // cleared one.
                                        if (trigger != null) {

                                            final String triggerNickname = trigger.getPropertyNickname();

                                            // iOS property triggers are left untouched
                                            if (!triggerNickname.contains("IOS")) {

                                                AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: deleting property trigger " + triggerNickname);

                                                property.deleteTrigger(trigger,
                                                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                            @Override
                                                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                // Both tallies only feed the log; the listener
                                                                // decision does not wait for them.
                                                                _removalsAttempted++;
                                                                _successfullyClearedNotifications++;

                                                                // A nickname without an sms, androidpush or email
                                                                // marker is still deleted; it is only logged as
                                                                // unknown.
                                                                if (!triggerNickname.contains(AppTriggerType.SMS.stringValue().toLowerCase()) &&
                                                                        !triggerNickname.contains(AppTriggerType.PUSH.stringValue().toLowerCase()) &&
                                                                        !triggerNickname.contains(AppTriggerType.EMAIL.stringValue().toLowerCase()))
                                                                {
                                                                    AylaLog.e(LOG_TAG, "deleteTrigger->onResponse: deleted unknown trigger " + triggerNickname);
                                                                } else
                                                                {
                                                                    AylaLog.w(LOG_TAG, "deleteTrigger->onResponse: deleted the trigger");
                                                                }
                                                            }
                                                        },
                                                        new ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(AylaError error) {
                                                                try {
                                                                    AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: failed to delete trigger, stale triggers now exist, error " + error.getDetailMessage());
                                                                } catch (NullPointerException e) {
                                                                    AylaLog.e(LOG_TAG, "deleteTrigger->onErrorResponse: failed to delete trigger, stale triggers now exist, no error info");
                                                                }

                                                                _removalsAttempted++;
                                                            }
                                                        }
                                                );
                                            }
                                            else {
                                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: ignoring IOS property trigger " + triggerNickname);
                                            }
                                        }
                                        else {
                                            _removalsAttempted++;
                                        }
                                    }

                                    // Example: two properties, the first with triggers and the
                                    // second with an empty list: if the second answers last, false
                                    // is reported; if the first answers last, true. With one
                                    // property the result is true whenever it had any triggers.
                                    if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                                        _setTheTimer(false, null);
                                        AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                                        listener.onAllNotificationsCleared(true);
                                    }
                                }
                                else {
                                    AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: for property no triggers found to delete");

                                    if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                                        _setTheTimer(false, null);
                                        AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                                        listener.onAllNotificationsCleared(false);
                                    }
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {

                                // A failed fetch counts its property as answered and reports false
                                // if it was the last to answer.
                                _propertiesAttemptedForClearing++;

                                try {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                    MakeToast.makeToastString(error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                                }

                                if (_propertiesAttemptedForClearing >= notifiable_properties_count) {
                                    _setTheTimer(false, null);
                                    AylaLog.w(LOG_TAG, "clearAllNotifications: " + _successfullyClearedNotifications + " notifications removed");
                                    listener.onAllNotificationsCleared(false);
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * cleared is true when the last property to answer returned triggers; delete outcomes are not
     * part of it.
     */
    public interface clearAllNotificationsListener {
        void onAllNotificationsCleared(boolean cleared);
    }

    /**
     * Finds the triggers of one configured property whose nickname holds both the base name and
     * the wanted type's lowercase value, sets each one's active flag and sends an update. An
     * update response stores the flag the service returned into the entry and reports. Example:
     * enabling EMAIL for error_code matches a trigger nicknamed with the base name, because the
     * base name contains "email".
     */
    public static void updateSingleNotification(FujitsuDevice fujitsuDevice, final String propertyName, final FujitsuNotificationsHelper.AppTriggerType appTriggerType, final boolean enable, final FujitsuNotificationsHelper.updateNotificationsListener listener) {

        if ((fujitsuDevice == null) || (propertyName == null) || (appTriggerType == null)) {
            AylaLog.w(LOG_TAG, "updateSingleNotification: required params missing");
            // Every rejection passes enable back so the caller knows which change failed.
            listener.onNotificationsUpdated(false, enable);
        }
        else if (!Arrays.asList(fujitsuDevice.getNotifiablePropertyNames()).contains(propertyName)) {
            // Rejected when the device does not list the name as notifiable; this is checked
            // before the map, so a configured name the device does not list fails here.
            AylaLog.e(LOG_TAG, "updateSingleNotification: " + propertyName + " is not a notifiable property");
            listener.onNotificationsUpdated(false, enable);
        }
        else if (!_propertyNotificationsMap.containsKey(propertyName)) {
            AylaLog.e(LOG_TAG, "updateSingleNotification: " + propertyName + " is not a configured notifiable property");
            listener.onNotificationsUpdated(false, enable);
        }
        else {
            // Armed after the checks, so the rejections above never leave a timer running.
            _setTheTimer(true, listener);

            AylaLog.w(LOG_TAG, "updateSingleNotification: " + (enable ? "enabling '" + appTriggerType.stringValue() + "' notification for '" : "disabling '" + appTriggerType.stringValue() + "' notification for '") + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn());

            // Reset per call; _propertyTriggersChecked is shared with fetchSingleNotification.
            _propertyTriggersChecked = 0;
            _updatedNotification = false;

            final AylaProperty notifiableProperty = fujitsuDevice.getDevice().getProperty(propertyName);
            notifiableProperty.fetchTriggers(
                    new Response.Listener<AylaPropertyTrigger[]>() {
                        @Override
                        public void onResponse(AylaPropertyTrigger[] response) {

                            if ((response != null) && (response.length > 0)) {
                                final int expectedPropertyTriggersToBeChecked = response.length;

                                for (AylaPropertyTrigger trigger : response) {

                                    _propertyTriggersChecked++;

                                    final String triggerNickname = trigger.getPropertyNickname();
                                    if (triggerNickname.contains(_propertyNotificationsMap.get(propertyName).getBaseName()) &&
                                        triggerNickname.contains(appTriggerType.stringValue().toLowerCase()))
                                    {
                                        AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: updating property trigger " + triggerNickname + " to " + (enable ? "active" : "inactive"));

                                        // The local trigger object is changed before the request,
                                        // so it carries the new flag even if the update fails.
                                        trigger.setActive(enable);

                                        notifiableProperty.updateTrigger(trigger,
                                                new Response.Listener<AylaPropertyTrigger>() {
                                                    @Override
                                                    public void onResponse(AylaPropertyTrigger updatedTrigger) {

                                                        final String propertyNickname = updatedTrigger.getPropertyNickname();

                                                        // Only a returned trigger still named for the wanted
                                                        // type updates the entry and reports.
                                                        if (propertyNickname.contains(appTriggerType.stringValue().toLowerCase())) {

                                                            if (propertyNickname.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                                _propertyNotificationsMap.get(propertyName).setSmsState(updatedTrigger.getActive());
                                                            } else if (propertyNickname.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                                _propertyNotificationsMap.get(propertyName).setEmailState(updatedTrigger.getActive());
                                                            } else if (propertyNickname.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                                _propertyNotificationsMap.get(propertyName).setPushState(updatedTrigger.getActive());
                                                            }

                                                            // getActive() is compared with equals against the
                                                            // boxed enable, so the result is true only when the
                                                            // service echoes the requested state; a mismatch
                                                            // stores the returned flag and leaves the result
                                                            // false.
                                                            if (updatedTrigger.getActive().equals(enable)) {
                                                                _updatedNotification = true;
                                                                AylaLog.w(LOG_TAG, "updateTrigger->onResponse: set to " + updatedTrigger.getActive() + " for " + appTriggerType.stringValue());
                                                            } else {
                                                                AylaLog.e(LOG_TAG, "updateTrigger->onResponse: failed to set trigger to " + enable + " for " + appTriggerType.stringValue());
                                                            }

                                                            // Each matching trigger's response reports on its
                                                            // own, so with two matching triggers the listener
                                                            // can be called twice.
                                                            _setTheTimer(false, null);
                                                            listener.onNotificationsUpdated(_updatedNotification, enable);
                                                        }
                                                    }
                                                },
                                                new ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(AylaError error) {
                                                        _notificationsAttempted++;

                                                        try {
                                                            AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: " + error.getDetailMessage());
                                                            MakeToast.makeToastString(error.getDetailMessage());
                                                        } catch (NullPointerException e) {
                                                            AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: error information not available");
                                                        }

                                                        // When this callback runs after the trigger loop,
                                                        // _propertyTriggersChecked equals the trigger total,
                                                        // so a failed update reports the flag as it stands,
                                                        // false unless another trigger's update already set
                                                        // it.
                                                        if (_propertyTriggersChecked >= expectedPropertyTriggersToBeChecked) {
                                                            AylaLog.w(LOG_TAG, "updateTrigger->onErrorResponse: " + appTriggerType.stringValue() + (_updatedNotification ? " updated" : "not updated"));
                                                            _setTheTimer(false, null);
                                                            listener.onNotificationsUpdated(_updatedNotification, enable);
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                            else {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no triggers found to update");
                                _setTheTimer(false, null);
                                listener.onNotificationsUpdated(false, enable);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {

                            try {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                MakeToast.makeToastString(error.getDetailMessage());
                            } catch (NullPointerException e) {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                            }

                            _setTheTimer(false, null);
                            listener.onNotificationsUpdated(false, enable);
                        }
                    }
            );
        }
    }

    /**
     * Like updateSingleNotification but for several app types at once and without a timeout: each
     * pair of a trigger and a type whose lowercase value the nickname contains gets one update
     * request. The listener is called once the answered updates reach the number of types, with
     * true if every answered update came back with a recognised type marker.
     */
    public static void updateNotifications(@NonNull FujitsuDevice fujitsuDevice, @NonNull final AylaProperty property, final boolean enable, @NonNull final AppTriggerType[] triggerTypes, final updateNotificationsListener listener) {

        if (!Arrays.asList(fujitsuDevice.getNotifiablePropertyNames()).contains(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "updateNotifications: " + property.getDisplayName() + " is not a notifiable property");
            listener.onNotificationsUpdated(false, enable);
        }
        else if (!_propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "updateNotifications: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onNotificationsUpdated(false, enable);
        }
        else {
            // Example: types {EMAIL} and one trigger nicknamed with the base name: one update is
            // sent, answered 1 >= 1 and recognised 1 == 1, so the listener gets (true, enable).
            final int expectedNotificationsToBeUpdated = triggerTypes.length;

            AylaLog.w(LOG_TAG, "updateNotifications: " + (enable ? "enabling " + expectedNotificationsToBeUpdated + " notifications for " : "disabling " + expectedNotificationsToBeUpdated + " notifications for ") + property.getDisplayName());

            // Reset before the fetch; _notificationsAttempted is shared with fetchNotifications
            // and countPropertyNotifications.
            _notificationsAttempted = 0;
            _successfullyUpdatedNotifications = 0;
            property.fetchTriggers(
                    new Response.Listener<AylaPropertyTrigger[]>() {
                        @Override
                        public void onResponse(AylaPropertyTrigger[] response) {

                            if ((response != null) && (response.length > 0)) {

                                boolean found_matching_trigger = false;
                                final String propName = property.getDisplayName();

                                for (AylaPropertyTrigger trigger : response) {

                                    final String triggerNickname = trigger.getPropertyNickname();
                                    // The type loop sits inside the trigger loop, so a nickname
                                    // holding two type markers gets two update requests for the
                                    // same trigger.
                                    for (AppTriggerType type : triggerTypes) {

                                        if (triggerNickname.contains(_propertyNotificationsMap.get(propName).getBaseName()) &&
                                                triggerNickname.contains(type.stringValue().toLowerCase()))
                                        {
                                            found_matching_trigger = true;

                                            AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: updating property trigger " + triggerNickname + " to " + (enable ? "active" : "inactive"));

                                            trigger.setActive(enable);

                                            property.updateTrigger(trigger,
                                                new Response.Listener<AylaPropertyTrigger>() {
                                                    @Override
                                                    public void onResponse(AylaPropertyTrigger updatedTrigger) {

                                                        _notificationsAttempted++;

                                                        final String propertyNickname = updatedTrigger.getPropertyNickname();

                                                        // Counted as updated whenever the returned nickname
                                                        // carries a type marker; whether the flag took
                                                        // effect is only logged below.
                                                        if (propertyNickname.contains(AppTriggerType.SMS.stringValue().toLowerCase())) {
                                                            _propertyNotificationsMap.get(propName).setSmsState(updatedTrigger.getActive());
                                                            _successfullyUpdatedNotifications++;
                                                        } else if (propertyNickname.contains(AppTriggerType.EMAIL.stringValue().toLowerCase())) {
                                                            _successfullyUpdatedNotifications++;
                                                            _propertyNotificationsMap.get(propName).setEmailState(updatedTrigger.getActive());
                                                        } else if (propertyNickname.contains(AppTriggerType.PUSH.stringValue().toLowerCase())) {
                                                            _successfullyUpdatedNotifications++;
                                                            _propertyNotificationsMap.get(propName).setPushState(updatedTrigger.getActive());
                                                        }

                                                        if (updatedTrigger.getActive().equals(enable)) {
                                                            AylaLog.w(LOG_TAG, "updateTrigger->onResponse: set to " + updatedTrigger.getActive());
                                                        } else {
                                                            AylaLog.e(LOG_TAG, "updateTrigger->onResponse: failed to set trigger to " + enable);
                                                        }

                                                        if (_notificationsAttempted >= expectedNotificationsToBeUpdated) {
                                                            listener.onNotificationsUpdated(_notificationsAttempted == _successfullyUpdatedNotifications, enable);
                                                        }
                                                    }
                                                },
                                                new ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(AylaError error) {
                                                        // A failed update counts as answered but not
                                                        // updated, so the run ends with false.
                                                        _notificationsAttempted++;

                                                        try {
                                                            AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: " + error.getDetailMessage());
                                                            MakeToast.makeToastString(error.getDetailMessage());
                                                        } catch (NullPointerException e) {
                                                            AylaLog.e(LOG_TAG, "updateTrigger->onErrorResponse: error information not available");
                                                        }

                                                        if (_notificationsAttempted >= expectedNotificationsToBeUpdated) {
                                                            listener.onNotificationsUpdated(_notificationsAttempted == _successfullyUpdatedNotifications, enable);
                                                        }
                                                    }
                                                }
                                            );
                                        }
                                    }
                                }

                                // No trigger matched any type: false, and no update was sent.
                                if (!found_matching_trigger) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no matching trigger found to update");
                                    listener.onNotificationsUpdated(false, enable);
                                }
                            }
                            else {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no triggers found to update");
                                listener.onNotificationsUpdated(false, enable);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {

                            try {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                MakeToast.makeToastString(error.getDetailMessage());
                            } catch (NullPointerException e) {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                            }

                            listener.onNotificationsUpdated(false, enable);
                        }
                    }
            );
        }
    }

    /**
     * updated reports the operation's outcome; enabled echoes the requested state, also on
     * failure.
     */
    public interface updateNotificationsListener {
        void onNotificationsUpdated(boolean updated, boolean enabled);
    }

    /**
     * found is false when no trigger matched or the fetch failed, and active is then false too.
     */
    public interface getNotificationStateListener {
        void onNotificationStateAcquired(boolean found, boolean active);
    }

    /**
     * For each trigger carrying the base name and the type's lowercase string value, reports found = true
     * with that trigger's active flag and stores the flag in the map. With several matching
     * triggers the listener is called once per match; with none, it is called once with (false,
     * false).
     */
    public static void getNotificationState(@NonNull FujitsuDevice fujitsuDevice, @NonNull final AylaProperty property, @NonNull final AppTriggerType triggerType, final getNotificationStateListener listener) {

        if (!Arrays.asList(fujitsuDevice.getNotifiablePropertyNames()).contains(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "getNotificationState: " + property.getDisplayName() + " is not a notifiable property");
            listener.onNotificationStateAcquired(false, false);
        }
        else if (!_propertyNotificationsMap.containsKey(property.getDisplayName())) {
            AylaLog.e(LOG_TAG, "getNotificationState: " + property.getDisplayName() + " is not a configured notifiable property");
            listener.onNotificationStateAcquired(false, false);
        }
        else {
            AylaLog.w(LOG_TAG, "getNotificationState: for property " + property.getDisplayName());

            property.fetchTriggers(
                    new Response.Listener<AylaPropertyTrigger[]>() {
                        @Override
                        public void onResponse(AylaPropertyTrigger[] response) {

                            final String propName = property.getDisplayName();

                            if ((response != null) && (response.length > 0)) {
                                boolean found_matching_trigger = false;
                                for (AylaPropertyTrigger trigger : response) {
                                    // Null entries in the list are logged and skipped.
                                    if (trigger != null) {
                                        final String triggerNickname = trigger.getPropertyNickname();
                                        if (triggerNickname.contains(_propertyNotificationsMap.get(propName).getBaseName())) {

                                            AylaLog.w(LOG_TAG, "fetchTriggers->onResponse: trigger " + triggerNickname + (trigger.getActive() ? " is active" : "is inactive"));

                                            // Example: EMAIL with a nickname equal to the base
                                            // name matches, so the email state becomes that
                                            // trigger's active flag and the listener receives
                                            // (true, that flag).
                                            if (triggerNickname.contains(triggerType.stringValue().toLowerCase())) {
                                                found_matching_trigger = true;

                                                if (triggerType.equals(AppTriggerType.SMS)) {
                                                    _propertyNotificationsMap.get(propName).setSmsState(trigger.getActive());
                                                }

                                                else if (triggerType.equals(AppTriggerType.EMAIL)) {
                                                    _propertyNotificationsMap.get(propName).setEmailState(trigger.getActive());
                                                }

                                                else if (triggerType.equals(AppTriggerType.PUSH)) {
                                                    _propertyNotificationsMap.get(propName).setPushState(trigger.getActive());
                                                }

                                                else {
                                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: fetched trigger is unsupported trigger type");
                                                }

                                                listener.onNotificationStateAcquired(true, trigger.getActive());
                                            }
                                        }
                                    }
                                    else {
                                        AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: fetched trigger is null");
                                    }
                                }

                                if (!found_matching_trigger) {
                                    AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no matching triggers found");
                                    listener.onNotificationStateAcquired(false, false);
                                }
                            }
                            else {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onResponse: no triggers found");
                                listener.onNotificationStateAcquired(false, false);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            try {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: " + error.getDetailMessage());
                                MakeToast.makeToastString(error.getDetailMessage());
                            } catch (NullPointerException e) {
                                AylaLog.e(LOG_TAG, "fetchTriggers->onErrorResponse: error information not available");
                            }

                            listener.onNotificationStateAcquired(false, false);
                        }
                    }
            );
        }
    }


    /**
     * Rebuilds the device notification map from the service: for every connection lost or restore
     * notification it fetches the apps and keeps the SMS and push ones. Progress is counted in app
     * slots, two per notification type, so a complete device gives 4; each fetched notification
     * adds its 2 slots when its apps answer, and each missing type adds 2 once the list has been
     * scanned. The listener gets true only when the qualifying apps found equal the slots counted.
     */
    public static void fetchDeviceNotifications(@NonNull FujitsuDevice fujitsuDevice, final fetchDeviceNotificationsListener listener) {

        final AylaDevice device = fujitsuDevice.getDevice();
        // 2 notification types times 2 app types gives 4.
        final int expected_device_notifications = DeviceNotificationTypes.values().length * DeviceNotificationAppTypes.values().length;
        AylaLog.w(LOG_TAG, "fetchDeviceNotifications: expecting " + expected_device_notifications + " device notifications");

        // Cleared first so the map reflects only this fetch; the create, remove and update methods
        // read it afterwards.
        _deviceNotificationsMap.clear();

        _successfullyFetchedDeviceNotifications = 0;
        _attemptedDeviceNotifications = 0;
        device.fetchNotifications(
                new Response.Listener<AylaDeviceNotification[]>() {
                    @Override
                    public void onResponse(AylaDeviceNotification[] notifications) {

                        boolean found_device_notification = false;
                        int qualifying_device_notifications = 0;

                        // Only the two connection types qualify; any other notification is ignored
                        // and not put into the map.
                        for (final AylaDeviceNotification notification : notifications) {

                            String deviceNotificationType = notification.getNotificationType().stringValue();
                            if (deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) || deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                                AylaLog.w(LOG_TAG, "onResponse: found qualifying device notification [" + deviceNotificationType + "]");
                                found_device_notification = true;
                                qualifying_device_notifications++;

                                notification.fetchApps(
                                        new Response.Listener<AylaDeviceNotificationApp[]>() {
                                            @Override
                                            public void onResponse(AylaDeviceNotificationApp[] response) {

                                                boolean found_notification_app = false;
                                                List<AylaDeviceNotificationApp> attachedNotificationApps = new ArrayList<>();
                                                // one device notification accounts for two notification apps
                                                _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2;

                                                // Example: a notification with an SMS app, a push
                                                // app and an app of another type keeps the first two
                                                // and adds 2 to the fetched tally.
                                                for (AylaDeviceNotificationApp notificationApp : response) {

                                                    String notificationAppType = notificationApp.getNotificationType().stringValue();
                                                    if (notificationAppType.equals(DeviceNotificationAppTypes.Sms.stringValue()) || notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                                                        found_notification_app = true;
                                                        AylaLog.w(LOG_TAG, "onResponse: found qualifying notification app [" + notificationAppType + "] for [" + deviceNotificationType + "]");

                                                        attachedNotificationApps.add(notificationApp);

                                                        _successfullyFetchedDeviceNotifications++;
                                                    }
                                                }

                                                // A notification without qualifying apps is stored
                                                // with a null list, which the readers of the map
                                                // check for.
                                                if (!attachedNotificationApps.isEmpty()) {
                                                    _deviceNotificationsMap.put(notification, attachedNotificationApps);
                                                } else {
                                                    _deviceNotificationsMap.put(notification, null);
                                                }

                                                // Example: both notifications present, each with SMS
                                                // and push: 2 + 2 = 4 slots attempted and 4 apps
                                                // fetched, so true. Only ConnectionLost present with
                                                // an SMS app: the missing type adds 2 after the scan
                                                // and the response adds 2, so 4 attempted against 1
                                                // fetched gives false.
                                                if (_attemptedDeviceNotifications >= expected_device_notifications) {
                                                    if (!found_notification_app) {
                                                        AylaLog.w(LOG_TAG, "fetchDeviceNotifications: no qualifying notification apps found");
                                                    }
                                                    else {
                                                        AylaLog.w(LOG_TAG, "fetchDeviceNotifications: " + _successfullyFetchedDeviceNotifications + " device notifications fetched");
                                                    }
                                                    listener.onDeviceNotificationsFetched(_attemptedDeviceNotifications == _successfullyFetchedDeviceNotifications ? true : false);
                                                }
                                            }
                                        },
                                        new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                try {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                                }
                                                // A failed app fetch still fills both slots of its
                                                // notification, so the total can be reached; it
                                                // reports false if it is the last.
                                                _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2;
                                                if (_attemptedDeviceNotifications >= expected_device_notifications) {
                                                    listener.onDeviceNotificationsFetched(false);
                                                }
                                            }
                                        }
                                );
                            }
                        }

                        // A connection notification that does not exist counts as attempted for both of its apps.
                        _attemptedDeviceNotifications += (DeviceNotificationTypes.values().length - qualifying_device_notifications) * DeviceNotificationAppTypes.values().length;

                        // No connection notification at all: false at once; the slot tally is not
                        // used.
                        if (!found_device_notification) {
                            AylaLog.e(LOG_TAG, "onResponse: no qualifying device notifications found");
                            listener.onDeviceNotificationsFetched(false);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        try {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                        }
                        listener.onDeviceNotificationsFetched(false);
                    }
                }
        );
    }

    public interface fetchDeviceNotificationsListener {
        void onDeviceNotificationsFetched(boolean fetched);
    }

    // Device notifications mapped to their attached notification apps
    private static Map<AylaDeviceNotification,List<AylaDeviceNotificationApp>> _deviceNotificationsMap = new HashMap<>();
    /**
     * Returns the live map that fetchDeviceNotifications fills and the create, remove and update
     * methods change.
     */
    public static Map<AylaDeviceNotification,List<AylaDeviceNotificationApp>> get_deviceNotificationsMap() {
        return _deviceNotificationsMap;
    }

    /**
     * Logs each notification's type and, for each kept app, its type, the SMS contact id or push
     * registration id, and the message; a null or empty list is logged as null.
     */
    public static void showDeviceNotificationsMap() {
        if (!_deviceNotificationsMap.isEmpty()) {

            for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {

                AylaLog.w(LOG_TAG, "DeviceNotification{Type='" + notification.getNotificationType() + "',");

                if ((_deviceNotificationsMap.get(notification) != null) && (!_deviceNotificationsMap.get(notification).isEmpty())) {

                    for (AylaDeviceNotificationApp notificationApp : _deviceNotificationsMap.get(notification)) {
                        String notificationAppType = notificationApp.getNotificationType().stringValue();
                        AylaLog.w(LOG_TAG, "\tNotificationApp{Type='" + notificationAppType + "',");

                        if (notificationAppType.equals(DeviceNotificationAppTypes.Sms.stringValue())) {
                            String notificationOwnerContactId = notificationApp.getParameters().contact_id;
                            AylaLog.w(LOG_TAG, "\t\tContactId='" + notificationOwnerContactId + "',");
                        }

                        if (notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                            String notificationPushRegistrationId = notificationApp.getParameters().registration_id;
                            AylaLog.w(LOG_TAG, "\t\tRegistrationId='" + notificationPushRegistrationId + "',");
                        }

                        String notificationMessage = notificationApp.getParameters().message;
                        AylaLog.w(LOG_TAG, "\t\tMessage='" + notificationMessage + "'\n\t},");
                    }
                }
                else {
                    AylaLog.w(LOG_TAG, "\n\tNotificationApps='null'");
                }
                AylaLog.w(LOG_TAG, "\n}");
            }
        }
        else {
            AylaLog.w(LOG_TAG, "showDeviceNotificationsMap: empty");
        }
    }

    /**
     * The two connection notification types handled here; values().length, 2, is one factor of
     * every slot count. Each constant wraps the SDK type, whose string value is used for all
     * matching.
     */
    private enum DeviceNotificationTypes
    {
        ConnectionLost(AylaDeviceNotification.NotificationType.ConnectionLost),
        ConnectionRestore(AylaDeviceNotification.NotificationType.ConnectionRestore);

        private final AylaDeviceNotification.NotificationType _value;

        DeviceNotificationTypes(AylaDeviceNotification.NotificationType value){
            this._value = value;
        }

        String stringValue(){
            return this._value.stringValue();
        }
    }

    /**
     * The two app kinds attached to each connection notification; values().length, 2, is the other
     * factor of the slot counts.
     */
    public enum DeviceNotificationAppTypes
    {
        Sms(AylaServiceApp.NotificationType.SMS),
        Push(AylaServiceApp.NotificationType.GooglePush);

        private final AylaServiceApp.NotificationType _value;

        DeviceNotificationAppTypes(AylaServiceApp.NotificationType value){
            this._value = value;
        }

        public String stringValue(){
            return this._value.stringValue();
        }
    }

    public interface createDeviceNotificationsListener {
        void onDeviceNotificationsCreated(boolean created);
    }

    /**
     * Brings both connection notifications to having an SMS and a push app, using the map from an
     * earlier fetchDeviceNotifications: a type missing from the map is created with its message
     * and threshold and then gets both apps; a type present gets only the apps it lacks. Each app
     * slot reports once through createDeviceNotificationApp, and the listener receives true when
     * all 4 slots are created or, for existing notifications, already present.
     */
    public static void createDeviceNotifications(@NonNull FujitsuDevice fujitsuDevice, final createDeviceNotificationsListener listener) {

        final AylaDevice device = fujitsuDevice.getDevice();
        final Activity activity = MainActivity.getInstance();

        // expecting all device notifications to be created with all notification apps attached
        int missing_device_notifications = DeviceNotificationTypes.values().length * DeviceNotificationAppTypes.values().length;

        // subtract the notification apps that already exist
        for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
            // Example: one notification with an SMS app and one with none leaves 4 - 1 = 3
            // missing, a figure that only appears in the log.
            if ((_deviceNotificationsMap.get(notification) != null) && (!_deviceNotificationsMap.get(notification).isEmpty())) {
                missing_device_notifications -= _deviceNotificationsMap.get(notification).size();
            }
        }

        // Every app slot is counted once; an app that already exists counts as created.
        final int expected_device_notifications = DeviceNotificationTypes.values().length * DeviceNotificationAppTypes.values().length;
        AylaLog.w(LOG_TAG, "createDeviceNotifications:  expecting " + missing_device_notifications + " device notifications");

        // Reset before any request, since the slot callbacks count from here.
        _successfullyCreatedDeviceNotifications = 0;
        _attemptedDeviceNotifications = 0;

        for (DeviceNotificationTypes type : DeviceNotificationTypes.values()) {

            AylaDeviceNotification foundNotification = null;

            Set<AylaDeviceNotification> notifications = _deviceNotificationsMap.keySet();

            // The first map key with the same type string is taken.
            for (AylaDeviceNotification n : notifications) {
                if (n.getNotificationType().stringValue().equals(type.stringValue())) {
                    foundNotification = n;
                    break;
                }
            }

            if (foundNotification == null) {
                AylaLog.w(LOG_TAG, "createDeviceNotifications: [" + type + "] not found, creating...");

                final AylaDeviceNotification notification = new AylaDeviceNotification();
                notification.setNotificationType(convertNotificationType(type));
                // The threshold comes from the device wrapper for this SDK type.
                notification.setThreshold(fujitsuDevice.getDeviceNotificationThresholdForType(convertNotificationType(type)));

                // The message set here is also the text of the SMS and push apps built from this
                // notification.
                if (type.equals(DeviceNotificationTypes.ConnectionLost)) {
                    notification.setMessage(activity.getString(R.string.on_connect_lost));
                }

                if (type.equals(DeviceNotificationTypes.ConnectionRestore)) {
                    notification.setMessage(activity.getString(R.string.on_connect_restore));
                }

                device.createNotification(notification, new Response.Listener<AylaDeviceNotification>() {
                            @Override
                            public void onResponse(AylaDeviceNotification response) {
                                AylaLog.w(LOG_TAG, "onResponse: created device notification [" + response.getNotificationType() + "] on [" + fujitsuDevice.getName() + "] with message [" + response.getMessage() + "]");

                                for (DeviceNotificationAppTypes notificationAppType : DeviceNotificationAppTypes.values()) {
                                    // Both app types are requested for the notification the
                                    // service returned; each answer counts one slot.
                                    createDeviceNotificationApp(convertNotificationAppType(notificationAppType), response, new createDeviceNotificationAppListener() {
                                        @Override
                                        public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification, AylaServiceApp.NotificationType notificationAppType, CreateDeviceNotificationAppResult createResult) {
                                            _attemptedDeviceNotifications++;
                                            // For a newly created notification only Created counts
                                            // as success; NotCreated, e.g. with no contact holding
                                            // a phone number, leaves the result false.
                                            if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                                AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: [" + notificationAppType.stringValue() + "] for [" + deviceNotification.getNotificationType() + "]");
                                                _successfullyCreatedDeviceNotifications++;
                                            }
                                            if (_attemptedDeviceNotifications >= expected_device_notifications) {
                                                listener.onDeviceNotificationsCreated(_successfullyCreatedDeviceNotifications == expected_device_notifications);
                                            }
                                        }
                                    });
                                }
                            }
                        },
                        new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                // both notification apps of this device notification count as attempted
                                _attemptedDeviceNotifications = _attemptedDeviceNotifications + 2;

                                try {
                                    AylaLog.e(LOG_TAG, "onErrorResponse: creating device notification [" + notification.getNotificationType() + "] error " + error.getDetailMessage());
                                } catch (NullPointerException e) {
                                    AylaLog.e(LOG_TAG, "onErrorResponse: creating device notification [" + notification.getNotificationType() + "] error info not available");
                                }

                                if (_attemptedDeviceNotifications >= expected_device_notifications) {
                                    // The failed notification counts for both its slots, and false
                                    // is reported if that completes the total.
                                    listener.onDeviceNotificationsCreated(false);
                                }
                            }
                        }
                );
            }
            else {
                for (DeviceNotificationAppTypes notificationAppType : DeviceNotificationAppTypes.values()) {
                    // The attempt is counted in the callback, and an app that is already there
                    // counts as created.
                    createDeviceNotificationApp(convertNotificationAppType(notificationAppType), foundNotification, new createDeviceNotificationAppListener() {
                        @Override
                        public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification, AylaServiceApp.NotificationType notificationAppType, CreateDeviceNotificationAppResult createResult) {
                            _attemptedDeviceNotifications++;
                            // Example: ConnectionLost present with an SMS app and
                            // ConnectionRestore missing: Lost's SMS answers AlreadyHave and its
                            // push Created, Restore is created and both its apps Created, so 4
                            // attempted and 4 successful give true.
                            if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: [" + notificationAppType.stringValue() + "] for [" + deviceNotification.getNotificationType() + "]");
                                _successfullyCreatedDeviceNotifications++;
                            } else if (createResult.equals(CreateDeviceNotificationAppResult.AlreadyHave)) {
                                _successfullyCreatedDeviceNotifications++;
                            }
                            if (_attemptedDeviceNotifications >= expected_device_notifications) {
                                listener.onDeviceNotificationsCreated(_successfullyCreatedDeviceNotifications == expected_device_notifications);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Finds the SDK constant whose string value equals the local type's; returns null if none
     * matches.
     */
    private static AylaDeviceNotification.NotificationType convertNotificationType(@NonNull DeviceNotificationTypes type) {
        AylaDeviceNotification.NotificationType notificationType = null;

        for (AylaDeviceNotification.NotificationType thisType : AylaDeviceNotification.NotificationType.values()) {
            if (thisType.stringValue().equals(type.stringValue())) {
                notificationType = thisType;
                break;
            }
        }
        return notificationType;
    }

    /**
     * Same lookup for app types; the result is used by createDeviceNotificationApp and in its type
     * comparisons.
     */
    private static AylaServiceApp.NotificationType convertNotificationAppType(@NonNull DeviceNotificationAppTypes type) {
        AylaServiceApp.NotificationType notificationAppType = null;

        for (AylaServiceApp.NotificationType thisType : AylaServiceApp.NotificationType.values()) {
            if (thisType.stringValue().equals(type.stringValue())) {
                notificationAppType = thisType;
                break;
            }
        }
        return notificationAppType;
    }

    /**
     * Set in updateDeviceNotificationsApp's delete callback to the map's app list for the
     * notification type just handled; shared by all such callbacks.
     */
    private static List<AylaDeviceNotificationApp> _appList;
    /**
     * Shared by every fetchApps response in updateDeviceNotificationsApp; each response resets it
     * at its start and reads it at its end.
     */
    private static boolean _foundNotificationApp = false;

    /**
     * AlreadyHave and NotCreated both count as attempted. NotCreated never counts as created;
     * AlreadyHave does only for an existing notification in createDeviceNotifications.
     */
    private enum CreateDeviceNotificationAppResult
    {
        Created,
        NotCreated,
        AlreadyHave
    }

    /**
     * Called exactly once per createDeviceNotificationApp call, with the notification, the app
     * type and the outcome.
     */
    private interface createDeviceNotificationAppListener {
        void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification, AylaServiceApp.NotificationType notificationAppType, CreateDeviceNotificationAppResult createResult);
    }

    /**
     * Creates one app of the given type on a device notification unless the map already lists one,
     * and appends the created app to the notification's list in the map. SMS apps need a contact
     * with a phone number; push apps are registered with the current push registration id.
     */
    private static void createDeviceNotificationApp(AylaServiceApp.NotificationType notificationAppType, AylaDeviceNotification deviceNotification, final createDeviceNotificationAppListener listener) {

        // only create the app if the device notification does not already have one of this type
        // (for push, one registered with the current registration id)
        List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);
        if (appList != null) {
            for (AylaDeviceNotificationApp app : appList) {

                // For push, the type alone is not enough: an app registered with another
                // registration id does not count. Example: the map lists a push app with id A
                // while the current id is B, so there is no match and a new push app is created.
                if (app.getNotificationType() == notificationAppType && (notificationAppType != AylaServiceApp.NotificationType.GooglePush || TextUtils.equals(app.getParameters().registration_id, PushNotification.registrationId))) {
                    AylaLog.e(LOG_TAG, "createDeviceNotificationApp: already have notification app, not creating");
                    listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.AlreadyHave);
                    return;
                }
            }
        }

        final AylaDeviceNotificationApp notificationApp = new AylaDeviceNotificationApp();

        notificationApp.setNotificationType(notificationAppType);

        if (notificationAppType.stringValue().equals(DeviceNotificationAppTypes.Sms.stringValue())) {

            // Checks that some contact has a phone number and that the first entry exists, since
            // the selection below reads index 0 and possibly index 1.
            if (!haveValidSmsContacts() || getContactList().get(0) == null) {
                AylaLog.e(LOG_TAG, "createDeviceNotificationApp: not creating [" + notificationAppType + "] for [" + deviceNotification.getNotificationType().stringValue() + "], no valid sms contacts found");
                listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.NotCreated);
                return;
            }
            // The first entry of the contact list, which fetchContacts fills with the owner contact,
            // gets the SMS; without a phone number, the additional contact, which is listed only
            // with one. The SMS text is the device notification's message.
            AylaContact smsContact = TextUtils.isEmpty(getContactList().get(0).getPhoneNumber()) ? getContactList().get(1) : getContactList().get(0);
            notificationApp.configureAsSMS(smsContact, deviceNotification.getMessage());
        }

        if (notificationAppType.stringValue().equals(DeviceNotificationAppTypes.Push.stringValue())) {
            // The two trailing arguments are passed as null.
            notificationApp.configureAsPushAndroid(PushNotification.registrationId, deviceNotification.getMessage(), null, null);
        }

        AylaLog.w(LOG_TAG, "createDeviceNotificationApp: creating [" + notificationAppType + "] for [" + deviceNotification.getNotificationType().stringValue() + "]");
        final AylaDeviceNotification eventualDeviceNotification = deviceNotification;

        deviceNotification.createApp(notificationApp,
                new Response.Listener<AylaDeviceNotificationApp>() {
                    @Override
                    public void onResponse(AylaDeviceNotificationApp response) {
                        AylaLog.w(LOG_TAG, "onResponse: created [" + response.getNotificationType() + "] for [" + eventualDeviceNotification.getNotificationType().stringValue() + "] with message [" + response.getMessage() + "]");

                        // Appends to the existing list, or starts one when the notification was
                        // absent or stored with null, so later calls see this app as present.
                        if (_deviceNotificationsMap.get(deviceNotification) != null) {
                            List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);
                            appList.add(response);
                        } else {
                            List<AylaDeviceNotificationApp> appList = new ArrayList<>();
                            appList.add(response);
                            _deviceNotificationsMap.put(deviceNotification, appList);
                        }

                        listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.Created);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        try {
                            AylaLog.e(LOG_TAG, "onErrorResponse: failed to create [" + notificationAppType + "] error " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: failed to create [" + notificationAppType + "] error info not available");
                        }
                        listener.onDeviceNotificationAppCreated(deviceNotification, notificationAppType, CreateDeviceNotificationAppResult.NotCreated);
                    }
                }
        );
    }

    public interface removeAllDeviceNotificationsListener {
        void onAllNotificationsRemoved(boolean removed);
    }

    /**
     * Deletes every device notification: other types directly, connection ones by deleting each of
     * their apps and then the notification. The expected total is the number of apps the map
     * lists, so fetchDeviceNotifications should have run first; an app counts as removed when it
     * is deleted and a matching entry is taken out of the map's list. The listener is called when
     * the attempted app deletions equal that total.
     */
    public static void removeAllDeviceNotifications(@NonNull final FujitsuDevice fujitsuDevice, final removeAllDeviceNotificationsListener listener) {

        final AylaDevice device = fujitsuDevice.getDevice();
        int device_notifications_count = 0;
        for (final AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
            if ((_deviceNotificationsMap.get(notification) != null) && (!_deviceNotificationsMap.get(notification).isEmpty())) {
                device_notifications_count = device_notifications_count + _deviceNotificationsMap.get(notification).size();
            }
        }
        // Example: the map lists ConnectionLost with SMS and push and ConnectionRestore with SMS,
        // giving 3.
        final int expected_notifications_to_be_removed = device_notifications_count;
        AylaLog.w(LOG_TAG, "removeAllDeviceNotifications: expecting " + expected_notifications_to_be_removed + " device notifications to be removed");
        _attemptedDeviceNotifications = 0;
        _successfullyRemovedDeviceNotifications = 0;

        device.fetchNotifications(
                new Response.Listener<AylaDeviceNotification[]>() {
                    @Override
                    public void onResponse(AylaDeviceNotification[] notifications) {

                        boolean found_notification = false;

                        for (final AylaDeviceNotification deviceNotification : notifications) {

                            String deviceNotificationType = deviceNotification.getNotificationType().stringValue();

                            // Non-connection notifications are deleted without touching their apps
                            // and add nothing to the tallies.
                            if (!deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) && !deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                                AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" + deviceNotification.getNotificationType().stringValue() + "]");

                                device.deleteNotification(deviceNotification,
                                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                            @Override
                                            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                                // Removed from the map only on confirmed deletion.
                                                _deviceNotificationsMap.remove(deviceNotification);
                                            }
                                        },
                                        new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                try {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " + error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                                }
                                            }
                                        }
                                );
                            } else {
                                // Only connection notifications set the found flag; their apps are
                                // fetched so each can be deleted first.
                                found_notification = true;

                                // delete the apps of the connection notification, then the notification itself
                                deviceNotification.fetchApps(
                                        new Response.Listener<AylaDeviceNotificationApp[]>() {
                                            @Override
                                            public void onResponse(AylaDeviceNotificationApp[] response) {

                                                // Looked up with the fetched notification object as
                                                // key.
                                                List<AylaDeviceNotificationApp> appList = _deviceNotificationsMap.get(deviceNotification);
                                                boolean found_notification_app = false;

                                                for (AylaDeviceNotificationApp notificationApp : response) {

                                                    found_notification_app = true;

                                                    String notificationAppType = notificationApp.getNotificationType().stringValue();

                                                    AylaLog.w(LOG_TAG, "onResponse: deleting notification app [" + notificationApp.getNotificationType() + "] for device notification [" + deviceNotificationType + "]");

                                                    deviceNotification.deleteApp(notificationApp,
                                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                @Override
                                                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                    AylaLog.w(LOG_TAG, "onResponse: notification app successfully deleted");
                                                                    // Each confirmed app delete counts as attempted; it
                                                                    // counts as removed only if the map's list has a
                                                                    // matching entry, which is then taken out.
                                                                    _attemptedDeviceNotifications++;

                                                                    if ((appList != null) && (!appList.isEmpty())) {
                                                                        for (AylaDeviceNotificationApp item : appList) {

                                                                            // Non-push apps match on type alone, push apps on
                                                                            // type and registration id; the break after remove
                                                                            // leaves the loop before the iterator advances
                                                                            // again, which would otherwise throw
                                                                            // ConcurrentModificationException.
                                                                            if (notificationAppType.equals(item.getNotificationType().stringValue()) && !notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                                                                                _successfullyRemovedDeviceNotifications++;
                                                                                appList.remove(item);
                                                                                break;
                                                                            }

                                                                            if (notificationAppType.equals(item.getNotificationType().stringValue()) && notificationAppType.equals(DeviceNotificationAppTypes.Push.stringValue())) {
                                                                                if (TextUtils.equals(item.getParameters().registration_id, notificationApp.getParameters().registration_id)) {
                                                                                    _successfullyRemovedDeviceNotifications++;
                                                                                    appList.remove(item);
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                    // Uses equality, so the listener is called when the
                                                                    // last expected app answers; e.g. 3 listed apps all
                                                                    // deleted and matched give 3 == 3 and true.
                                                                    if (_attemptedDeviceNotifications == expected_notifications_to_be_removed) {
                                                                        listener.onAllNotificationsRemoved(_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications);
                                                                    }

                                                                    AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" + deviceNotification.getNotificationType().stringValue() + "]");

                                                                    // The notification delete is sent after each
                                                                    // successful app delete, so a notification with two
                                                                    // apps receives two delete requests.
                                                                    device.deleteNotification(deviceNotification,
                                                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                                @Override
                                                                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                                    AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                                                                    _deviceNotificationsMap.remove(deviceNotification);
                                                                                }
                                                                            },
                                                                            new ErrorListener() {
                                                                                @Override
                                                                                public void onErrorResponse(AylaError error) {
                                                                                    try {
                                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " + error.getDetailMessage());
                                                                                    } catch (NullPointerException e) {
                                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                                                                    }
                                                                                }
                                                                            }
                                                                    );
                                                                }
                                                            },
                                                            new ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(AylaError error) {
                                                                    try {
                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting notification app, error " + error.getDetailMessage());
                                                                    } catch (NullPointerException e) {
                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting notification app, error info not available");
                                                                    }
                                                                    _attemptedDeviceNotifications++;
                                                                    if (_attemptedDeviceNotifications == expected_notifications_to_be_removed) {
                                                                        listener.onAllNotificationsRemoved(_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }

                                                // A notification without apps is deleted directly.
                                                if (!found_notification_app) {
                                                    AylaLog.w(LOG_TAG, "onResponse: deleting device notification [" + deviceNotification.getNotificationType().stringValue() + "]");

                                                    device.deleteNotification(deviceNotification,
                                                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                @Override
                                                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                                                    AylaLog.w(LOG_TAG, "onResponse: device notification successfully deleted");
                                                                    _deviceNotificationsMap.remove(deviceNotification);
                                                                }
                                                            },
                                                            new ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(AylaError error) {
                                                                    try {
                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error " + error.getDetailMessage());
                                                                    } catch (NullPointerException e) {
                                                                        AylaLog.e(LOG_TAG, "onErrorResponse: deleting device notification, error info not available");
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        },
                                        new ErrorListener() {
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                // A failed app fetch counts the apps the map lists
                                                // for this notification as attempted, or 1 when it
                                                // lists none, so the total can still be reached.
                                                _attemptedDeviceNotifications += (_deviceNotificationsMap.get(deviceNotification) == null) ? 1 : _deviceNotificationsMap.get(deviceNotification).size();
                                                try {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                                }

                                                if (_attemptedDeviceNotifications >= expected_notifications_to_be_removed) {
                                                    listener.onAllNotificationsRemoved(_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications);
                                                }
                                            }
                                        }
                                );
                            }

                        }

                        // Example: with an empty map the total is 0, so after the scan 0 >= 0 and
                        // the listener receives true at once; with no connection notification on
                        // the service it receives false.
                        if (!found_notification) {
                            AylaLog.e(LOG_TAG, "onResponse: no device notifications found for removal");
                            listener.onAllNotificationsRemoved(false);
                        }
                        else if (_attemptedDeviceNotifications >= expected_notifications_to_be_removed) {
                            listener.onAllNotificationsRemoved(_attemptedDeviceNotifications == _successfullyRemovedDeviceNotifications);
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {

                        try {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                        }

                        listener.onAllNotificationsRemoved(false);
                    }
                }
        );
    }

    /**
     * Turns one app type on or off for both connection notifications: off deletes apps of that
     * type, on creates one where none exists. Progress is counted per notification against a total
     * of 2, with missing types counted after the scan; if neither notification exists,
     * createDeviceNotifications builds everything and its result is passed on.
     */
    public static void updateDeviceNotificationsApp(@NonNull final FujitsuDevice fujitsuDevice, final DeviceNotificationAppTypes notificationAppTypeToUpdate, final boolean enable, final updateDeviceNotificationsAppListener listener) {

        AylaLog.w(LOG_TAG, "updateDeviceNotificationsApp: for device notifications " + Arrays.toString(DeviceNotificationTypes.values()) + " setting [" + notificationAppTypeToUpdate + "] to " + (enable ? "active" : "inactive"));

        final AylaDevice device = fujitsuDevice.getDevice();
        // DeviceNotificationAppTypes has 2 constants, the same as the 2 connection types, each of
        // which counts one attempt.
        final int expected_notifications_to_be_updated = DeviceNotificationAppTypes.values().length;
        _attemptedDeviceNotifications = 0;
        _successfullyUpdatedNotifications = 0;

        device.fetchNotifications(
                new Response.Listener<AylaDeviceNotification[]>() {
                    @Override
                    public void onResponse(AylaDeviceNotification[] notifications) {

                        boolean found_notification = false;
                        int qualifying_notifications = 0;

                        for (final AylaDeviceNotification deviceNotification : notifications) {

                            String deviceNotificationType = deviceNotification.getNotificationType().stringValue();

                            // only the connection lost/restore notifications are updated
                            if (deviceNotificationType.equals(DeviceNotificationTypes.ConnectionRestore.stringValue()) || deviceNotificationType.equals(DeviceNotificationTypes.ConnectionLost.stringValue())) {
                                found_notification = true;
                                qualifying_notifications++;

                                // A shared static flag, reset before each notification's fetchApps
                                // call and again at the start of its response; the check after the
                                // loop reads it within the same callback.
                                _foundNotificationApp = false;
                                deviceNotification.fetchApps(
                                        new Response.Listener<AylaDeviceNotificationApp[]>() {
                                            @Override
                                            public void onResponse(AylaDeviceNotificationApp[] response) {

                                                _foundNotificationApp = false;
                                                for (AylaDeviceNotificationApp notificationApp : response) {

                                                    String notificationAppType = notificationApp.getNotificationType().stringValue();

                                                    // Compared by SDK type string with the type to
                                                    // update.
                                                    if (notificationAppType.equals(notificationAppTypeToUpdate.stringValue())) {

                                                        _foundNotificationApp = true;

                                                        if (!enable) {
                                                            AylaLog.w(LOG_TAG, "onResponse: deactivating notification app [" + notificationApp.getNotificationType() + "] for [" + deviceNotificationType + "]");

                                                            // deactivating means deleting the notification app
                                                            deviceNotification.deleteApp(notificationApp,
                                                                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                                                        @Override
                                                                        public void onResponse(AylaAPIRequest.EmptyResponse response) {

                                                                            // One confirmed delete counts its notification as
                                                                            // attempted, whatever the map holds.
                                                                            _attemptedDeviceNotifications++;

                                                                            AylaLog.w(LOG_TAG, "onResponse: notification app is now inactive");

                                                                            // The map's list is found by notification type, not
                                                                            // by object.
                                                                            for (AylaDeviceNotification notification : _deviceNotificationsMap.keySet()) {
                                                                                if (notification.getNotificationType().equals(deviceNotification.getNotificationType())) {
                                                                                    _appList = _deviceNotificationsMap.get(notification);
                                                                                    break;
                                                                                }
                                                                            }

                                                                            if ((_appList != null) && (!_appList.isEmpty())) {
                                                                                try {
                                                                                    // Removing inside the for-each can make the next
                                                                                    // iteration step throw
                                                                                    // ConcurrentModificationException; the catch ends
                                                                                    // the scan, keeping the removals counted so far.
                                                                                    for (AylaDeviceNotificationApp item : _appList) {

                                                                                        if (notificationApp.getNotificationType().stringValue().equals(item.getNotificationType().stringValue())) {
                                                                                            _successfullyUpdatedNotifications++;
                                                                                            _appList.remove(item);
                                                                                        }
                                                                                    }
                                                                                } catch (ConcurrentModificationException e) {
                                                                                    AylaLog.e(LOG_TAG, "onResponse: concurrent modification of the appList");
                                                                                }
                                                                            }
                                                                            else {
                                                                                AylaLog.w(LOG_TAG, "onResponse: empty appList");
                                                                            }

                                                                            // Example: disabling SMS with both notifications
                                                                            // holding an SMS app listed in the map: each delete
                                                                            // adds 1 attempted and 1 updated, so 2 and 2 give
                                                                            // true.
                                                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                                AylaLog.w(LOG_TAG, "onResponse: attempted notifications " + _attemptedDeviceNotifications + ", notifications updated " + _successfullyUpdatedNotifications);
                                                                                listener.onNotificationsAppUpdated(_attemptedDeviceNotifications == _successfullyUpdatedNotifications ? true : false);
                                                                            }
                                                                        }
                                                                    },
                                                                    new ErrorListener() {
                                                                        @Override
                                                                        public void onErrorResponse(AylaError error) {
                                                                            try {
                                                                                AylaLog.w(LOG_TAG, "onErrorResponse: deactivating notification app, error " + error.getDetailMessage());
                                                                            } catch (NullPointerException e) {
                                                                                AylaLog.w(LOG_TAG, "onErrorResponse: deactivating notification app, error info not available");
                                                                            }
                                                                            // A failed delete adds no attempt; it only rechecks
                                                                            // the totals.
                                                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                                listener.onNotificationsAppUpdated(_attemptedDeviceNotifications == _successfullyUpdatedNotifications ? true : false);
                                                                            }
                                                                        }
                                                                    }
                                                            );
                                                        }
                                                        else {
                                                            // Enabling an app type that exists counts as
                                                            // attempted without counting as updated.
                                                            _attemptedDeviceNotifications++;
                                                            AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] already active");

                                                            if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                listener.onNotificationsAppUpdated(_attemptedDeviceNotifications == _successfullyUpdatedNotifications ? true : false);
                                                            }
                                                        }
                                                    }
                                                }

                                                if (!_foundNotificationApp) {
                                                    if (enable) {
                                                        AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] not active, activating");

                                                        // Example: enabling push when neither notification
                                                        // has one: each notification creates an app, each
                                                        // Created adds 1 to both tallies, and 2 and 2 give
                                                        // true.
                                                        createDeviceNotificationApp(convertNotificationAppType(notificationAppTypeToUpdate), deviceNotification, new createDeviceNotificationAppListener() {
                                                            @Override
                                                            public void onDeviceNotificationAppCreated(AylaDeviceNotification deviceNotification, AylaServiceApp.NotificationType notificationAppType, CreateDeviceNotificationAppResult createResult) {
                                                                _attemptedDeviceNotifications++;
                                                                if (createResult.equals(CreateDeviceNotificationAppResult.Created)) {
                                                                    AylaLog.w(LOG_TAG, "onDeviceNotificationAppCreated: notification app [" + notificationAppTypeToUpdate.stringValue() + "] is now active");
                                                                    _successfullyUpdatedNotifications++;
                                                                }

                                                                if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                                    listener.onNotificationsAppUpdated(_attemptedDeviceNotifications == _successfullyUpdatedNotifications ? true : false);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        _attemptedDeviceNotifications++;
                                                        AylaLog.w(LOG_TAG, "onResponse: notification app [" + notificationAppTypeToUpdate.stringValue() + "] already inactive");

                                                        if (_attemptedDeviceNotifications >= expected_notifications_to_be_updated) {
                                                            listener.onNotificationsAppUpdated(_attemptedDeviceNotifications == _successfullyUpdatedNotifications ? true : false);
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        new ErrorListener() {
                                            // A failed app fetch is only logged; it adds nothing
                                            // to the tallies.
                                            @Override
                                            public void onErrorResponse(AylaError error) {
                                                try {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error " + error.getDetailMessage());
                                                } catch (NullPointerException e) {
                                                    AylaLog.e(LOG_TAG, "onErrorResponse: fetching notification apps, error info not available");
                                                }
                                            }
                                        }
                                );
                            }
                        }

                        // Each connection type missing from the service counts as one attempt;
                        // e.g. with only ConnectionLost present, 1 is added.
                        _attemptedDeviceNotifications += DeviceNotificationTypes.values().length - qualifying_notifications;

                        if (!found_notification) {
                            AylaLog.e(LOG_TAG, "onResponse: no device notifications found for updating, lets create them from scratch");

                            // With no connection notification at all, both notifications and all
                            // their apps are created, not only the requested type.
                            createDeviceNotifications(fujitsuDevice, new createDeviceNotificationsListener() {
                                @Override
                                public void onDeviceNotificationsCreated(boolean createdAll) {
                                    AylaLog.e(LOG_TAG, "onDeviceNotificationsCreated: " + (createdAll ? "created all device notifications" : "not all device notifications created"));
                                    listener.onNotificationsAppUpdated(createdAll);
                                }
                            });
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {

                        try {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error " + error.getDetailMessage());
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching device notifications, error info not available");
                        }

                        listener.onNotificationsAppUpdated(false);
                    }
                }
        );
    }

    public interface updateDeviceNotificationsAppListener {
        void onNotificationsAppUpdated(boolean updated);
    }

    /**
     * Fetches the user profile, makes it the current user and copies it into the owner contact
     * through updateOwnerContact, which reports the result. The retry counter for creating a
     * missing owner contact is reset before each attempt.
     */
    public static void configureOwnerContactForNotifications(final updateOwnerContactListener listener) {

        final Activity activity = MainActivity.getInstance();

        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(
                new Response.Listener<AylaUser>()
                {
                    @Override
                    public void onResponse(AylaUser response)
                    {
                        AylaLog.w(LOG_TAG, "onResponse: from fetchUserProfile [" + response.toString() + "]");

                        AMAPCore.sharedInstance().setCurrentUser(response);
                        _createOwnerContactAttempt = 0;
                        updateOwnerContact(response, listener);
                    }
                },
                new ErrorListener()
                {
                    @Override
                    public void onErrorResponse(AylaError error)
                    {
                        String error_msg = "";
                        try {
                            // Called first inside the try, so the listener receives false even
                            // when a null error makes the next line throw.
                            listener.onOwnerContactUpdated(false);

                            error_msg = error.getDetailMessage();
                            AylaLog.e(LOG_TAG, "onErrorResponse: from fetchUserProfile, error [" + error.getDetailMessage() + "]");
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: from fetchUserProfile, error info not available");
                        }
                        // The toast shows the detail message in brackets, or empty brackets if
                        // none was read.
                        MakeToast.makeToastString(activity.getString(R.string.unknown_error) + " [" + error_msg + "]");
                    }
                }
        );
    }

    private static int _createOwnerContactAttempt = 0;

    /**
     * Copies name, phone, country and display name from the profile into the owner contact, asks
     * for SMS and email notifications, normalises the phone number and saves it through
     * ContactManager. If there is no owner contact it asks ContactManager to create one and calls
     * itself again, at most CREATE_OWNER_CONTACT_MAX_TRIES - 1 times.
     */
    private static void updateOwnerContact(AylaUser user, final updateOwnerContactListener listener) {

        final Activity activity = MainActivity.getInstance();
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();

        AylaContact ownerContact = cm.getOwnerContact();
        if (ownerContact != null) {
            AylaLog.w(LOG_TAG, "updateOwnerContact: contactId " + ownerContact.getId() + ", updating...");

            // fill the owner contact from the user profile
            ownerContact.setFirstname(user.getFirstname());
            ownerContact.setLastname(user.getLastname());
            ownerContact.setPhoneCountryCode(user.getPhoneCountryCode());
            ownerContact.setPhoneNumber(user.getPhone());
            ownerContact.setCountry(user.getCountry());

            // First and last name joined with one space.
            ownerContact.setDisplayName(user.getFirstname() + " " + user.getLastname());

            ownerContact.setWantsSmsNotification(true);
            ownerContact.setWantsEmailNotification(true);

            // Normalize the phone number (ie; strip -'s and " "s from phone number)
            ContactManager.normalizePhoneNumber(ownerContact);
            // Update contact
            cm.updateContact(ownerContact, new ContactManager.ContactManagerListener() {
                // Success is any update without an error; the owner lookup afterwards only affects
                // the log.
                @Override
                public void contactListUpdated(ContactManager manager, AylaError error) {
                    if (error == null) {
                        AylaContact owner = null;
                        if ((owner = manager.getOwnerContact()) != null)
                        {
                            AylaLog.w(LOG_TAG, "contactListUpdated: from updateOwnerContact, success, contactId " + owner.getId());
                        }
                        else
                        {
                            AylaLog.w(LOG_TAG, "contactListUpdated: from updateOwnerContact, success, owner contact info not available");
                        }
                        listener.onOwnerContactUpdated(true);
                    } else {
                        AylaLog.e(LOG_TAG, "contactListUpdated: from updateOwnerContact" + (error.getDetailMessage() != null && !error.getDetailMessage().isEmpty() ? ", error [" + error.getDetailMessage() + "]" : ", error info not available"));
                        MakeToast.makeToastString(activity.getString(R.string.error_changing_profile));
                        listener.onOwnerContactUpdated(false);
                    }
                }
            });
        }
        else
        {
            // Example with a maximum of 3: the first miss makes the counter 1 and retries, the
            // second makes it 2 and retries, the third makes it 3, which is not below 3, so false
            // is reported after two create requests.
            _createOwnerContactAttempt++;

            if (_createOwnerContactAttempt < CREATE_OWNER_CONTACT_MAX_TRIES) {
                AylaLog.w(LOG_TAG, "updateOwnerContact: no owner contact found! creating...");
                // The retry follows the create request at once, in the same call.
                cm.createOwnerContact();
                updateOwnerContact(user, listener);
            } else {
                AylaLog.e(LOG_TAG, "updateOwnerContact: create owner contact retries exhausted...");
                listener.onOwnerContactUpdated(false);
            }
        }
    }

    public interface updateOwnerContactListener {
        void onOwnerContactUpdated(boolean updated);
    }

    /**
     * Bounds the calls of updateOwnerContact that find no owner contact; reaching it reports
     * false.
     */
    private static final int CREATE_OWNER_CONTACT_MAX_TRIES = 3;

    /**
     * Index 0 holds the owner contact, possibly null; index 1, when present, holds the additional
     * contact. fetchContacts rebuilds it, and the contact checks, the email trigger builder and
     * the SMS app builder read it.
     */
    private static List<AylaContact> _contactList = new ArrayList<AylaContact>();
    private static List<AylaContact> getContactList() {
        return _contactList;
    }

    /**
     * The notes text that marks a contact as the additional SMS recipient.
     */
    private static final String ADDITIONAL_CONTACT_MARKER = "#ADDITIONAL_CONTACT#";
    /**
     * Rebuilds the contact list: the owner contact first, then the first marked contact with a
     * phone number. The listener is called once the fetch answers, whether it failed or not, so
     * callers can build email triggers or SMS apps afterwards.
     */
    public static void  fetchContacts(final fetchContactsListener listener) {

        _contactList.clear();
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();

        // Puts a slot at index 0 right away, so set(0, ...) in the callback has an element to
        // replace; on an empty list set would throw IndexOutOfBoundsException, and on a failed
        // fetch this entry stays.
        _contactList.add(cm.getOwnerContact());

        cm.fetchContacts(new ContactManager.ContactManagerListener()
        {
            @Override
            public void contactListUpdated(ContactManager manager, AylaError error)
            {
                if (error == null)
                {
                    _contactList.set(0, manager.getOwnerContact());

                    List<AylaContact> aylaContacts = manager.getContacts(false);

                    boolean foundValidAdditionalContact = false;
                    AylaContact additionalContact = null;

                    if ((aylaContacts == null) || (aylaContacts.isEmpty())) {
                        AylaLog.e(LOG_TAG, "contactListUpdated: no contacts found");
                    }
                    else {
                        AylaLog.w(LOG_TAG, "contactListUpdated: got contact list");

                        for (AylaContact contact : aylaContacts) {
                            // A marked contact without a phone number is skipped and the search
                            // goes on; the first marked one with a number ends it.
                            if ((contact.getNotes() != null) && (contact.getNotes().equals(ADDITIONAL_CONTACT_MARKER))) {
                                AylaLog.w(LOG_TAG, "contactListUpdated: found the marked contact I was looking for");
                                if ((contact.getPhoneNumber() != null) && (!contact.getPhoneNumber().isEmpty())) {
                                    foundValidAdditionalContact = true;
                                    additionalContact = contact;
                                    break;
                                }
                            }
                        }

                        if (foundValidAdditionalContact) {
                            _contactList.add(additionalContact);
                        }
                        else {
                            AylaLog.e(LOG_TAG, "contactListUpdated: did not find a valid additional contact");
                        }
                    }
                }
                else
                {
                    String error_msg = "";
                    if (error.getDetailMessage() != null)
                    {
                        error_msg = " [" + error.getDetailMessage() + "]";
                    }
                    AylaLog.e(LOG_TAG, "contactListUpdated: failed to get contact list, error" + (error_msg.equals("") ? " info not available" : error_msg));
                }
                // Reached on both success and failure.
                listener.onContactsFetched();
            }
        });
    }

    public interface fetchContactsListener {
        void onContactsFetched();
    }
}
