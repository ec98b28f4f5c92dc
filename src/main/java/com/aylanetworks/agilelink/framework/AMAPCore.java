package com.aylanetworks.agilelink.framework;

import android.content.Context;

import com.aylanetworks.agilelink.device.AMAPViewModelProvider;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaSystemSettings;
import com.aylanetworks.aylasdk.AylaUser;

/**
 * The app's link to the cloud SDK: set up once from the SessionParameters, it gives the session
 * of the signed-in user, its device manager and the user's contacts.
 */
public class AMAPCore {

    /**
     * What the app tells the SDK about itself; FujitsuUtils.getAppParameters fills it.
     */
    public static class SessionParameters {
        public Context context;
        public String appId;
        public String appSecret;
        public AylaSystemSettings.ServiceType serviceType;
        public String deviceSsidRegex = "";
        public AMAPViewModelProvider viewModelProvider;
        public String sessionName = "AMAPSession";
        public boolean enableLANMode;
        public boolean allowLANLogin;
        public AylaLog.LogLevel loggingLevel;
        public String[] deviceSortingDescriptors;
        public String registrationEmailSubject;
        public String registrationEmailTemplateId;
        public String registrationEmailBodyHTML;

        public SessionParameters(Context context) {
            this.context = context.getApplicationContext();
        }
    }

    private static AMAPCore sInstance;

    private final SessionParameters _sessionParameters;
    private final Context _context;
    private AylaUser _currentUser;
    private ContactManager _contactManager;

    private AMAPCore(SessionParameters sessionParameters, Context context) {
        _sessionParameters = sessionParameters;
        _context = context.getApplicationContext();
    }

    /**
     * Sets the SDK up for these parameters; the instance is then sharedInstance().
     */
    public static AMAPCore initialize(SessionParameters sessionParameters, Context context) {
        sInstance = new AMAPCore(sessionParameters, context);

        AylaSystemSettings settings = new AylaSystemSettings();
        settings.context = sInstance._context;
        settings.appId = sessionParameters.appId;
        settings.appSecret = sessionParameters.appSecret;
        settings.serviceType = sessionParameters.serviceType;
        AylaNetworks.initialize(settings);
        return sInstance;
    }

    /**
     * Null until initialize has run.
     */
    public static AMAPCore sharedInstance() {
        return sInstance;
    }

    public Context getContext() {
        return _context;
    }

    public SessionParameters getSessionParameters() {
        return _sessionParameters;
    }

    /**
     * The signed-in session, or null when signed out.
     */
    public AylaSessionManager getSessionManager() {
        return AylaNetworks.sharedInstance().getSessionManager(_sessionParameters.sessionName);
    }

    /**
     * The device manager of the signed-in session, or null when signed out.
     */
    public AylaDeviceManager getDeviceManager() {
        AylaSessionManager sessionManager = getSessionManager();
        return sessionManager != null ? sessionManager.getDeviceManager() : null;
    }

    public AylaUser getCurrentUser() {
        return _currentUser;
    }

    public void setCurrentUser(AylaUser user) {
        _currentUser = user;
    }

    public ContactManager getContactManager() {
        if (_contactManager == null) {
            _contactManager = new ContactManager();
        }
        return _contactManager;
    }

    /**
     * Forgets the signed-out user's data.
     */
    public void onSignedOut() {
        _currentUser = null;
        _contactManager = null;
    }
}
