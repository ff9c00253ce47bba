/*
 * Tests what AppConfig keeps from a login and what clear forgets, and how the splash picks the
 * guide, login or main screen from the stored version code and account. afterSplash launches the
 * app and returns whichever screen follows the splash, so each test sets up stored state first and
 * checks the type of that screen.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;

import com.bravavex.intelligentpow.UI.GuideActivity;
import com.bravavex.intelligentpow.UI.LoginAty;
import com.bravavex.intelligentpow.UI.MainAty;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What AppConfig stores from a login and clears on logout; the guided version check of the splash. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /** Launches the app and returns the screen after the splash (or null). */
    public static Activity afterSplash() {
        Activity splash = AppRun.launch();
        // Gives the splash a second of idle time, then waits up to 10 s for the next screen.
        AppRun.idleFor(1000);
        return AppRun.awaitNext(splash, 10000);
    }

    @After
    public void stop() {
        AppRun.shutdown();
    }

    @Test
    public void loginStoresServerFieldsAndClearForgetsAccount() {
        SpmsServer server = AppRun.startServer();
        // The guide is marked as seen and an account is stored, so the splash goes straight to a
        // login and then the main screen.
        AppRun.storeGuided();
        AppRun.storeAccount("13800000001", "123456");
        assertTrue(afterSplash() instanceof MainAty);
        AppConfig config = AppConfig.getInstance();
        assertEquals("1988-5-20", config.getBirth());
        assertEquals("xiaoming@example.com", config.getEmail());
        // clear empties every listed field but keeps the mobile number, as the next asserts show.
        config.clear();
        for (String field : new String[]{config.getUserCode(), config.getPassword(), config.getName(),
                config.getBirth(), config.getEmail(), config.getSex(), config.getIcon()}) {
            assertEquals("", field);
        }
        assertEquals("13800000001", config.getMobile());
        server = AppRun.startServer();
        assertTrue(afterSplash() instanceof LoginAty);
        // With the account cleared, the splash goes to the login screen without sending any
        // request to the fresh server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void guideShownWhileStoredVersionDiffers() {
        AppRun.startServer();
        // A stored version code that differs from the app's makes the splash show the guide.
        AppRun.preferences().edit().putInt("versioncode", 99).commit();
        Activity guide = afterSplash();
        assertTrue(guide instanceof GuideActivity);
        assertTrue(AppRun.passGuide(guide) instanceof LoginAty);
        // Passing the guide stores the app's version as versioncode, so the next launch goes to
        // the login screen without the guide.
        assertEquals(AppConfig.getInstance().getVersion(), AppConfig.getInstance().getVersioncode());
        AppRun.startServer();
        assertTrue(afterSplash() instanceof LoginAty);
    }
}
