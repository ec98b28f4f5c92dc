// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public class InternalError extends AylaError {
    public InternalError(String message) {
        super(ErrorType.InternalError, message, null);
    }
}
