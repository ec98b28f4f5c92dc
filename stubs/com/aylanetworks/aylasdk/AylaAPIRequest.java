// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.Map;

/**
 * One call to the cloud. Its result is delivered on the main looper; a cancelled request
 * delivers nothing.
 */
public class AylaAPIRequest<T> {
    public static class EmptyResponse {
    }

    private final String url;
    private final Response.Listener<T> listener;
    private final ErrorListener errorListener;
    private volatile boolean canceled;

    public AylaAPIRequest(int method, String url, Map<String, String> headers, Class<T> clazz,
                          AylaSessionManager sessionManager, Response.Listener<T> listener,
                          ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public AylaAPIRequest(Response.Listener<T> listener, ErrorListener errorListener) {
        this(0, null, null, null, null, listener, errorListener);
    }

    public String getUrl() {
        return url;
    }

    public void cancel() {
        canceled = true;
    }


    /** Posts the response to the main looper after delayMs. */
    public AylaAPIRequest<T> deliver(final T response, long delayMs) {
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                if (!canceled && listener != null) {
                    listener.onResponse(response);
                }
            }
        }, delayMs);
        return this;
    }

    public AylaAPIRequest<T> deliver(T response) {
        return deliver(response, 0);
    }

    /** Posts the error to the main looper after delayMs. */
    public AylaAPIRequest<T> deliverError(final AylaError error, long delayMs) {
        StubCloud.post(new Runnable() {
            @Override
            public void run() {
                if (!canceled && errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        }, delayMs);
        return this;
    }

    public AylaAPIRequest<T> deliverError(AylaError error) {
        return deliverError(error, 0);
    }

    @Override
    public String toString() {
        return "AylaAPIRequest{" + (url != null ? url : "cloud call") + (canceled ? ", cancelled" : "") + "}";
    }
}
