// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.auth;

import com.aylanetworks.aylasdk.StubCloud;
import com.aylanetworks.aylasdk.error.AylaError;

/** Signs in with an email and a password. */
public class UsernameAuthProvider implements AylaAuthProvider {
    private final String email;
    private final String password;

    public UsernameAuthProvider(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public AylaAuthorization authenticate(StubCloud cloud) throws AylaError {
        return cloud.signIn(email, password);
    }

    @Override
    public boolean isCached() {
        return false;
    }
}
