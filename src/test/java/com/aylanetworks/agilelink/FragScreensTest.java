/*
 * Exercises the user-profile screen end to end. After signing in with the seed's first account, it
 * opens FujitsuEditUserInfoFragment and checks the loaded first name. It saves a change and
 * confirms it by the toast and by a new fetch through the session manager. It then reopens the
 * screen to see the saved name and changes the password. Each click is followed by a run of the
 * main looper, so callbacks and toasts have landed before the assertions.
 */
package com.aylanetworks.agilelink;

import android.widget.EditText;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaUser;

import com.belnonex.cooljitsu.fragments.FujitsuEditUserInfoFragment;
import com.belnonex.fglair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * The user profile through the app's own screen; the other pickers and dialogs are tested
 * through their jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class FragScreensTest {

    /**
     * Expects the seed's first account to have first name "Dana" and phone "7700900123"; saving a
     * changed first name must leave the phone as it was.
     */
    @Test
    public void userInfoShowsTheProfileSavesItAndChangesThePassword() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        activity.pushFragment(FujitsuEditUserInfoFragment.newInstance());
        ShellTestSupport.idle(500);
        EditText firstName = (EditText) activity.findViewById(R.id.user_info_first_name);
        assertEquals("Dana", firstName.getText().toString());
        firstName.setText("Dora");
        activity.findViewById(R.id.user_info_save).performClick();
        ShellTestSupport.idle(500);
        assertEquals(activity.getString(R.string.user_info_profile_saved), ShadowToast.getTextOfLatestToast());
        // The one-element array lets the anonymous listener hand the fetched user back to the
        // test; it stays null if the listener never runs.
        final AylaUser[] saved = new AylaUser[1];
        AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser user) {
                saved[0] = user;
            }
        }, null);
        // idle(0) runs the queued response so saved[0] is filled before the check; with a null
        // error listener, a failed fetch leaves saved[0] null and the next line throws.
        ShellTestSupport.idle(0);
        assertEquals("7700900123", saved[0].getPhone());

        // A second new instance loads the profile again, so seeing "Dora" shows the save reached
        // the stored profile and not only the first screen's field.
        activity.pushFragment(FujitsuEditUserInfoFragment.newInstance());
        ShellTestSupport.idle(500);
        assertEquals("Dora", ((EditText) activity.findViewById(R.id.user_info_first_name)).getText().toString());

        // The current password is the seed's own, so the change is expected to succeed and show
        // the password-changed toast.
        String[] account = ShellTestSupport.seedAccount();
        ((EditText) activity.findViewById(R.id.user_info_current_password)).setText(account[1]);
        ((EditText) activity.findViewById(R.id.user_info_new_password)).setText("new-pass-2");
        activity.findViewById(R.id.user_info_change_password).performClick();
        ShellTestSupport.idle(500);
        assertEquals(activity.getString(R.string.user_info_password_changed), ShadowToast.getTextOfLatestToast());
    }
}
