/*
 * Tests the add-device screen's LAN search. LanGateway sets which gateways answer and how soon
 * they time out. The server records the open network request the app sends once a gateway is
 * found. The static helpers build on runUntil, which moves the phone's clock in 500 ms steps so
 * that waits of a minute pass quickly. popupWithin waits for a popup with a given title, and
 * succeeds waits for the screen to finish and checks the new devices in the list.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.LanGateway;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device by the LAN search, from the device tab's add button. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceLanTest {

    /**
     * The exact request line the server records for the open network call; tests find it by
     * equality.
     */
    static final String OPEN = "POST /spms/app/users/opennetwork/";
    SpmsServer server;
    Activity main;

    @Before
    public void logIn() {
        server = AppRun.startServer();
        main = startLoggedIn();
    }

    /** A stored account on Wi-Fi: the app starts and lists the devices; LAN timeouts kept short. */
    static Activity startLoggedIn() {
        // The LAN timeout is set to 20 before the app starts, so searches end quickly.
        LanGateway.timeoutAfter(20);
        AppRun.wifi(true);
        return AppRun.home("13800000001", "123456");
    }

    @After
    public void stop() {
        AppRun.shutdown();
    }

    /** Taps the device tab's add button; AddDevice starts its search. */
    static Activity openAddDevice(Activity main) {
        // The add button belongs to MainAty's static toolbar.
        AppRun.click(MainAty.getMyToolbar().getAdd());
        return AppRun.follow(main);
    }

    /** Idles until the check holds, moving the phone's clock 500 ms per 20 ms of real time. */
    static boolean runUntil(AppRun.Check check, long clockMs) {
        // Each turn polls for 20 ms of real time, then moves the clock 500 ms; clockMs 10000 gives
        // 21 turns, t = 0 to 10000.
        for (long t = 0; t <= clockMs; t += 500) {
            if (AppRun.waitUntil(check, 20)) {
                return true;
            }
            AppRun.idleFor(500);
        }
        return false;
    }

    /** The open network request's body once the app sent it. */
    static JSONObject opened(final SpmsServer server) throws Exception {
        assertTrue(AppRun.waitUntil(new AppRun.Check() {
            public boolean ok() {
                return server.requests().contains(OPEN);
            }
        }, 5000));
        // The body of the first matching request, found by its index in the recorded list.
        return new JSONObject(server.body(server.requests().indexOf(OPEN)));
    }

    /** The popup AddDevice shows, or null. */
    static View popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A dismissed popup counts as none.
        return p != null && p.isShowing() ? p.getContentView() : null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean popupWithin(final int title, long clockMs) {
        return runUntil(new AppRun.Check() {
            public boolean ok() {
                // The title is compared with the string resource, so the check follows the app's
                // own strings.
                return popup() != null && text(popup(), R.id.poptitle)
                        .equals(RuntimeEnvironment.getApplication().getString(title));
            }
        }, clockMs);
    }

    static void awaitPopup(int title, long clockMs) {
        assertTrue(popupWithin(title, clockMs));
    }

    /** Waits for the success toast and the way back to the list; the macs show there marked NEW. */
    static void succeeds(final Activity add, Activity main, String... macs) {
        assertTrue(runUntil(new AppRun.Check() {
            public boolean ok() {
                return add.isFinishing();
            }
        }, 10000));
        assertEquals("添加设备成功", ShadowToast.getTextOfLatestToast());
        // Back from the finished screen returns main itself.
        assertEquals(main, AppRun.back(add));
        StringBuilder rows = new StringBuilder();
        for (String[] row : AppRun.deviceRows(main)) {
            rows.append(row[0]).append('\n');
        }
        for (String mac : macs) {
            // The mac is matched from its ninth character on, followed by " NEW": 5CCF7F000602
            // gives "0602 NEW".
            assertTrue(rows.toString(), rows.indexOf(mac.substring(8) + " NEW\n") >= 0);
        }
    }

    @Test
    public void searchFindsGatewayAndAddsItsDevices() throws Exception {
        Activity add = openAddDevice(main);
        JSONObject body = opened(server);
        // The request names the server's gateway, type 1 and the account's user id 10001.
        assertEquals(server.gatewayMac(), body.getString("gwId"));
        assertEquals(1, body.getInt("type"));
        assertEquals("10001", body.getString("userId"));
        succeeds(add, main, "5CCF7F000602", "5CCF7F000702");
    }

    @Test
    public void aReplyShorterThanAMacIsNoGateway() throws Exception {
        // A reply of OK, shorter than a mac, is skipped, and the gateway listed after it is used.
        LanGateway.setGateways("OK", server.gatewayMac());
        openAddDevice(main);
        assertEquals(server.gatewayMac(), opened(server).getString("gwId"));
    }

    @Test
    public void withoutWifiThePopupSaysSoAndRetrySearches() throws Exception {
        AppRun.wifi(false);
        openAddDevice(main);
        awaitPopup(R.string.add_device_title, 1000);
        assertEquals("手机未连接WiFi，请连接网关所在的WiFi后重试", text(popup(), R.id.poptext));
        // No open network request is sent without Wi-Fi; a retry once Wi-Fi is back sends one.
        assertTrue(server.requests().indexOf(OPEN) < 0);
        AppRun.wifi(true);
        AppRun.click(popup().findViewById(R.id.popretry));
        assertEquals(1, opened(server).getInt("type"));
    }

    @Test
    public void noGatewayAnswering() {
        // With no gateway answering, the discovery popup must appear within 5 s of phone time, and
        // nothing is sent.
        LanGateway.off();
        openAddDevice(main);
        awaitPopup(R.string.add_device_title_discovery, 5000);
        assertTrue(server.requests().indexOf(OPEN) < 0);
    }

    @Test
    public void noNewDeviceWithinSixtySecondsFails() throws Exception {
        LanGateway.setGateways("5CCF7F00AAFF");
        openAddDevice(main);
        opened(server);
        // The failure popup must not appear in the first 50 s of phone time, then must appear
        // within 20 s more.
        assertFalse(popupWithin(R.string.add_device_title_fail, 50000));
        awaitPopup(R.string.add_device_title_fail, 20000);
        assertEquals("规定时间内没有发现新设备，请重试", text(popup(), R.id.poptext));
    }
}
