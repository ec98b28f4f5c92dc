// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public class AuthError extends AylaError {
    public AuthError(String message) {
        super(ErrorType.AuthError, message, null);
    }
}
