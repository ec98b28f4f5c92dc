// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it.
package com.aylanetworks.aylasdk.setup;

import com.aylanetworks.aylasdk.AylaDevice;

/** A device that may be added to the signed-in account, with the tokens that prove it. */
public class AylaRegistrationCandidate {
    private String dsn;
    private String registrationToken;
    String setupToken;
    private AylaDevice.RegistrationType registrationType;

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getRegistrationToken() {
        return registrationToken;
    }

    public void setRegistrationToken(String registrationToken) {
        this.registrationToken = registrationToken;
    }

    public void setSetupToken(String setupToken) {
        this.setupToken = setupToken;
    }

    public AylaDevice.RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(AylaDevice.RegistrationType registrationType) {
        this.registrationType = registrationType;
    }
}
