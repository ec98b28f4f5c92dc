/*
 * Fetches a device registration candidate from the Ayla registration service, keeps it, and later
 * registers it, reporting each outcome to a Cordova callback as FGLCallbackResponse JSON. The held
 * candidate is the only state shared between calls. fetchCandidateBy must succeed before
 * registCandidate can do anything, and setCandidateSetupTokenFor only changes a candidate already
 * held. A later successful fetch replaces the held candidate, while a failed fetch or a
 * registration leaves the previous one in place. Both the fetch and the registration use same-LAN
 * registration.
 */
package com.lormevik.aylasdk;

import android.text.TextUtils;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistration;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;

public class FGLDeviceCandidateRegistCommand {
    /**
     * This type is used for the fetch and is forced onto the candidate again before registering.
     */
    private static final AylaDevice.RegistrationType REGISTRATION_TYPE = AylaDevice.RegistrationType.SameLan;
    private static final String TAG = "FGLDeviceCandidateRegistCommand";
    private static final String RESPONSE_FROM_FETCH_CANDIDATE = "fetchCandidate";
    private static final String RESPONSE_FETCH_CANDIDATE_SUCCESS = "isFetchedCandidate";
    private static final String RESPONSE_FROM_REGIST_CANDIDATE = "registCandidate";
    private static final String RESPONSE_REGIST_CANDIDATE_SUCCESS = "isRegistedCandidate";

    /**
     * Null until the first successful fetch.
     */
    private AylaRegistrationCandidate mCandidate;

    @SuppressWarnings("unused")
    public void fetchCandidate(final CallbackContext callbackContext) {
        // Goes through the same path as fetchCandidateBy, with a null DSN.
        fetchCandidateBy(null, callbackContext);
    }

    public void fetchCandidateBy(String dsn, final CallbackContext callbackContext) {
        final FGLCallbackResponse response = new FGLCallbackResponse(RESPONSE_FROM_FETCH_CANDIDATE);

        getRegistration().fetchCandidate(dsn, REGISTRATION_TYPE, new Response.Listener<AylaRegistrationCandidate>() {
            /**
             * 登録可能なデバイスの取得に成功しました
             * @param aylaRegistrationCandidate 登録可能なデバイス
             */
            @Override
            public void onResponse(AylaRegistrationCandidate aylaRegistrationCandidate) {
                // Stored before the JSON reply is built, so the candidate is kept even if building
                // that reply fails.
                mCandidate = aylaRegistrationCandidate;

                try {
                    AylaLog.d(TAG, "fetched Candidate::  dsn: " + mCandidate.getDsn()
                            + " / regType: " + mCandidate.getRegistrationType());
                    response.set(RESPONSE_FETCH_CANDIDATE_SUCCESS, true);
                    // A success reply reads
                    // {"from":"fetchCandidate","data":{"isFetchedCandidate":true}}.
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        }, new ErrorListener() {
            /**
             * アクセスエラーが発生しました
             * @param e AylaError（java.lang.Exception）
             */
            @Override
            public void onErrorResponse(AylaError e) {
                AylaLog.e(TAG, "[FGLDeviceCandidateRegistCommand#fetchCandidateBy] " + e.getMessage());
                try {
                    response.set(RESPONSE_FETCH_CANDIDATE_SUCCESS, false);
                    // On failure the same envelope carries false plus the SDK message under
                    // errorMessage, and is sent through callbackContext.error.
                    response.setErrorMessage(e.getMessage());
                    callbackContext.error(response.toJSON());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    AylaLog.e(TAG, jsonException.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        });
    }

    public void registCandidate(final CallbackContext callbackContext, final DeviceRegistedListener listener) {
        final FGLCallbackResponse response = new FGLCallbackResponse(RESPONSE_FROM_REGIST_CANDIDATE);
        // When the check returns false it has already sent the error reply, so nothing more is
        // sent here.
        if (!checkCandidateAndSendCallbackIfError(callbackContext, response)) {
            return;
        }

        // Overrides whatever registration type the fetched candidate carried.
        mCandidate.setRegistrationType(REGISTRATION_TYPE);

        getRegistration().registerCandidate(mCandidate, new Response.Listener<AylaDevice>() {
            /**
             * デバイスの登録に成功しました
             * @param aylaDevice aylaDevice - 登録したデバイス
             */
            @Override
            public void onResponse(AylaDevice aylaDevice) {
                AylaLog.d(TAG, aylaDevice.toString());
                // The listener runs before the Cordova reply, so it must be non-null, and an
                // exception from it stops the success reply from being sent.
                listener.deviceRegisted(aylaDevice);
                try {
                    response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, true);
                    callbackContext.success(response.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                    AylaLog.e(TAG, e.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        }, new ErrorListener() {
            /**
             * アクセスエラーが発生しました
             * @param e AylaError（java.lang.Exception）
             */
            @Override
            public void onErrorResponse(AylaError e) {
                AylaLog.e(TAG, "[FGLDeviceCandidateRegistCommand#registCandidate] " + e.getMessage());
                try {
                    response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
                    response.setErrorMessage(e.getMessage());
                    callbackContext.error(response.toJSON());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    AylaLog.e(TAG, jsonException.getMessage());
                    FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
                }
            }
        });
    }

    /**
     * Does nothing when no candidate is held or the DSN differs. TextUtils.equals counts two nulls
     * as equal, so a null deviceDsn matches a candidate whose DSN is null.
     */
    public void setCandidateSetupTokenFor(String deviceDsn, String setupToken) {
        if (mCandidate == null) return;
        if (!TextUtils.equals(deviceDsn, mCandidate.getDsn())) return;

        mCandidate.setSetupToken(setupToken);
    }

    private AylaRegistration getRegistration() {
        // Looked up through AylaNetworkWrapper on every call rather than cached.
        return AylaNetworkWrapper.getDeviceMangaer().getAylaRegistration();
    }

    /**
     * Returns true only when a candidate with a non-null DSN is held. Every false return has
     * already answered the callback, either with error JSON tagged registCandidate or with a
     * JSON_EXCEPTION result.
     */
    private boolean checkCandidateAndSendCallbackIfError(CallbackContext callbackContext, FGLCallbackResponse response) {
        try {
            if (mCandidate == null) {
                response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
                response.setErrorMessage("AylaRegistrationCandidate is null.");
                callbackContext.error(response.toJSON());
                return false;
            }

            if (mCandidate.getDsn() == null) {
                response.set(RESPONSE_REGIST_CANDIDATE_SUCCESS, false);
                response.setErrorMessage("dsn is null.");
                callbackContext.error(response.toJSON());
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AylaLog.e(TAG, e.getMessage());
            FGLCallbackContextHelper.sendJsonExceptionResultFor(callbackContext);
            return false;
        }

        return true;
    }

    /**
     * Called with the registered device only when registration succeeds, never on failure.
     */
    public interface DeviceRegistedListener {
        void deviceRegisted(AylaDevice device);
    }
}
