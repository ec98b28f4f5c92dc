// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

public class AylaTimeZone {
    /** Olson id, null when the device has none. */
    public String tzId;

    public AylaTimeZone(String tzId) {
        this.tzId = tzId;
    }

    @Override
    public String toString() {
        return "AylaTimeZone{" + tzId + "}";
    }
}
