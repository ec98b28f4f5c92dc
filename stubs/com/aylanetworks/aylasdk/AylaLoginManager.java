// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.auth.AylaAuthProvider;
import com.aylanetworks.aylasdk.auth.AylaAuthorization;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

/** Sign-in, sign-up and password reset. Mails (confirmation, reset) go to the cloud's mailbox. */
public class AylaLoginManager {
    private final AylaNetworks networks;

    AylaLoginManager(AylaNetworks networks) {
        this.networks = networks;
    }

    /** On success the session named sessionName is open (AylaNetworks.getSessionManager). */
    public AylaAPIRequest signIn(AylaAuthProvider authProvider, String sessionName,
                                 Response.Listener<AylaAuthorization> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAuthorization> request = new AylaAPIRequest<>(listener, errorListener);
        StubCloud cloud = StubCloud.get();
        try {
            AylaAuthorization authorization = authProvider.authenticate(cloud);
            networks.openSession(new AylaSessionManager(sessionName, authProvider.isCached(),
                    cloud.account(authorization.getEmail())));
            return request.deliver(authorization);
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    /** Creates an unconfirmed account and mails its confirmation token. */
    public AylaAPIRequest signUp(AylaUser user, AylaEmailTemplate template, Response.Listener<AylaUser> listener,
                                 ErrorListener errorListener) {
        AylaAPIRequest<AylaUser> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            // This stub ignores the template, as it also does in resendConfirmationEmail and
            // requestPasswordReset; the SDK uses it to shape the mail the cloud sends.
            StubCloud.get().signUp(user);
            return request.deliver(user.copy());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest confirmSignUp(String token, Response.Listener<AylaAPIRequest.EmptyResponse> listener,
                                        ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            StubCloud.get().confirm(token);
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest resendConfirmationEmail(String email, AylaEmailTemplate template,
                                                  Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            StubCloud.get().resendConfirmation(email);
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest requestPasswordReset(String email, AylaEmailTemplate template,
                                               Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            StubCloud.get().requestPasswordReset(email);
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }

    public AylaAPIRequest resetPassword(String password, String token,
                                        Response.Listener<AylaAPIRequest.EmptyResponse> listener, ErrorListener errorListener) {
        AylaAPIRequest<AylaAPIRequest.EmptyResponse> request = new AylaAPIRequest<>(listener, errorListener);
        try {
            StubCloud.get().resetPassword(token, password);
            return request.deliver(new AylaAPIRequest.EmptyResponse());
        } catch (AylaError e) {
            return request.deliverError(e);
        }
    }
}
