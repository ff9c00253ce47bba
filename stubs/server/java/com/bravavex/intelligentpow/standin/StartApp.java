package com.bravavex.intelligentpow.standin;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app as a phone would on a fresh install, under Robolectric, against
 * the SPMS server stand-in on 127.0.0.1 (the app's own "httpaddress" preference points there).
 * It launches SplashActivity as the launcher does, passes the guide, logs in on the login screen
 * with -Dmobile / -Dpassword (default: the seeded owner) and prints each screen it reaches, then
 * the device rows MainAty lists (name | state text). A refused login ends on the login screen.
 *
 *     mvn -q test -Dtest=StartApp [-Dmobile=13800000001 -Dpassword=123456]
 *
 * It adds no behaviour to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long TIMEOUT = 15000;

    @Test
    public void start() {
        String mobile = System.getProperty("mobile", "13800000001");
        String password = System.getProperty("password", "123456");
        SpmsServer server = AppRun.startServer();
        say("server: SPMS stand-in at " + server.address());

        Activity screen = AppRun.launch();
        say("screen: " + name(screen));
        AppRun.idleFor(1000);                       // the splash waits one second
        screen = next(screen);
        boolean triedLogin = false;
        while (true) {
            say("screen: " + name(screen));
            if (name(screen).equals("GuideActivity")) {
                screen = AppRun.passGuide(screen);
            } else if (name(screen).equals("LoginAty") && !triedLogin) {
                triedLogin = true;
                say("login: " + mobile);
                screen = AppRun.logIn(screen, mobile, password);
            } else if (name(screen).equals("LoginAty")) {
                say("login refused: back on the login screen");
                return;
            } else if (name(screen).equals("MainAty")) {
                break;
            } else {
                throw new AssertionError("unexpected screen " + name(screen));
            }
            if (screen == null) {
                throw new AssertionError("no next screen within " + TIMEOUT / 1000 + " s");
            }
        }

        if (!AppRun.awaitDevices(screen, TIMEOUT)) {
            say("devices: none listed within " + TIMEOUT / 1000 + " s");
            return;
        }
        for (String[] row : AppRun.deviceRows(screen)) {
            say("device: " + row[0] + " | " + row[1]);
        }
    }

    @After
    public void stop() {
        AppRun.shutdown();
    }

    private static Activity next(Activity screen) {
        Activity next = AppRun.awaitNext(screen, TIMEOUT);
        if (next == null) {
            throw new AssertionError(name(screen) + " opened no next screen within " + TIMEOUT / 1000 + " s");
        }
        return next;
    }

    private static String name(Activity a) {
        return a.getClass().getSimpleName();
    }

    private static void say(String line) {
        System.out.println(line);
    }
}
