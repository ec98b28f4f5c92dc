package com.aylanetworks.agilelink;

import com.belnonex.cooljitsu.fragments.DeviceDashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app on the SDK stand-in's seed: `mvn -B test -Dtest=AppLauncher`. First start (country),
 * sign-in with the seed's account, the room list by building, and a room's dashboard; each
 * screen's texts are printed and its screenshot saved under target/app-launcher/. Left out of the
 * normal test run (pom.xml: surefire excludes); -Dtest runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = ShellTestSupport.startApp();
        ShellTestSupport.report(activity, "01-country-selection");

        ShellTestSupport.pickCountry(activity, "United Kingdom");
        ShellTestSupport.report(activity, "02-sign-in");

        String[] account = ShellTestSupport.seedAccount();
        ShellTestSupport.signIn(activity, account[0], account[1]);
        ShellTestSupport.report(activity, "03-buildings");

        ShellTestSupport.expandAllBuildings(activity);
        ShellTestSupport.report(activity, "04-rooms");

        assertTrue("room not found", ShellTestSupport.tapRoom(activity, "Living Room"));
        ShellTestSupport.idle(3000);
        ShellTestSupport.report(activity, "05-dashboard");
        assertTrue(ShellTestSupport.currentFragment(activity) instanceof DeviceDashboardFragment);
    }
}
