// Stand-in for the setup part of the cloud SDK (com.aylanetworks.aylasdk.setup), written from how
// this project calls it.
package com.aylanetworks.aylasdk.setup;

/** A new device the phone reached on its access point, or whose connection the cloud confirmed. */
public class AylaSetupDevice {
    private final String dsn;

    AylaSetupDevice(String dsn) {
        this.dsn = dsn;
    }

    public String getDsn() {
        return dsn;
    }

    @Override
    public String toString() {
        return "AylaSetupDevice{dsn=" + dsn + "}";
    }
}
