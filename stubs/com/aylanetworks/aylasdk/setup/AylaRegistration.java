// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it. The candidates are the seed's "newDevices": for the same-LAN type one
// whose WPS button is pressed ("wps": true) or one that joined, through AylaSetup, the network the
// phone is on; for the AP-mode type one that joined a network through AylaSetup. Registering one
// moves it into the signed-in account (StubCloud.addDeviceToAccount).
package com.aylanetworks.aylasdk.setup;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaDeviceManager;
import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.ServerError;
import com.aylanetworks.aylasdk.util.ObjectUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AylaRegistration {
    /** Keys of a "newDevices" entry that describe its setup, not the device. */
    private static final String[] SETUP_KEYS = { "setup_ssid", "wps", "joined_ssid", "setup_token", "registration_token" };

    /** The device manager lists what registerCandidate adds (through the cloud). */
    public AylaRegistration(AylaDeviceManager deviceManager) {
    }

    /**
     * Finds a device waiting to be registered, the one with this DSN or, for a null DSN, the
     * first; the cloud gives it a fresh registration token. None yet is a 404.
     */
    public void fetchCandidate(String dsn, AylaDevice.RegistrationType registrationType,
                               Response.Listener<AylaRegistrationCandidate> listener,
                               ErrorListener errorListener) {
        AylaAPIRequest<AylaRegistrationCandidate> request = new AylaAPIRequest<>(listener, errorListener);
        StubCloud cloud = StubCloud.get();
        String phoneSsid = AylaSetup.phoneSsid((WifiManager) cloud.context().getSystemService(Context.WIFI_SERVICE));
        synchronized (cloud) {
            JSONArray newDevices = cloud.seed().optJSONArray("newDevices");
            for (int i = 0; newDevices != null && i < newDevices.length(); i++) {
                JSONObject device = newDevices.optJSONObject(i);
                if (dsn != null && !dsn.equals(device.optString("dsn"))) {
                    continue;
                }
                boolean joined = device.has("joined_ssid");
                boolean waiting = registrationType == AylaDevice.RegistrationType.APMode ? joined
                        : registrationType == AylaDevice.RegistrationType.SameLan
                        && (device.optBoolean("wps") || (joined && device.optString("joined_ssid").equals(phoneSsid)));
                if (waiting) {
                    AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
                    candidate.setDsn(device.optString("dsn"));
                    candidate.setRegistrationType(registrationType);
                    candidate.setRegistrationToken(ObjectUtils.generateRandomToken(8));
                    put(device, "registration_token", candidate.getRegistrationToken());
                    request.deliver(candidate);
                    return;
                }
            }
        }
        request.deliverError(new ServerError(404, "No registration candidate found"));
    }

    /**
     * Adds the candidate to the signed-in account when it proves itself: with the setup token
     * given to the device in AylaSetup.connectDeviceToService or, other than in AP mode, with the
     * registration token from fetchCandidate.
     */
    public void registerCandidate(AylaRegistrationCandidate candidate, Response.Listener<AylaDevice> listener,
                                  ErrorListener errorListener) {
        AylaAPIRequest<AylaDevice> request = new AylaAPIRequest<>(listener, errorListener);
        StubCloud cloud = StubCloud.get();
        JSONObject entry = null;
        JSONObject deviceJson;
        synchronized (cloud) {
            JSONArray newDevices = cloud.seed().optJSONArray("newDevices");
            for (int i = 0; newDevices != null && i < newDevices.length(); i++) {
                if (newDevices.optJSONObject(i).optString("dsn").equals(candidate.getDsn())) {
                    entry = newDevices.optJSONObject(i);
                }
            }
            if (entry == null) {
                request.deliverError(new ServerError(404, "Device " + candidate.getDsn() + " is not waiting for registration"));
                return;
            }
            boolean proven = (candidate.setupToken != null && candidate.setupToken.equals(entry.optString("setup_token")))
                    || (candidate.getRegistrationType() != AylaDevice.RegistrationType.APMode
                    && candidate.getRegistrationToken() != null
                    && candidate.getRegistrationToken().equals(entry.optString("registration_token")));
            if (!proven) {
                request.deliverError(new ServerError(422, "Registration token does not match for " + candidate.getDsn()));
                return;
            }
            try {
                deviceJson = new JSONObject(entry.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        for (String key : SETUP_KEYS) {
            deviceJson.remove(key);
        }
        AylaDevice device = cloud.addDeviceToAccount(deviceJson);
        if (device == null) {
            request.deliverError(new AuthError("Not signed in"));
            return;
        }
        synchronized (cloud) {
            JSONArray newDevices = cloud.seed().optJSONArray("newDevices");
            for (int i = 0; i < newDevices.length(); i++) {
                if (newDevices.optJSONObject(i) == entry) {
                    newDevices.remove(i);
                }
            }
        }
        request.deliver(device);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
