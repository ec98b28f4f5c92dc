// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The signed-in user's session: the account's profile, contacts, data and its device manager. */
public class AylaSessionManager {
    public interface SessionManagerListener {
        void sessionClosed(String sessionName, AylaError error);

        void authorizationRefreshed(String sessionName, AylaAuthorization authorization);
    }

    private final String sessionName;
    private final boolean cachedSession;
    final StubCloud.Account account;
    private final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<>();
    private AylaDeviceManager deviceManager;

    AylaSessionManager(String sessionName, boolean cachedSession, StubCloud.Account account) {
        this.sessionName = sessionName;
        this.cachedSession = cachedSession;
        this.account = account;
        this.deviceManager = new AylaDeviceManager(this);
    }

    public String getSessionName() { return sessionName; }
    public boolean isCachedSession() { return cachedSession; }

    /** Null once the session is shut down. */
    public AylaDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void addListener(SessionManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionManagerListener listener) {
        listeners.remove(listener);
    }

    private <T> AylaAPIRequest<T> request(Response.Listener<T> listener, ErrorListener errorListener) {
        return new AylaAPIRequest<>(listener, errorListener);
    }

    private boolean open() {
        return deviceManager != null && StubCloud.get().account(account.email) == account;
    }

    private AylaError closedError() {
        return new ServerError(401, "session is closed");
    }

    /** Signs out: the session ends and its listeners hear sessionClosed(name, null). */
    public AylaAPIRequest shutDown(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        // In this stub, success is delivered without any network request, even when the session is
        // already closed.
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        request.deliver(new AylaAPIRequest.EmptyResponse());
        close();
        return request;
    }

    private void close() {
        if (deviceManager != null) {
            deviceManager.stopPolling();
            for (AylaDevice device : deviceManager.getDevices()) {
                device.stopPolling();
            }
            deviceManager = null;
        }
        AylaNetworks.sharedInstance().removeSession(this);
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                for (SessionManagerListener listener : listeners) {
                    listener.sessionClosed(sessionName, null);
                }
            }
        }, 0);
    }

    /** Deletes the account with its devices; the session then closes. */
    public AylaAPIRequest deleteAccount(Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        // In this stub, the account is removed only from the in-process cloud, and the removal
        // takes effect at once, before the listener hears success.
        StubCloud.get().deleteAccount(account);
        request.deliver(new AylaAPIRequest.EmptyResponse());
        close();
        return request;
    }

    public AylaAPIRequest fetchUserProfile(Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaUser> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            return request.deliver(account.user.copy());
        }
    }

    public AylaAPIRequest updateUserProfile(AylaUser user, Response.Listener<AylaUser> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaUser> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            // a field the update leaves out (null) keeps its stored value
            AylaUser stored = account.user;
            stored.setFirstname(user.getFirstname() != null ? user.getFirstname() : stored.getFirstname());
            stored.setLastname(user.getLastname() != null ? user.getLastname() : stored.getLastname());
            stored.setCountry(user.getCountry() != null ? user.getCountry() : stored.getCountry());
            stored.setPhone(user.getPhone() != null ? user.getPhone() : stored.getPhone());
            stored.setPhoneCountryCode(user.getPhoneCountryCode() != null ? user.getPhoneCountryCode() : stored.getPhoneCountryCode());
            return request.deliver(account.user.copy());
        }
    }

    public AylaAPIRequest updatePassword(String currentPassword, String newPassword,
                                         Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        try {
            StubCloud.get().updatePassword(account, currentPassword, newPassword);
        } catch (AylaError e) {
            return request.deliverError(e);
        }
        return request.deliver(new AylaAPIRequest.EmptyResponse());
    }

    // ---- contacts ----

    public AylaAPIRequest fetchContacts(Response.Listener<AylaContact[]> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaContact[]> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            AylaContact[] contacts = new AylaContact[account.contacts.size()];
            int i = 0;
            for (AylaContact contact : account.contacts.values()) {
                contacts[i++] = contact.copy();
            }
            return request.deliver(contacts);
        }
    }

    public AylaAPIRequest createContact(AylaContact contact, Response.Listener<AylaContact> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaContact> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            AylaContact stored = contact.copy();
            stored.id = StubCloud.get().newKey();
            // flags not given are off, as the cloud keeps them
            if (stored.getWantsEmailNotification() == null) {
                stored.setWantsEmailNotification(false);
            }
            if (stored.getWantsSmsNotification() == null) {
                stored.setWantsSmsNotification(false);
            }
            account.contacts.put(stored.id, stored);
            return request.deliver(stored.copy());
        }
    }

    public AylaAPIRequest updateContact(AylaContact contact, Response.Listener<AylaContact> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaContact> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            if (contact.getId() == null || !account.contacts.containsKey(contact.getId())) {
                return request.deliverError(new ServerError(404, "contact not found"));
            }
            account.contacts.put(contact.getId(), contact.copy());
            return request.deliver(contact.copy());
        }
    }

    // ---- user data ----

    /** A missing datum is a ServerError 404. */
    public AylaAPIRequest fetchAylaDatum(String key, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaDatum> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            String value = account.datums.get(key);
            if (value == null) {
                return request.deliverError(new ServerError(404, "datum " + key + " not found"));
            }
            return request.deliver(new AylaDatum(key, value));
        }
    }

    public AylaAPIRequest createDatum(String key, String value, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaDatum> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            if (account.datums.containsKey(key)) {
                return request.deliverError(new ServerError(422, "datum " + key + " already exists"));
            }
            account.datums.put(key, value);
            return request.deliver(new AylaDatum(key, value));
        }
    }

    public AylaAPIRequest updateDatum(String key, String value, Response.Listener<AylaDatum> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaDatum> request = request(listener, errorListener);
        if (!open()) {
            return request.deliverError(closedError());
        }
        synchronized (StubCloud.get()) {
            if (!account.datums.containsKey(key)) {
                return request.deliverError(new ServerError(404, "datum " + key + " not found"));
            }
            account.datums.put(key, value);
            return request.deliver(new AylaDatum(key, value));
        }
    }
}
