// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

/** The tokens of a signed-in user. */
public class AylaAuthorization {
    private final String accessToken;
    private final String refreshToken;
    private final String email;
    private final int expiresIn;

    public AylaAuthorization(String accessToken, String refreshToken, String email, int expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.email = email;
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() { return refreshToken; }
    public String getEmail() { return email; }

    String toJson() throws JSONException {
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("email", email).put("expires_in", expiresIn).toString();
    }

    static AylaAuthorization fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new AylaAuthorization(o.getString("access_token"), o.getString("refresh_token"),
                o.getString("email"), o.getInt("expires_in"));
    }

    @Override
    public String toString() {
        return "AylaAuthorization{" + email + ", expires in " + expiresIn + " s}";
    }
}
