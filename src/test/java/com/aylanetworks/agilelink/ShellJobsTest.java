/*
 * Covers each shell flow through MainActivity on the seed file. Startup lands on the room list and
 * a room opens its dashboard, and a process restart signs in again from the cache. Sign-out and
 * account deletion both return to sign-in, and an account without devices shows the no-devices
 * view. The tests share ShellTestSupport's static activity controller and the aylasdk.seed system
 * property, which tearDown clears so that a seed swapped in by one test does not reach the next.
 */
package com.aylanetworks.agilelink;

import android.app.Dialog;
import android.view.View;

import com.aylanetworks.agilelink.fragments.AllDevicesFragment;
import com.aylanetworks.agilelink.fragments.SignInFragment;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.auth.CachedAuthProvider;
import com.belnonex.cooljitsu.fragments.DeviceDashboardFragment;
import com.belnonex.cooljitsu.registration.FujitsuAddAcHwCheckFragment;
import com.belnonex.fglair.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * One test per job of the shell, through the app's own classes on the stand-in's seed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Runs after every test; only the no-devices test sets the property, but clearing it each time
     * keeps later tests on the default seed.
     */
    @After
    public void tearDown() {
        System.clearProperty("aylasdk.seed");
    }

    @Test
    public void startGoesToRoomListByBuildingAndRoomOpensDashboard() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
        assertFalse(activity.isNoDevicesMode());

        // Before expanding, the list holds building rows, so "Office" must be among the visible
        // texts collected from it.
        List<String> buildings = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(buildings.toString(), buildings.contains("Office"));

        // Rooms show only after each building row is clicked; both room names must then be among
        // the list's visible texts.
        ShellTestSupport.expandAllBuildings(activity);
        List<String> rooms = ShellTestSupport.texts(activity.findViewById(R.id.shell_room_list));
        assertTrue(rooms.toString(), rooms.contains("Living Room") && rooms.contains("Meeting Room"));

        assertTrue(ShellTestSupport.tapRoom(activity, "Meeting Room"));
        // Three seconds of looper time lets the tap's 250 ms debounce and the fragment transaction
        // finish before the current fragment is checked.
        ShellTestSupport.idle(3000);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
    }

    @Test
    public void aNewProcessStartsOverAndSignsInFromTheCache() throws Exception {
        // openDashboard leaves a signed-in session; restartProcess saves state, destroys the
        // activity and sets AMAPCore's sInstance to null, so reaching AllDevicesFragment shows the
        // new process signed in without the old session object.
        ShellTestSupport.openDashboard("Living Room");
        MainActivity activity = ShellTestSupport.restartProcess();
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);
    }

    @Test
    public void signOutGoesBackToSignIn() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof AllDevicesFragment);

        // Sign-out is called on MenuHandler directly, not through the drawer.
        MenuHandler.signOut();
        ShellTestSupport.idle(500);

        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SignInFragment);
        // Both the session manager and the cached auth provider must be gone, so a later start
        // cannot sign in from a leftover cache.
        assertNull(AMAPCore.sharedInstance().getSessionManager());
        assertNull(CachedAuthProvider.getCachedProvider(activity));
    }

    @Test
    public void deleteAccountGoesBackToSignInAndTheAccountIsGone() throws Exception {
        MainActivity activity = ShellTestSupport.startAndSignIn();

        // deleteAccount first shows a confirmation; idle(0) lets it appear, and the newest shown
        // dialog's positive button confirms it.
        MenuHandler.deleteAccount();
        ShellTestSupport.idle(0);
        List<Dialog> dialogs = ShellTestSupport.shownDialogs();
        ShellTestSupport.positiveButton(dialogs.get(dialogs.size() - 1)).performClick();
        ShellTestSupport.idle(500);

        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SignInFragment);
        assertNull(AMAPCore.sharedInstance().getSessionManager());

        // Signing in again with the same seed credentials must not work: the screen stays on
        // SignInFragment and no session is created, so the account is removed and not just signed
        // out.
        String[] account = ShellTestSupport.seedAccount();
        ShellTestSupport.signIn(activity, account[0], account[1]);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof SignInFragment);
        assertNull(AMAPCore.sharedInstance().getSessionManager());
    }

    @Test
    public void accountWithoutAcShowsNoDevicesModeWithAddAc() throws Exception {
        // Points the app at a seed copy in which every account's device list is empty; it is set
        // before startAndSignIn so the first sign-in reads it.
        System.setProperty("aylasdk.seed", ShellTestSupport.writeSeedWithoutDevices());
        MainActivity activity = ShellTestSupport.startAndSignIn();

        assertTrue(activity.isNoDevicesMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shell_no_devices).getVisibility());

        // The add button of the no-devices view starts AC registration at the hardware check step.
        activity.findViewById(R.id.shell_add_device_button).performClick();
        ShellTestSupport.idle(0);
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof FujitsuAddAcHwCheckFragment);
    }
}
