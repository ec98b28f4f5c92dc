// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public class ServerError extends AylaError {
    private final int serverResponseCode;

    public ServerError(int serverResponseCode, String message) {
        super(ErrorType.ServerError, message, null);
        this.serverResponseCode = serverResponseCode;
    }

    public int getServerResponseCode() {
        return serverResponseCode;
    }
}
