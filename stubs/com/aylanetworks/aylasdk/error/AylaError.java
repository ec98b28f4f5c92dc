// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.error;

public class AylaError extends Exception {
    public enum ErrorType { AuthError, InternalError, NetworkError, ServerError }

    private final ErrorType errorType;
    private final String detailMessage;

    public AylaError(ErrorType errorType, String detailMessage, Throwable cause) {
        super(detailMessage, cause);
        this.errorType = errorType;
        this.detailMessage = detailMessage;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
