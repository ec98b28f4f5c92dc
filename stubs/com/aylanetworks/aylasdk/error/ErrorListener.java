// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public interface ErrorListener {
    void onErrorResponse(AylaError error);
}
