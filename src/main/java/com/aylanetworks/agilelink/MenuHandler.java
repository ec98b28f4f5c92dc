/*
 * Carries out the shell's menu actions as static methods that reach the screen through
 * MainActivity.getInstance(), so an activity must exist when any of them runs. Signing out and
 * deleting the account follow the same path: a wait dialog, stopModel, an asynchronous session
 * call, then signedOut. signedOut forgets the cached authorization, tells AMAPCore, and shows the
 * sign-in screen. A failed account deletion instead restarts model listening and reports the
 * error, leaving the session in place.
 */
package com.aylanetworks.agilelink;

import android.content.Context;
import android.view.MenuItem;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.auth.CachedAuthProvider;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.belnonex.cooljitsu.model.FujitsuDataModel;
import com.belnonex.fglair.R;

/**
 * The shell's menu actions. Everything is static: drawermenu/FujitsuMenuHandler extends this class
 * and hides handleMenuItem with its own.
 */
public class MenuHandler {
    private static final String LOG_TAG = "MenuHandler";

    /**
     * Items FujitsuMenuHandler does not handle itself; none of them is the shell's, so they are
     * left to the caller (false).
     */
    public static boolean handleMenuItem(MenuItem menuItem) {
        // Only the item id is logged; returning false leaves the item to the caller.
        AylaLog.w(LOG_TAG, "handleMenuItem: unhandled item " + menuItem.getItemId());
        return false;
    }

    /**
     * Back to the room list at the root of the fragment stack.
     */
    public static void handleAllDevices() {
        // The pop runs asynchronously, after this returns.
        MainActivity.getInstance().popBackstackToRoot();
    }

    /**
     * Closes the session, forgets the cached sign-in and goes back to the sign-in screen.
     */
    public static void signOut() {
        final MainActivity activity = MainActivity.getInstance();
        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        // Without a session there is nothing to shut down, so the local sign-out runs at once and
        // no wait dialog appears.
        if (sessionManager == null) {
            signedOut();
            return;
        }
        activity.showWaitDialog(getString(R.string.shell_signing_out), null);
        // The model stops before the session closes, so nothing polls or listens while the session
        // is going away.
        stopModel();
        sessionManager.shutDown(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                signedOut();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(LOG_TAG, "signOut: " + error.getDetailMessage());
                // A failed shutdown still signs out locally, so the user always ends on the
                // sign-in screen.
                signedOut();
            }
        });
    }

    /**
     * Asks, then deletes the signed-in account through the SDK and goes back to the sign-in
     * screen.
     */
    public static void deleteAccount() {
        final MainActivity activity = MainActivity.getInstance();
        // The confirmation is cancelable, and its negative button does nothing, so only the delete
        // button continues.
        activity.showAlertDialog(getString(R.string.shell_delete_account_title), getString(R.string.shell_delete_account_message),
                true, MainActivity.AlertDialogButtons.both, getString(R.string.shell_delete), getString(R.string.shell_cancel),
                new MainActivity.showAlertDialogListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        doDeleteAccount();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                    }
                });
    }

    private static void doDeleteAccount() {
        final MainActivity activity = MainActivity.getInstance();
        activity.showWaitDialog(getString(R.string.shell_deleting_account), null);
        // The model is stopped before the delete request, as in signOut.
        stopModel();
        AMAPCore.sharedInstance().getSessionManager().deleteAccount(new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse response) {
                signedOut();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                activity.dismissWaitDialog();
                // On failure the user stays signed in: listening restarts and an alert gives the
                // SDK's message.
                FujitsuDataModel.getInstance().startListening();
                activity.showAlertDialog(getString(R.string.shell_delete_account_failed), error.getDetailMessage(), true);
            }
        });
    }

    private static void stopModel() {
        FujitsuDataModel model = FujitsuDataModel.getInstance();
        // Stops in order: the current device is cleared, then polling, then listening.
        model.setCurrentDevice(null, false);
        model.stopPolling();
        model.stopListening();
    }

    private static void signedOut() {
        MainActivity activity = MainActivity.getInstance();
        Context context = activity.getApplicationContext();
        // Clearing the cache means the next start shows the sign-in screen instead of signing in
        // silently.
        CachedAuthProvider.clearCachedAuthorization(context);
        AMAPCore.sharedInstance().onSignedOut();
        activity.dismissWaitDialog();
        // showSignIn also detaches from the device manager and empties the fragment stack.
        activity.showSignIn();
    }

    private static String getString(int id) {
        // Resources come from the current activity, so this fails if no MainActivity is alive.
        return MainActivity.getInstance().getString(id);
    }
}
