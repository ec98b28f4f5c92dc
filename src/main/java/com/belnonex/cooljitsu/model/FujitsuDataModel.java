/*
 * Acts as a single shared hub between the Ayla cloud SDK and the app's screens for Fujitsu units.
 * It registers itself as session, device-manager and per-device listener, keeps a map from DSN to
 * typed FujitsuDevice objects that getFujitsuDevices rebuilds, and fans SDK events out to
 * FujitsuListener objects through a locked list that is copied before each dispatch. It also
 * tracks the selected device and keeps one DeviceConnectionMonitor pointed at it. The temperature
 * helpers read the unit choice from shared preferences and convert between device property values,
 * stored as tenths of a degree Celsius, and display values using a lazily created
 * TemperatureDatabaseAdapter.
 */
package com.belnonex.cooljitsu.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.aylanetworks.agilelink.AgileLinkApplication;
import com.aylanetworks.agilelink.MainActivity;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.change.Change;
import com.aylanetworks.aylasdk.change.ListChange;
import com.aylanetworks.aylasdk.error.AylaError;
import com.belnonex.cooljitsu.Utils.DeviceConnectionMonitor;
import com.belnonex.cooljitsu.Utils.FujitsuDeviceUtils;
import com.belnonex.cooljitsu.device.FujitsuDevice;
import com.belnonex.cooljitsu.device.FujitsuDeviceA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FujitsuDataModel implements AylaDevice.DeviceChangeListener, AylaDeviceManager.DeviceManagerListener, AylaSessionManager.SessionManagerListener {
    private static final String LOG_TAG = "FujitsuDataModel";
    /**
     * Preference key holding the unit choice: 0 selects the Celsius conversions below, any other
     * stored value the Fahrenheit ones, and a missing key reads as -1.
     */
    private static final String PREFS_TEMP_UNITS = "temperature_units";
    /**
     * Preference key for the flag written by setTemperatureChanged; nothing in this class reads it
     * back.
     */
    private static final String PREFS_TEMP_CHANGED="temperature_changed";
    // This instance is the receiver of all of the device change events.
    private static final FujitsuDataModel instance = new FujitsuDataModel();
    /**
     * Created on the first non-null current device and then reused, so at most one monitor exists
     * and it is only repointed with updateDevice.
     */
    private DeviceConnectionMonitor deviceConnectionMonitor;

    /**
     * Static fields and static blocks initialise in textual order, so instance is already built
     * when the static block below registers it.
     */
    public static FujitsuDataModel getInstance() {
        return instance;
    }

    /**
     * Building the instance fills the device map at once, and the manager only starts polling when
     * at least one non-gateway device came back.
     */
    private FujitsuDataModel() {
        Log.w(LOG_TAG, "FujitsuDataModel:");
        if (getFujitsuDevices()) {
            startPolling();
        }
    }

    //Lazily create the temperature database adapter
    private TemperatureDatabaseAdapter temperatureDatabaseAdapter;
    /**
     * Every conversion helper calls this before touching the field directly, because the adapter
     * needs a Context and the constructor has none; the first caller's Context is the one kept.
     */
    public TemperatureDatabaseAdapter getDatabaseAdapter(Context context) {
        if(temperatureDatabaseAdapter == null) {
            temperatureDatabaseAdapter = new TemperatureDatabaseAdapter(context);
        }
        return temperatureDatabaseAdapter;
    }

    static {
        // Registering here ties the listeners to class loading; startListening repeats the same
        // two registrations for when they have to be restored after stopListening.
        try {
            AylaSessionManager sessionManagerListener = AMAPCore.sharedInstance().getSessionManager();
            if (sessionManagerListener != null) {
                Log.w(LOG_TAG, "adding session manager listener");
                sessionManagerListener.addListener(instance);
            }

            AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
            if (deviceManager != null) {
                Log.w(LOG_TAG, "adding device manager listener");
                deviceManager.addListener(instance);
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "error getting session manager or device manager from AMAP Core shared instance");
            e.printStackTrace();
        }
    }

    public interface FujitsuListener {
        void onDeviceStatusChanged(final String dsn, final boolean onlineNotOffline);

        void onDeviceLanStateChanged(final String dsn, final boolean lanModeEnabled);

        void onPropertyUpdated(final String dsn, final String propertyName, final boolean userActionDelayed);

        void onDeviceListChanged();

        void onCurrentDeviceChanged(final String dsn);

        void onPropertyChanged(final String dsn);

        void onPowerUpdated(final String dsn);

        void onLanModeResult(String dsn, boolean lanModeEnabled);
    }

    //The list of listeners
    private final List<FujitsuListener> fujitsuListeners = new ArrayList<>();

    //Add to the list
    public void addFujitsuListener(final FujitsuListener listener) {
        // Null is dropped here, which keeps the dispatch loops free of null entries for listeners
        // added through this method.
        if (listener != null) {
            synchronized (fujitsuListeners) {
                fujitsuListeners.add(listener);
            }
        }
    }

    //Remove from the list of listener
    public void removeFujitsuListener(final FujitsuListener listener) {
        if (listener != null) {
            synchronized (fujitsuListeners) {
                fujitsuListeners.remove(listener);
            }
        }
    }

    private FujitsuDeviceUtils deviceUtils = new FujitsuDeviceUtils();
    // Mapping of all the devices to their device keys
    private HashMap<String, FujitsuDevice> _devices = new HashMap<String, FujitsuDevice>();
    /**
     * Looks the key up in the current map, so a DSN that is not in the map, or a map that is empty
     * before the first refresh, gives false instead of an error.
     */
    public boolean isDeviceTypeA(String deviceKey) {
        boolean isTypeA = false;
        FujitsuDevice device = _devices.get(deviceKey);
        if (device != null) {
            isTypeA = isDeviceTypeA(device);
        }
        return isTypeA;
    }

    /*
     * Returns true if the device is of type FujitsuDeviceA
     */
    protected boolean isDeviceTypeA(FujitsuDevice device) {
        // Type A means the factory produced the FujitsuDeviceA subclass; any other FujitsuDevice
        // subtype answers false.
        return ((device instanceof FujitsuDeviceA));
    }

    //To add all fetched devices and add their keys into mapping list
    public boolean getFujitsuDevices() {
        Log.w(LOG_TAG, "getFujitsuDevices:");
        boolean haveDevices = false;

        // The old map is copied before clearing so that typed devices from the last refresh can be
        // matched and reused below.
        HashMap<String, FujitsuDevice> previousDevices = new HashMap<>(_devices);
        _devices.clear();

        List<AylaDevice> deviceList = null;

        if (AMAPCore.sharedInstance() != null) {
            AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
            if (deviceManager != null) {
                // fetchDevices is called first and getDevices then reads whatever list the manager
                // holds at that moment.
                deviceManager.fetchDevices();
                Log.w(LOG_TAG, "getFujitsuDevices: retrieving ayla devices");
                List<AylaDevice> aylaDeviceList = deviceManager.getDevices();

                if (aylaDeviceList != null) {
                    // Don't include gateways, which aren't really "devices"
                    deviceList = new ArrayList<>();
                    for (AylaDevice device : aylaDeviceList) {


                        // Only non-gateway devices enter the list and get this model as their
                        // change listener, which is how deviceChanged and deviceLanStateChanged
                        // receive their events.
                        if (!device.isGateway()) {
                            deviceList.add(device);
                        // assign listener
                            device.addListener(this);
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "getFujitsuDevices: device manager is null");
            }

            // Create an empty list if we didn't get any devices
            if (deviceList == null) {
                // Normalising to an empty list lets the null-manager and null-list paths share the
                // no-devices branch.
                deviceList = new ArrayList<>();
            }

            if (!deviceList.isEmpty()) {
                Log.w(LOG_TAG, "getFujitsuDevices: have a device list of at least size 1");
                for (AylaDevice device : deviceList) {
                    // Keyed by DSN. A repeated DSN keeps the last device. The typed instance of
                    // an earlier refresh is kept, so its caches stay shared.
                    FujitsuDevice previous = previousDevices.get(device.getDsn());
                    // Reuse needs both the same DSN and the very same AylaDevice object; if the
                    // SDK hands back a new object for a known DSN, a fresh typed device comes from
                    // the factory instead.
                    _devices.put(device.getDsn(), previous != null && previous.getDevice() == device ? previous : deviceUtils.getDevice(device.getDsn()));
                }
                // Leaving or entering no-devices mode is tied to the result: one or more devices
                // clears it, none sets it.
                MainActivity.getInstance().setNoDevicesMode(false);
                haveDevices = true;
            } else {
                Log.e(LOG_TAG, "getFujitsuDevices: no devices found");
                MainActivity.getInstance().setNoDevicesMode(true);
                haveDevices = false;
            }
        } else {
            Log.e(LOG_TAG, "getFujitsuDevices: AMAPCore instance is null");
        }
        // Stays false both when no devices were found and when AMAPCore was missing, so callers
        // cannot tell the two cases apart from the return value.
        return haveDevices;
    }

    //Starts polling the devices through the device manager
    public void startPolling() {
        // Polling is owned by the SDK device manager; this model only forwards start and stop, and
        // does nothing when no manager exists yet.
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "startPolling:");
            deviceManager.startPolling();
        }
    }

    public void stopPolling() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "stopPolling:");
            deviceManager.stopPolling();
        }
    }

    public void startListening() {
        AylaSessionManager sessionManagerListener = AMAPCore.sharedInstance().getSessionManager();
        if (sessionManagerListener != null) {
            Log.w(LOG_TAG, "adding session manager listener");
            sessionManagerListener.addListener(instance);
        }

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "adding device manager listener");
            deviceManager.addListener(instance);
        }
    }

    /**
     * Undoes startListening and the static registration; device-level listeners added in
     * getFujitsuDevices are not removed here.
     */
    public void stopListening() {
        AylaSessionManager sessionManagerListener = AMAPCore.sharedInstance().getSessionManager();
        if (sessionManagerListener != null) {
            Log.w(LOG_TAG, "removing session manager listener");
            sessionManagerListener.removeListener(instance);
        }

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.w(LOG_TAG, "removing device manager listener");
            deviceManager.removeListener(instance);
        }
    }


    //Get the device with its device key
    public FujitsuDevice getDevice(String deviceKey) {
        // Returns null for unknown keys, including every key before the first successful refresh.
        FujitsuDevice device = _devices.get(deviceKey);
        if (device == null) {
            device = null;
           }
        return device;
    }


    public Set getDeviceKeys() {
        // HashMap.keySet is a live view, so a later getFujitsuDevices call that clears and refills
        // the map changes the set a caller is holding.
        return _devices != null ? _devices.keySet() : null;
    }


    public String getDeviceName() {
        return "";
    }

    //Check if device is online or not
    public boolean isOnline(String deviceKey) {
        // Online needs three things: a session manager, the key present in the map, and the device
        // being either virtual or reported online. For example a virtual device counts as online
        // while offline in the cloud, but not when the session manager is null.
        boolean onlineStatus = false;
        // check if cloud service is available
        boolean cloudServiceAvailable = isCloudServiceAvailable();
        FujitsuDevice device = _devices.get(deviceKey);
        if (cloudServiceAvailable && device != null) {
            if (device.isVirtualDevice() || device.isOnline()) {
                onlineStatus = true;
            }
        }
        return onlineStatus;
    }

    public boolean isCloudServiceAvailable() {
        boolean cloudAvailable = false;
        // Availability is judged only by a session manager existing, not by any network check.
        AylaSessionManager sm = AMAPCore.sharedInstance().getSessionManager();
        if (sm != null){
            cloudAvailable = true;
        }
        return cloudAvailable;
    }

    //To get the Current Device selected
    private FujitsuDevice _currentDevice;

    public FujitsuDevice getCurrentDevice() {
        return _currentDevice;
    }

    // It is CurrentDevice updated Method
    public void setCurrentDevice(final FujitsuDevice currentDevice, final boolean notify) {
        // Compared by reference, so passing the device already selected does nothing, including
        // sending no notification.
        if (_currentDevice != currentDevice) {   //changing current device
            if (null != currentDevice) {
                AylaLog.d(LOG_TAG, "Changing current device to " + currentDevice.getDeviceKey());
                // Monitoring switches before the field is assigned, so
                // stopDeviceConnectionMonitoring in the else branch still sees the old device as
                // current and its null check passes.
                startDeviceConnectionMonitoring(currentDevice);
            } else {
                AylaLog.d(LOG_TAG, "Changing current device to null");
                stopDeviceConnectionMonitoring();
            }
            if (MainActivity.getInstance() != null && notify) {
                // MainActivity is told before the field changes, so during onCurrentDeviceUpdated
                // getCurrentDevice still returns the previous device.
                MainActivity.getInstance().onCurrentDeviceUpdated(currentDevice);
            }
            _currentDevice = currentDevice;
        }
    }


    //Starts monitoring the connection of the given device
    public void startDeviceConnectionMonitoring(FujitsuDevice _currentDevice) {
        // The parameter shadows the field of the same name; only the argument decides which device
        // the monitor follows.
        if (_currentDevice != null) {
            if (deviceConnectionMonitor != null) {
                deviceConnectionMonitor.updateDevice(_currentDevice);
                deviceConnectionMonitor.startListening();
            } else {
                deviceConnectionMonitor = new DeviceConnectionMonitor(_currentDevice);
                deviceConnectionMonitor.startListening();
            }
        }
    }

    //Stops connection monitoring if there is a current device
    public void stopDeviceConnectionMonitoring() {
        // Stopping leaves the monitor object in place so a later start can reuse it with
        // updateDevice.
        if (_currentDevice != null && deviceConnectionMonitor != null) {
            deviceConnectionMonitor.stopListening();

        }
    }


    //It will trigger the listener  of the device changed or updated
    @Override
    public void deviceChanged(AylaDevice device, Change change) {
        // A null change is only logged and reaches no listener.
        if (change != null) {
            if (!fujitsuListeners.isEmpty()) {
                try {
                    Log.w(LOG_TAG, "deviceChanged: (deviceStatusListeners)" + device.getDsn() + " change type - " + change.getType().toString());
                    List<FujitsuListener> listeners;
                    synchronized (fujitsuListeners) {
                        // Listeners are copied under the lock and called outside it, so a listener
                        // can add or remove listeners during its callback without changing the
                        // list being iterated.
                        listeners = new ArrayList<>(fujitsuListeners);
                    }
                    for (FujitsuListener listener : listeners) {
                        // Property changes go to onPropertyChanged; every other change type is
                        // reported as a status change with online passed as true, whatever the
                        // device's real state.
                        if (change.getType().equals(Change.ChangeType.Property)) {
                            listener.onPropertyChanged(device.getDsn());
                        } else {
                            listener.onDeviceStatusChanged(device.getDsn(), true);
                        }
                    }
                    // Handle the current device going offline
                    if (getCurrentDevice() != null && device.getDsn() != null && device.getDsn().equals(getCurrentDevice().getDeviceKey())) {
                        // Check if device connection status was changed to offline
                        AylaDevice.ConnectionStatus connStatus = device.getConnectionStatus();
                        // The offline handling sits inside the non-empty-listeners block, so with
                        // no registered listeners it never runs. It fires only when the changed
                        // DSN matches the current device, the status is Offline and LAN mode is
                        // not active as a fallback.
                        if (connStatus == AylaDevice.ConnectionStatus.Offline && !device.isLanModeActive() && MainActivity.getInstance() != null) {
                            AylaLog.d(LOG_TAG, "deviceChanged: connect status " + connStatus + ", device LAN mode active " + device.isLanModeActive());
                            MainActivity.getInstance().handleCurrentDeviceOffline(getCurrentDevice().getDeviceName());
                        }
                    }
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, "deviceChanged:(deviceStatusListeners) device info not available");
                }
            }
        } else {
            Log.w(LOG_TAG, "deviceChanged: change type not available");
        }
    }

    /**
     * The unit choice is made once per install: on the first read with no stored value the system
     * locale decides, then the result is saved so later reads skip the locale.
     */
    public int getTemperatureUnits() {
        SharedPreferences prefs = AgileLinkApplication.getSharedPreferences();
        int units = prefs.getInt(PREFS_TEMP_UNITS, -1);

        // Check if this is an unset value
        if (units < 0) {
            // Try to determine the units based on the locale
            String systemLocal = Resources.getSystem().getConfiguration().locale.toString();
            // The match is a substring test on the locale string, e.g. "en_US" gives 1
            // (Fahrenheit) while "en_GB" or "fr_FR" gives 0 (Celsius).
            if (systemLocal != null && systemLocal.contains("US")) {
                units = 1;
            } else {
                units = 0;
            }

            // store the result
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREFS_TEMP_UNITS, units);
            editor.apply();
        }
        return units;
    }

    /**
     * No range check is made; any value other than 0 makes the conversions below take their
     * Fahrenheit branch.
     */
    public void setTemperatureUnits(int units) {
        SharedPreferences.Editor editor = AgileLinkApplication.getSharedPreferences().edit();
        editor.putInt(PREFS_TEMP_UNITS, units);
        editor.apply();
    }

    public void setTemperatureChanged(boolean isChanged) {
        SharedPreferences preferences = AgileLinkApplication.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        Log.e("isChangedSet", String.valueOf(isChanged));
        editor.putBoolean(PREFS_TEMP_CHANGED, isChanged);
        editor.apply();
    }

    /**
     * Picks the step property for the unit in use; the values are returned unchanged as stored on
     * the device.
     */
    public int getTemperatureResolution(String dsn, boolean isCelsius) {
        if (isCelsius) {
            return getTemperatureResolutionForCelsius(dsn);
        } else {
            return getTemperatureResolutionForFar(dsn);
        }
    }

    private int getTemperatureResolutionForFar(String dsn) {
        // Uses the device factory rather than the DSN map, so it does not depend on
        // getFujitsuDevices having run. The default of 10 is only used when no device comes back
        // for the DSN.
        FujitsuDevice device = deviceUtils.getDevice(dsn);
        int resValue = 10;
        if (device != null) {
            resValue = device.getIntProperty("adjust_temp_res_F");
        }
        return resValue;
    }

    private int getTemperatureResolutionForCelsius(String dsn) {
        FujitsuDevice device = deviceUtils.getDevice(dsn);
        // Same lookup as the Fahrenheit case with a default of 5 when no device is found.
        int resValue = 5;
        if (device != null) {
            resValue = device.getIntProperty("adjust_temp_res_C");
        }
        return resValue;
    }

    public float getTemperatureSetting(Context context, FujitsuDevice device) {
        if (device != null) {
            // Returns 0 for a null device, a value that cannot be told apart from a real reading
            // of 0.
            return convertTemperaturePropertyToApp(context, device.getIntProperty("adjust_temperature"));

        }
        return 0;
    }

    public float convertTemperaturePropertyToApp(Context context, float propertyVal) {

        // Called only to make sure the adapter field is set before it is used directly below.
        getDatabaseAdapter(context);
        // The property holds tenths of a degree Celsius, e.g. 245 becomes 24.5 before the adapter
        // maps it to the display value in the chosen unit.
        float property = propertyVal / 10.f;
        float convertedVal;
            if (getTemperatureUnits() == 0) {
                convertedVal = temperatureDatabaseAdapter.getCelsius(property);
            } else {
                convertedVal = temperatureDatabaseAdapter.getFahrenheit(property);
            }

        return convertedVal;
    }

    /**
     * Reverse of convertTemperaturePropertyToApp. The app value is in the user's unit and is first
     * clamped to the device's range for the given operating mode, then turned into tenths of a
     * degree Celsius.
     */
    public int convertAppTemperatureToProperty(Context context, float appVal, FujitsuDevice fujitsuDevice, int operatingMode) {
        int convertedVal;
        getDatabaseAdapter(context);
        // Both limits come from the device for the operating mode; fujitsuDevice must not be null,
        // as it is dereferenced here without a check.
        float maxTemp = fujitsuDevice.getMaxTemperature(operatingMode);
        float minTemp = fujitsuDevice.getMinTemperature(operatingMode);


        if (appVal < minTemp) {
            appVal = minTemp;
        }

        if (appVal > maxTemp) {
            appVal = maxTemp;
        }

            if (getTemperatureUnits() == 0) {
                // In Celsius the cast truncates rather than rounds, e.g. 22.5 gives 225 and 22.57
                // gives 225.
                convertedVal = (int) (appVal * 10.f);
            } else {
                // The Celsius maximum from getMaxTemperatureForUnit(0) is rounded to whole degrees
                // and then scaled, e.g. 30.4 becomes 300, and caps the converted Fahrenheit value.
                int celsiusMax = Math.round(fujitsuDevice.getMaxTemperatureForUnit(0)) * 10;
                // Fahrenheit input is mapped to Celsius by the adapter and rounded to the nearest
                // tenth, e.g. a Celsius result of 23.36 gives 234.
                convertedVal = Math.round(temperatureDatabaseAdapter.getCelsiusForFahrenheit(appVal) * 10.f);

                if (convertedVal > celsiusMax) {
                    convertedVal = celsiusMax;
                }
            }

        return convertedVal;
    }


    /**
     * Only type A devices have a room reading here; any other device type and null both give 0.0.
     */
    public double getRoomTemperatureDisplay(Context context, FujitsuDevice device) {
        double displayTempDisplay = 0.0;
        if (device != null && device.isDeviceTypeA()) {
            displayTempDisplay = getDisplayTempValue(context, device);
        }
        return displayTempDisplay;
    }



    /**
     * Takes a raw room temperature property value and maps it through the adapter's display table
     * for the current unit; the initial assignment is always replaced by one of the branches.
     */
    public double getRoomTemperatureDisplay(Context context, int roomTempPropValue) {
        getDatabaseAdapter(context);
        double displayTempValue = roomTempPropValue;
            if (getTemperatureUnits() == 0) {
                displayTempValue = temperatureDatabaseAdapter.getDisplayTempCelsius(roomTempPropValue);
            } else {
                displayTempValue = temperatureDatabaseAdapter.getDisplayTempFahrenheit(roomTempPropValue);
            }

        return displayTempValue;
    }

    /**
     * Same mapping as the int overload, but reads the "display_temperature" property from the
     * device first.
     */
    private double getDisplayTempValue(Context context, FujitsuDevice device) {
        int displayTemp = device.getIntProperty("display_temperature");
        getDatabaseAdapter(context);
        double displayTempValue = displayTemp;
            if (getTemperatureUnits() == 0) {
                displayTempValue = temperatureDatabaseAdapter.getDisplayTempCelsius(displayTemp);
            } else {
                displayTempValue = temperatureDatabaseAdapter.getDisplayTempFahrenheit(displayTemp);
            }

        return displayTempValue;
    }



    @Override
    public void deviceError(final AylaDevice device, final AylaError error) {
        if (error != null) {
            try {
                // If the device or its DSN lookup throws, the catch below logs the same error
                // without the device.
                Log.e(LOG_TAG, "deviceError: device " + device.getDsn() + ", type " + error.getErrorType() + ", details " + error.getDetailMessage());
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, "deviceError: type " + error.getErrorType() + ", details " + error.getDetailMessage());
            }
        } else {
            Log.e(LOG_TAG, "deviceError: error info not available");
        }
    }

    @Override
    public void deviceLanStateChanged(final AylaDevice device, final boolean lanModeEnabled, final AylaError error) {
        try {
            String errorInfo = "";
            if (error != null) {
                errorInfo = " Error: " + error.getDetailMessage();
            }
            Log.w(LOG_TAG, "deviceLanStateChanged: device " + device.getDsn() + " lan mode - " + lanModeEnabled + errorInfo);

            if (!fujitsuListeners.isEmpty()) {
                Log.w(LOG_TAG, "deviceLanStateChanged: call all listeners");
                List<FujitsuListener> listeners;
                synchronized (fujitsuListeners) {
                    listeners = new ArrayList<>(fujitsuListeners);
                }
                for (FujitsuListener listener : listeners) {
                    listener.onDeviceLanStateChanged(device.getDsn(), lanModeEnabled);
                }
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceLanStateChanged: device data not available");
        }
    }

    /**
     * Token refreshes need no action from this model; the callback exists only to satisfy the
     * listener interface.
     */
    @Override
    public void authorizationRefreshed(String sessionName, AylaAuthorization authorization) {

    }

    /**
     * Completion of manager init is not acted on here; devices are loaded through
     * getFujitsuDevices instead.
     */
    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> deviceFailures) {

    }

    @Override
    public void deviceManagerInitFailure(AylaError error, AylaDeviceManager.DeviceManagerState failureState) {
        if (error != null) {
            if (failureState != null) {
                Log.e(LOG_TAG, "deviceManagerInitFailure: type " + error.getErrorType() + ", details " + error.getDetailMessage() + ", failure state " + failureState.toString());
            } else {
                Log.e(LOG_TAG, "deviceManagerInitFailure: type " + error.getErrorType() + ", details " + error.getDetailMessage());
            }
        } else {
            Log.e(LOG_TAG, "deviceManagerInitFailure: error info not available");
        }
    }

    @Override
    public void deviceListChanged(ListChange change) {
        // The unlocked isEmpty check is a quick skip; the copy under the lock is what the loop
        // iterates.
        if (!fujitsuListeners.isEmpty()) {
            List<FujitsuListener> listeners;
            synchronized (fujitsuListeners) {
                listeners = new ArrayList<>(fujitsuListeners);
            }
            for (FujitsuListener listener: listeners) {
                // Null entries cannot come through addFujitsuListener, so this check only guards
                // against the list being filled some other way.
                if (listener != null) {
                    listener.onDeviceListChanged();
                }
            }
        }
    }

    /**
     * Manager state transitions are not acted on; failures arrive through deviceManagerInitFailure
     * and deviceManagerError.
     */
    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState oldState, AylaDeviceManager.DeviceManagerState newState) {

    }

    @Override
    public void deviceManagerError(AylaError aylaError) {
        if (aylaError != null) {
            Log.e(LOG_TAG, "deviceManagerError: type " + aylaError.getErrorType() + ", details " + aylaError.getDetailMessage());
        } else {
            Log.e(LOG_TAG, "deviceManagerError: error info not available");
        }
    }

    //session related
    @Override
    public void sessionClosed(String sessionName, AylaError error) {
        // A closed session is only logged; polling, listeners and the device map are left as they
        // were.
        if(error != null){
            Log.e(LOG_TAG, "sessionClosed: for " + sessionName + ", error type " + error.getErrorType() + ", error details " + error.getDetailMessage());
        } else {
            Log.e(LOG_TAG, "sessionClosed: for " + sessionName + ", error info not available");
        }
    }

}
