/*
 * Runs one write-then-confirm round on a property, using the SDK's asynchronous datapoint calls
 * and a main-thread Handler for the one-second retries. saveWith (once the write succeeds, unless
 * polling is disabled) and pollBy both reach startPolling, which sets the shared deadline and
 * posts the first poll. Each poll fetches the newest datapoint, then finishes, times out, or
 * schedules the next poll. Every ending path, errors included, goes through reset, so the reset
 * listener hears once per round. An instance holds a single deadline, so starting a second round
 * while one is running moves the deadline for both chains.
 */
package com.lormevik.aylasdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDatapoint;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;

/**
 * Writes a datapoint to one property and waits for the device's answer.
 *
 * saveWith writes the value (through the cloud when isForceCloud) and reports the created
 * datapoint to the success listener. Unless polling is disabled it then polls the newest datapoint
 * once a second until the device has answered: an echo when valueToNotStopPolling is empty, or a
 * value other than valueToNotStopPolling; it gives up after timeoutSecondsPolling. pollBy polls
 * the same way without writing and reports the answering datapoint to the success listener, or
 * the time-out to the error listener. Either way the reset listener is told when the waiting ends.
 */
public class FGLAylaDatapointService {
    private static final String TAG = "FGLAylaDatapointService";

    /**
     * Used when timeoutSecondsPolling is 0 or negative.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS_POLLING = 30;
    /**
     * The delay counts from the end of one fetch to the start of the next, so the real period is
     * one second plus the fetch time.
     */
    private static final long POLLING_INTERVAL_MS = 1000;

    public interface SuccessListener {
        void onResponse(AylaDatapoint datapoint);
    }

    public interface ResetPropertySetListener {
        void onResponse();
    }

    public static class DatapointOptions {
        public boolean isDisablePolling = false;
        /**
         * Compared as text with the newest value. Null, or a value whose text is empty, means wait
         * for an echo instead.
         */
        public Object valueToNotStopPolling = null;
        public boolean isForceCloud = false;
        /**
         * 0 means the default of 30 seconds.
         */
        public int timeoutSecondsPolling = 0;
    }

    private final AylaProperty mProperty;
    private final DatapointOptions mOptions;
    private final SuccessListener mSuccessListener;
    private final ErrorListener mErrorListener;
    private final ResetPropertySetListener mResetListener;
    /**
     * Main looper, so each poll is posted to the main thread whatever thread started the round.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in ms after which a poll that finds no answer gives up; each startPolling sets it
     * again.
     */
    private long mPollingDeadline;

    public FGLAylaDatapointService(AylaProperty property, DatapointOptions options,
                                   SuccessListener successListener, ErrorListener errorListener) {
        // No reset listener, so reset does nothing.
        this(property, options, successListener, errorListener, null);
    }

    public FGLAylaDatapointService(AylaProperty property, DatapointOptions options,
                                   SuccessListener successListener, ErrorListener errorListener,
                                   ResetPropertySetListener resetListener) {
        this.mProperty = property;
        this.mOptions = options;
        this.mSuccessListener = successListener;
        this.mErrorListener = errorListener;
        this.mResetListener = resetListener;
    }

    public void saveWith(Object value) {
        Response.Listener<AylaDatapoint> listener = new Response.Listener<AylaDatapoint>() {
            @Override
            public void onResponse(AylaDatapoint datapoint) {
                // The success listener hears of the write here, before the device answers. The
                // polling that follows runs with reportResult false, so the listener is not called
                // a second time.
                mSuccessListener.onResponse(datapoint);
                if (mOptions.isDisablePolling) {
                    reset();
                } else {
                    startPolling(false);
                }
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // The write failed: no polling, the error is passed on and the round ends.
                mErrorListener.onErrorResponse(error);
                reset();
            }
        };

        // isForceCloud only chooses which SDK call is made; the listeners and everything after are
        // the same.
        if (mOptions.isForceCloud) {
            mProperty.createDatapointCloud(value, null, listener, errorListener);
        } else {
            mProperty.createDatapoint(value, null, listener, errorListener);
        }
    }

    public void pollBy() {
        // Unlike the polling after saveWith, this reports the result, because it is the only
        // answer the caller gets.
        startPolling(true);
    }

    private void startPolling(final boolean reportResult) {
        // For example, timeoutSecondsPolling 10 sets the deadline 10000 ms from now, and 0 sets it
        // 30000 ms from now.
        int timeoutSeconds = mOptions.timeoutSecondsPolling > 0 ? mOptions.timeoutSecondsPolling : DEFAULT_TIMEOUT_SECONDS_POLLING;
        // uptimeMillis does not jump when the wall clock is changed, but it stops while the phone
        // is in deep sleep.
        mPollingDeadline = SystemClock.uptimeMillis() + timeoutSeconds * 1000L;
        // The poll is posted rather than called, so the first fetch starts on the main thread
        // after the current code returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                poll(reportResult);
            }
        });
    }

    private void poll(final boolean reportResult) {
        // Asks for only one datapoint, the newest.
        mProperty.fetchDatapoints(1, null, null, new Response.Listener<AylaDatapoint[]>() {
            @Override
            public void onResponse(AylaDatapoint[] datapoints) {
                if (datapoints.length > 0 && isAnswered(datapoints[datapoints.length - 1])) {
                    AylaLog.d(TAG, "polling finished: " + mProperty.getName());
                    if (reportResult) {
                        mSuccessListener.onResponse(datapoints[datapoints.length - 1]);
                    }
                    reset();
                    return;
                }

                // This is checked after the answer test, so a datapoint that arrives on the fetch
                // past the deadline still counts as success.
                if (SystemClock.uptimeMillis() >= mPollingDeadline) {
                    AylaLog.w(TAG, "polling timed out: " + mProperty.getName());
                    if (reportResult) {
                        mErrorListener.onErrorResponse(new InternalError("Polling timed out."));
                    }
                    reset();
                    return;
                }

                // The next poll is scheduled only after the current fetch answers, so fetches of
                // one chain never overlap.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        poll(reportResult);
                    }
                }, POLLING_INTERVAL_MS);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                // One failed fetch ends the round without a retry, and after saveWith the error is
                // not reported.
                if (reportResult) {
                    mErrorListener.onErrorResponse(error);
                }
                reset();
            }
        });
    }

    private boolean isAnswered(AylaDatapoint datapoint) {
        // For example, with valueToNotStopPolling 1, polling goes on while the newest value reads
        // "1" and stops on any other value. Integer 1 and String "1" match alike because both
        // sides are compared as text.
        String waitWhile = mOptions.valueToNotStopPolling == null ? "" : mOptions.valueToNotStopPolling.toString();
        if (waitWhile.isEmpty()) {
            // With an empty wait value, any datapoint the device echoed back ends the wait,
            // whatever its value.
            return datapoint.isEcho();
        }
        return !waitWhile.equals(String.valueOf(datapoint.getValue()));
    }

    private void reset() {
        // Null when the four-argument constructor was used.
        if (mResetListener != null) {
            mResetListener.onResponse();
        }
    }
}
