// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.aylanetworks.aylasdk.error.NetworkError;
import com.aylanetworks.aylasdk.util.ServiceUrls;

import java.util.LinkedHashMap;
import java.util.Map;

/** The SDK singleton: initialise it with AylaSystemSettings (this loads the cloud's seed). */
public class AylaNetworks {
    private static AylaNetworks instance;

    private final AylaLoginManager loginManager = new AylaLoginManager(this);
    private final Map<String, AylaSessionManager> sessions = new LinkedHashMap<>();

    /**
     * Sets the SDK up for settings.context; the cloud is loaded once per application, and open
     * sessions stay open when the SDK is set up again for the same cloud.
     */
    public static synchronized AylaNetworks initialize(AylaSystemSettings settings) {
        StubCloud before = StubCloud.get();
        StubCloud cloud = StubCloud.load(settings.context);
        if (instance != null && cloud == before) {
            return instance;
        }
        if (instance != null) {
            instance.onPause();
        }
        instance = new AylaNetworks();
        return instance;
    }

    public static AylaNetworks sharedInstance() {
        return instance;
    }


    public AylaLoginManager getLoginManager() {
        return loginManager;
    }

    /** The open session of that name, or null. */
    public synchronized AylaSessionManager getSessionManager(String sessionName) {
        return sessions.get(sessionName);
    }

    synchronized void openSession(AylaSessionManager session) {
        AylaSessionManager old = sessions.put(session.getSessionName(), session);
        if (old != null && old.getDeviceManager() != null) {
            old.getDeviceManager().stopPolling();
        }
    }

    synchronized void removeSession(AylaSessionManager session) {
        if (sessions.get(session.getSessionName()) == session) {
            sessions.remove(session.getSessionName());
        }
    }

    /** The most recently opened session. */
    synchronized AylaSessionManager currentSession() {
        AylaSessionManager last = null;
        for (AylaSessionManager session : sessions.values()) {
            last = session;
        }
        return last;
    }

    public String getServiceUrl(ServiceUrls.CloudService service, String path) {
        return "https://" + service.name().toLowerCase() + ".stub-cloud.invalid/apiv1/" + path;
    }

    /** Answers a service request (e.g. the ping) from the in-process cloud. */
    @SuppressWarnings("unchecked")
    public AylaAPIRequest sendUserServiceRequest(AylaAPIRequest request) {
        if (request.getUrl() == null || !request.getUrl().contains(".stub-cloud.invalid/")) {
            return request.deliverError(new NetworkError("service not reachable: " + request.getUrl(), null));
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }

    /** Stops the device managers' polling while the app is in the background. */
    public synchronized void onPause() {
        for (AylaSessionManager session : sessions.values()) {
            if (session.getDeviceManager() != null) {
                session.getDeviceManager().stopPolling();
            }
        }
    }
}
