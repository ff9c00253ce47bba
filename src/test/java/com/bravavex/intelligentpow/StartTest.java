/*
 * Checks the first launch against a freshly started server. After a second of idle time the splash
 * starts the guide and finishes itself. Passing the guide lands on the login screen, with
 * versioncode 1 stored in the preferences.
 */
package com.bravavex.intelligentpow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravavex.intelligentpow.UI.GuideActivity;
import com.bravavex.intelligentpow.UI.LoginAty;
import com.bravavex.intelligentpow.UI.SplashActivity;
import com.bravavex.intelligentpow.standin.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start on a fresh install: the splash shows the guide, whose last step opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        AppRun.shutdown();
    }

    @Test
    public void freshInstallShowsGuideThenLogin() {
        AppRun.startServer();
        Activity splash = AppRun.launch();
        assertTrue(splash instanceof SplashActivity);
        // Idling 1000 ms lets the splash's delay run out before the next activity is read.
        AppRun.idleFor(1000);
        Activity guide = AppRun.follow(splash);
        assertTrue(guide instanceof GuideActivity);
        assertTrue(splash.isFinishing());

        Activity login = AppRun.passGuide(guide);
        assertTrue(login instanceof LoginAty);
        // The default here is 0, so the check passes only if the guide wrote the value.
        assertEquals(1, AppRun.preferences().getInt("versioncode", 0));
    }
}
