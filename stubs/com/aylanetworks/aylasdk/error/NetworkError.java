// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public class NetworkError extends AylaError {
    public NetworkError(String message, Throwable cause) {
        super(ErrorType.NetworkError, message, cause);
    }
}
