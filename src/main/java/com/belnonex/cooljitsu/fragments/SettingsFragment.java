/*
 * Shows the settings screen, where the user picks Celsius or Fahrenheit and turns email
 * notifications on or off for every device in the Fujitsu data model. When the cloud is reachable,
 * the view is filled by a chain of callbacks. Contacts are fetched, then buildLayout sets the unit
 * radio buttons and reads the owner contact's email preference into the switch. Then
 * scanForEmailNotifications walks the device keys through the shared _deviceStack, and
 * fetchAndCheck creates or updates one email trigger per device to match the switch. Flipping the
 * switch runs updateEmailNotification, which saves the preference on the owner contact and then
 * walks the same stack through updateNotification; both walks handle one device at a time, stop
 * data-model polling while they run, and restart it when the stack is empty.
 */
package com.belnonex.cooljitsu.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;

import com.android.volley.Response;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.agilelink.framework.ContactManager;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.Utils.FujitsuNotificationsHelper;
import com.belnonex.cooljitsu.Utils.MakeToast;
import com.belnonex.cooljitsu.Utils.NetworkConnectivity;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

import java.util.Map;
import java.util.Stack;

/**
 * Fragment for Settings.
 */
public class SettingsFragment extends Fragment implements AylaDeviceManager.DeviceManagerListener, AylaDevice.DeviceChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private final static String LOG_TAG = "SettingsFragment";
    /**
     * Starts true and is ANDed with each create or update result in fetchAndCheck, so one failed
     * device leaves it false; within this class it only ever moves from true to false.
     */
    boolean _allNotificationsAccountedFor = true;
    ProgressBar spinner;
    RadioButton celsiusButton;
    RadioButton fahrenheitButton;
    Switch emailNotifications;
    AylaContact ownerContact;
    /**
     * Raw stack of device keys, popped one per device by both the scan pass (fetchAndCheck) and
     * the update pass (updateNotification); entries are cast to String when popped. Because both
     * passes share it, each pass clears and refills it when it starts, and deviceChanged stays out
     * while mUpdatePassRunning is set.
     */
    Stack _deviceStack = new Stack();
    private FujitsuDataModel dataModel;
    /**
     * Number of devices whose property fetch or notification update failed in the current update
     * pass. It is reset to 0 when a pass starts and checked once when the stack runs out, so three
     * devices with one failure give 1 and a single alert.
     */
    private int mNotificationsUpdateFailures = 0;
    /**
     * True while an updateNotification pass is visiting devices.
     */
    private boolean mUpdatePassRunning = false;

    /**
     * Called when buildLayout has finished setting the controls, including the asynchronous
     * contact fetch, so callers start the notification scan only after the switch holds the
     * owner's preference.
     */
    private interface buildLayoutCompleteListener {
        void onBuildLayoutComplete();
    }

    /**
     * Function to return new instance of the fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the shared data model singleton; every later read of units, device keys and
        // devices goes through it.
        this.dataModel = FujitsuDataModel.getInstance();
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater,
                      ViewGroup container,
                      Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        MainActivity.getInstance().updateActionBar(getString(R.string.action_settings));

        // Must run before the connectivity check because both branches below use
        // emailNotifications.
        initControls(rootView);

        // Only when the cloud is reachable does the full chain run: helper contact fetch, then
        // model device refresh, then buildLayout, then a notification scan if any device key
        // exists.
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            rootView.findViewById(R.id.temperature_units_radio_group).setEnabled(true);
            FujitsuNotificationsHelper.fetchContacts(new FujitsuNotificationsHelper.fetchContactsListener() {
                @Override
                public void onContactsFetched() {
                    SettingsFragment.this.dataModel.getFujitsuDevices();
                    SettingsFragment.this.buildLayout(new buildLayoutCompleteListener() {
                        @Override
                        public void onBuildLayoutComplete() {
                            if (null == SettingsFragment.this.dataModel.getDeviceKeys() || SettingsFragment.this.dataModel.getDeviceKeys().isEmpty()) {
                                Log.e(LOG_TAG, "No _devices found");
                            } else {
                                // This wait dialog is dismissed by the scan's last device
                                // callback, or at once by scanForEmailNotifications if it finds no
                                // keys.
                                MainActivity.getInstance().showWaitDialog(R.string.app_settings_fetching_notifications, R.string.please_wait);
                                SettingsFragment.this.scanForEmailNotifications();
                            }
                        }
                    });
                }
            });
        } else {
            // Offline, the switch is disabled and its listener removed, so no notification update
            // can start; enableCheckChangedListeners is not reached on this path.
            emailNotifications.setEnabled(false);
            disableCheckChangedListeners();
        }
        return rootView;
    }


    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume");
        super.onResume();
        // Listening is tied to the resumed state, so device callbacks stop arriving while the
        // fragment is paused.
        startListening();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only logs; visibility changes do not start or stop listening.
        Log.i(LOG_TAG, "onHiddenChanged");
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause");
        super.onPause();
        stopListening();
    }

    /**
     * Registers this fragment with the device manager and with each device the manager holds at
     * this moment; a null manager means nothing is registered. Devices added later are not
     * listened to until the next onResume, since deviceListChanged does nothing.
     */
    protected void startListening() {
        final AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(LOG_TAG, "startListening");
            deviceManager.addListener((AylaDeviceManager.DeviceManagerListener) this);
            for (AylaDevice device : deviceManager.getDevices()) {
                device.addListener(this);
            }
        }
    }

    /**
     * Mirror of startListening, removing the same two kinds of listener from the manager and from
     * each device it currently holds.
     */
    protected void stopListening() {
        final AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(LOG_TAG, "stopListening");
            deviceManager.removeListener((AylaDeviceManager.DeviceManagerListener) this);
            for (AylaDevice device : deviceManager.getDevices()) {
                device.removeListener(this);
            }
        }
    }

    /**
     * Looks up the controls in the inflated view; must run before any method that touches the
     * buttons or the switch.
     */
    private void initControls(View rootView) {
        spinner = (ProgressBar) rootView.findViewById(R.id.spinner);
        fahrenheitButton = (RadioButton) rootView.findViewById(R.id.fahrenheit_radio_button);
        celsiusButton = (RadioButton) rootView.findViewById(R.id.celsius_radio_button);
        emailNotifications = (Switch) rootView.findViewById(R.id.email_notification_switch);
    }

    private void buildLayout(buildLayoutCompleteListener listener) {
        // Units are coded 0 for Celsius and anything else for Fahrenheit, matching what
        // onCheckedChanged writes (0 or 1).
        if (this.dataModel.getTemperatureUnits() == 0) {
            celsiusButton.setChecked(true);
        } else {
            fahrenheitButton.setChecked(true);
        }

        // Offline, the wait dialog is closed and the callback fires at once, so callers still get
        // their completion call.
        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            updateNotificationSwitches(listener);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            listener.onBuildLayoutComplete();
        }
    }

    private void updateNotificationSwitches(final buildLayoutCompleteListener listener) {
        // The email switch's listener is removed first so that setChecked from the owner contact
        // below does not fire onCheckedChanged and start an update pass; only the switch is
        // detached, and the radio buttons keep any listener they already had.
        disableCheckChangedListeners();
        // With no device keys there is nothing to notify about: the switch is disabled and the
        // callback fires without fetching contacts or reattaching listeners.
        if (null == this.dataModel.getDeviceKeys() || this.dataModel.getDeviceKeys().isEmpty()) {
            emailNotifications.setEnabled(false);
            listener.onBuildLayoutComplete();
            return;
        } else {
            emailNotifications.setEnabled(true);
        }

        final ContactManager cm = AMAPCore.sharedInstance().getContactManager();
        Log.w(LOG_TAG, "updateNotificationSwitches: fetch the contacts from the remote");
        cm.fetchContacts(new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager contactManager, AylaError error) {
                if (null == error) {
                    Log.w(LOG_TAG, "contactListUpdated: fetched ok");
                    // The owner contact is kept in a field because updateEmailNotification changes
                    // and saves it later; if it is null the switch keeps its current state.
                    ownerContact = cm.getOwnerContact();
                    if (null != ownerContact) {
                        emailNotifications.setChecked(ownerContact.getWantsEmailNotification());
                    }
                } else {
                    // Builds the log suffix: a detail of "timeout" gives "error [timeout]", and a
                    // null detail gives "error info not available".
                    String s;
                    if (null == error.getDetailMessage()) {
                        s = "";
                    } else {
                        s = " [" + error.getDetailMessage() + "]";
                    }
                    Log.e(LOG_TAG, "contactListUpdated: failed to get contact list, error" + (s.equals("") ? " info not available" : s));
                    emailNotifications.setEnabled(false);
                }
                // Listeners are reattached on both success and error, and only then is completion
                // reported, so the scan that follows runs with the switch live.
                enableCheckChangedListeners();
                listener.onBuildLayoutComplete();
            }
        });
    }

    /**
     * Checks one device's email trigger for propertyName against the switch. It fetches the
     * property from the cloud, looks up the trigger, then leaves it as is, updates its email flag,
     * or creates it. Every outcome, including a fetch error, pops the next key and recurses with
     * the same propertyName and trigger type. The last device dismisses the wait dialog and
     * resumes polling; a fetch error is only logged and leaves _allNotificationsAccountedFor
     * unchanged.
     */
    private void fetchAndCheck(final FujitsuDevice fujitsuDevice, final String propertyName, final FujitsuNotificationsHelper.AppTriggerType appTriggerType) {
        // The helper's notification map is cleared first so that the lookup after
        // fetchSingleNotification does not read an entry left by the previous device.
        FujitsuNotificationsHelper.clearPropertyNotificationsMap();
        Log.w(LOG_TAG, "fetchAndCheck: fetch properties from the cloud for '" + propertyName + "' on " + fujitsuDevice.getDevice().getDsn());
        fujitsuDevice.getDevice().fetchPropertiesCloud(new String[]{propertyName}, new Response.Listener<AylaProperty[]>() {
            @Override
            public void onResponse(AylaProperty[] arg0) {
                FujitsuNotificationsHelper.fetchSingleNotification(fujitsuDevice, propertyName, appTriggerType, new FujitsuNotificationsHelper.fetchNotificationsListener() {
                    @Override
                    public void onNotificationsFetched(boolean found) {
                        if (found) {
                            // make sure the notification is set as intended
                            FujitsuNotificationsHelper.PropertyNotifications propertyNotifications = FujitsuNotificationsHelper.getPropertyNotificationsMap().get(propertyName);
                            // The trigger exists but its email flag differs from the switch, so it
                            // is updated to the switch value.
                            if (propertyNotifications.isEmailActive() != emailNotifications.isChecked()) {
                                Log.w(LOG_TAG, "onNotificationsFetched: found '" + appTriggerType.stringValue() + "' notification for property '" + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn() + ", but is not set to " + emailNotifications.isChecked() + ", lets update it");
                                FujitsuNotificationsHelper.updateSingleNotification(fujitsuDevice, propertyName, appTriggerType, emailNotifications.isChecked(), new FujitsuNotificationsHelper.updateNotificationsListener() {
                                    @Override
                                    public void onNotificationsUpdated(boolean success, boolean isTriggerActive) {
                                        Log.w(LOG_TAG, "onNotificationsUpdated: " + (success ? "updated notification to " : "failed to update notification to ") + (isTriggerActive ? "active" : "inactive"));
                                        // A failed update lowers the flag but does not stop the
                                        // walk over the remaining devices.
                                        _allNotificationsAccountedFor &= success;
                                        if (!_deviceStack.empty()) {
                                            FujitsuDevice nextFujitsuDevice = dataModel.getDevice((String) _deviceStack.pop());
                                            fetchAndCheck(nextFujitsuDevice, propertyName, appTriggerType);
                                        } else {
                                            MainActivity.getInstance().dismissWaitDialog();
                                            startPolling();
                                        }
                                    }
                                });
                            } else {
                                Log.w(LOG_TAG, "onNotificationsFetched: found matching '" + appTriggerType.stringValue() + "' notification with expected state set to (" + emailNotifications.isChecked() + ") for property '" + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn());
                                if (!_deviceStack.empty()) {
                                    FujitsuDevice nextFujitsuDevice = dataModel.getDevice((String) _deviceStack.pop());
                                    fetchAndCheck(nextFujitsuDevice, propertyName, appTriggerType);
                                } else {
                                    MainActivity.getInstance().dismissWaitDialog();
                                    startPolling();
                                }
                            }
                        } else {
                            // no trigger found, prob need to create one
                            Log.w(LOG_TAG, "scanForEmailNotifications: '" + appTriggerType.stringValue() + "' notification not found for property '" + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn() + ", lets created");
                            // The new trigger takes the switch's current value as its email
                            // setting, so a trigger is created whether the switch is on or off.
                            FujitsuNotificationsHelper.createSingleNotification(fujitsuDevice, propertyName, appTriggerType, emailNotifications.isChecked(), new FujitsuNotificationsHelper.createNotificationsListener() {
                                @Override
                                public void onNotificationsCreated(boolean success) {
                                    Log.w(LOG_TAG, "createSingleNotification: " + (success ? "success" : "failure"));
                                    _allNotificationsAccountedFor &= success;
                                    if (!_deviceStack.empty()) {
                                        FujitsuDevice nextFujitsuDevice = dataModel.getDevice((String) _deviceStack.pop());
                                        fetchAndCheck(nextFujitsuDevice, propertyName, appTriggerType);
                                    } else {
                                        MainActivity.getInstance().dismissWaitDialog();
                                        startPolling();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                String errMsg = "";
                if (null != aylaError) {
                    errMsg = "error " + aylaError.getDetailMessage();
                }
                Log.e(LOG_TAG, "fetchPropertiesCloud->onErrorResponse: " + errMsg);
                if (!_deviceStack.empty()) {
                    FujitsuDevice nextFujitsuDevice = dataModel.getDevice((String) _deviceStack.pop());
                    fetchAndCheck(nextFujitsuDevice, propertyName, appTriggerType);
                } else {
                    MainActivity.getInstance().dismissWaitDialog();
                    startPolling();
                }
            }
        });
    }

    /**
     * Starts a scan pass: pushes every device key onto the stack, pops one and hands it to
     * fetchAndCheck with that device's first notifiable property name and the EMAIL trigger type.
     * Polling is stopped only when there is at least one device, because only then does a walk run
     * that will restart it.
     */
    private void scanForEmailNotifications() {
        _deviceStack.clear();
        for (Object s : dataModel.getDeviceKeys()) {
            Log.w(LOG_TAG, "scanForEmailNotifications: adding " + s + " to the stack");
            _deviceStack.push(s);
        }
        if (!_deviceStack.empty()) {
            stopPolling();
            FujitsuDevice fujitsuDevice = dataModel.getDevice((String) _deviceStack.pop());
            // The property name taken from this first popped device is passed on unchanged to
            // every later device in the walk.
            fetchAndCheck(fujitsuDevice, fujitsuDevice.getNotifiablePropertyNames()[0], FujitsuNotificationsHelper.AppTriggerType.EMAIL);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
        }
    }

    /**
     * Both walks call this when their stack is empty, undoing the stopPolling done when they
     * began.
     */
    private void startPolling()
    {
        Log.e(LOG_TAG, "resuming polling");
        this.dataModel.startPolling();
    }

    private void stopPolling()
    {
        Log.e(LOG_TAG, "stopping polling");
        this.dataModel.stopPolling();
    }

    /**
     * Re-enables the unit radio buttons and attaches this fragment as the checked-change listener
     * of all three controls; called only after the contact fetch in updateNotificationSwitches
     * completes.
     */
    private void enableCheckChangedListeners() {
        celsiusButton.setEnabled(true);
        celsiusButton.setFocusable(true);
        celsiusButton.setOnCheckedChangeListener(this);
        fahrenheitButton.setEnabled(true);
        fahrenheitButton.setFocusable(true);
        fahrenheitButton.setOnCheckedChangeListener(this);
        emailNotifications.setOnCheckedChangeListener(this);
    }

    /**
     * Detaches only the email switch, so programmatic setChecked calls on it stop reaching
     * onCheckedChanged; the radio buttons are left as they are.
     */
    private void disableCheckChangedListeners() {
        emailNotifications.setOnCheckedChangeListener(null);
    }

    /**
     * Flips the button back with its listener detached, so the revert does not fire
     * onCheckedChanged again and start another save. The listener is then set to this fragment
     * whether or not it was set before.
     */
    public void resetChecked(CompoundButton compoundButton) {
        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(!compoundButton.isChecked());
        compoundButton.setOnCheckedChangeListener(this);
    }

    /**
     * Radio buttons report both checks and unchecks, so each unit case acts only when its button
     * became checked; choosing Fahrenheit also fires an uncheck for Celsius, which is ignored.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.celsius_radio_button:
                if (compoundButton.isChecked()) {
                    this.dataModel.setTemperatureUnits(0);
                    this.dataModel.setTemperatureChanged(true);
                }
                break;
            case R.id.email_notification_switch:
                // When the cloud is unavailable the user's toggle is undone at once and nothing is
                // saved.
                if (!this.dataModel.isCloudServiceAvailable()) {
                    MakeToast.makeToastStringResource(R.string.cloud_service_unavailable);
                    resetChecked(compoundButton);
                    break;
                }

                MainActivity.getInstance().showWaitDialog(R.string.updating_notification, R.string.please_wait);

                updateEmailNotification();
                break;
            case R.id.fahrenheit_radio_button:
                if (compoundButton.isChecked()) {
                    this.dataModel.setTemperatureUnits(1);
                    this.dataModel.setTemperatureChanged(true);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Saves the switch value to the owner contact; if that succeeds, it pushes every device key
     * and starts an update pass through updateNotification. With no owner contact the toggle is
     * reverted and nothing is sent.
     */
    private void updateEmailNotification() {
        if (null == ownerContact) {
            MainActivity.getInstance().dismissWaitDialog();
            resetChecked(emailNotifications);
            return;
        }
        // The local contact object is changed before the server call and is reverted on error.
        ownerContact.setWantsEmailNotification(emailNotifications.isChecked());
        AMAPCore.sharedInstance().getContactManager().updateContact(ownerContact, new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager contactManager, AylaError error) {
                if (null == error) {
                    Log.w(LOG_TAG, "contactListUpdated: success");

                    // The stack is cleared and refilled from the model, so this pass covers every
                    // current device key once.
                    SettingsFragment.this._deviceStack.clear();
                    for (Object s : SettingsFragment.this.dataModel.getDeviceKeys()) {
                        Log.w(LOG_TAG, "contactListUpdated: adding " + s + " to the stack");
                        SettingsFragment.this._deviceStack.push(s);
                    }
                    if (!SettingsFragment.this._deviceStack.empty()) {
                        // Set before the first device call so that deviceChanged ignores device
                        // events until the pass ends and cannot rebuild or rescan over this stack.
                        mUpdatePassRunning = true;
                        stopPolling();
                        FujitsuDevice fujitsuDevice = SettingsFragment.this.dataModel.getDevice((String) _deviceStack.pop());
                        mNotificationsUpdateFailures = 0;
                        updateNotification(fujitsuDevice, fujitsuDevice.getNotifiablePropertyNames()[0], FujitsuNotificationsHelper.AppTriggerType.EMAIL, emailNotifications.isChecked());
                    } else {
                        MainActivity.getInstance().dismissWaitDialog();
                    }
                } else {
                    Log.w(LOG_TAG, "contactListUpdated: failed, error: " + error.getDetailMessage());
                    // The switch still shows the new value, so the contact is set back to its
                    // negation before resetChecked flips the switch; swapping these two lines
                    // would store the new value again. Example: switch turned on, save fails,
                    // contact set to false, switch flipped back to off.
                    ownerContact.setWantsEmailNotification(!emailNotifications.isChecked());
                    resetChecked(emailNotifications);
                    MainActivity.getInstance().dismissWaitDialog();
                    MainActivity.getInstance().showAlertDialog(null, MainActivity.getInstance().getString(R.string.We_encountered_an_error_while_saving_your_selection), true);
                }
            }
        });
    }

    /**
     * Sets one device's email trigger for propertyName to updateValue after fetching the property
     * from the cloud, then moves to the next popped key with the same arguments. Both the update
     * callback and the fetch error path count failures. Whichever runs for the last device clears
     * mUpdatePassRunning, dismisses the wait dialog, shows one alert if any device failed and
     * resumes polling.
     */
    private void updateNotification(final FujitsuDevice fujitsuDevice, final String propertyName, final FujitsuNotificationsHelper.AppTriggerType appTriggerType, final boolean updateValue) {
        Log.w(LOG_TAG, "updateNotification: fetch properties from the cloud for '" + propertyName + "' on " + fujitsuDevice.getDevice().getDsn());
        fujitsuDevice.getDevice().fetchPropertiesCloud(new String[]{propertyName}, new Response.Listener<AylaProperty[]>() {
            @Override
            public void onResponse(AylaProperty[] arg0) {
                FujitsuNotificationsHelper.updateSingleNotification(fujitsuDevice, propertyName, appTriggerType, updateValue, new FujitsuNotificationsHelper.updateNotificationsListener() {
                    @Override
                    public void onNotificationsUpdated(boolean success, boolean isTriggerActive) {
                        Log.w(LOG_TAG, "updateNotification: '" + appTriggerType.stringValue() + (success ? "' updated to " : "' not updated to ") + isTriggerActive + " for property '" + propertyName + "' on device " + fujitsuDevice.getDevice().getDsn());
                        // A failed update is counted, but the walk continues to the remaining
                        // devices.
                        if (false == success) {
                            mNotificationsUpdateFailures++;
                        }
                        if (!_deviceStack.empty()) {
                            FujitsuDevice nextFujitsuDevice = SettingsFragment.this.dataModel.getDevice((String) _deviceStack.pop());
                            updateNotification(nextFujitsuDevice, propertyName, appTriggerType, updateValue);
                        } else {
                            mUpdatePassRunning = false;
                            MainActivity.getInstance().dismissWaitDialog();
                            if (mNotificationsUpdateFailures > 0) {
                                MainActivity.getInstance().showAlertDialog(null, MainActivity.getInstance().getString(R.string.We_encountered_an_error_while_saving_your_selection), true);
                            }
                            startPolling();
                        }
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError aylaError) {
                String errMsg = "";
                if (null != aylaError) {
                    errMsg = "error " + aylaError.getDetailMessage();
                }
                Log.e(LOG_TAG, "fetchPropertiesCloud->onErrorResponse: " + errMsg);
                // A failed property fetch counts as a failure even though no update was attempted.
                mNotificationsUpdateFailures++;
                if (!_deviceStack.empty()) {
                    FujitsuDevice nextFujitsuDevice = SettingsFragment.this.dataModel.getDevice((String) _deviceStack.pop());
                    updateNotification(nextFujitsuDevice, propertyName, appTriggerType, updateValue);
                } else {
                    mUpdatePassRunning = false;
                    MainActivity.getInstance().dismissWaitDialog();
                    if (mNotificationsUpdateFailures > 0) {
                        MainActivity.getInstance().showAlertDialog(null, MainActivity.getInstance().getString(R.string.We_encountered_an_error_while_saving_your_selection), true);
                    }
                    startPolling();
                }
            }
        });
    }

    /**
     * Required by View.OnClickListener; clicks are not handled.
     */
    @Override
    public void onClick(View view) {
    }

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        Log.i(LOG_TAG, "deviceChanged");
        // During an update pass the shared stack is in use, so device events are ignored until
        // updateNotification clears the flag.
        if (mUpdatePassRunning) {
            return;
        }
        // Outside an update pass, any change on any listened device closes an open wait dialog. When the cloud is
        // available, it also rebuilds the layout and rescans all notifications.
        MainActivity.getInstance().dismissWaitDialog();

        if (NetworkConnectivity.get_aylaAvailabilityState().equals(NetworkConnectivity.AylaAvailabilityState.available)) {
            this.dataModel.getFujitsuDevices();
            this.buildLayout(new buildLayoutCompleteListener() {
                @Override
                public void onBuildLayoutComplete() {
                    if (null == SettingsFragment.this.dataModel.getDeviceKeys() || SettingsFragment.this.dataModel.getDeviceKeys().isEmpty()) {
                        Log.e(LOG_TAG, "No _devices found");
                    } else {
                        // Unlike onCreateView, this dialog takes literal text rather than string
                        // resources.
                        MainActivity.getInstance().showWaitDialog("Fetching Notifications", "Please Wait..");
                        SettingsFragment.this.scanForEmailNotifications();
                    }
                }
            });
        }
    }

    /**
     * This and the other device manager and device callbacks below do nothing; only deviceChanged
     * reacts to events.
     */
    @Override
    public void deviceManagerError(AylaError aylaError) {

    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState deviceManagerState, AylaDeviceManager.DeviceManagerState deviceManagerState1) {

    }

    /**
     * Changes to the device list are not handled, so the listener set stays as startListening left
     * it.
     */
    @Override
    public void deviceListChanged(ListChange listChange) {

    }

    @Override
    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState) {

    }

    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> map) {

    }

    /**
     * Device errors and LAN state changes are not shown on this screen.
     */
    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {

    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean b, AylaError aylaError) {

    }
}
