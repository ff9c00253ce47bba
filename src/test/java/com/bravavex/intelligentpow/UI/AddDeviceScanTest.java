/*
 * Tests adding a device by scanning a QR code, under Robolectric. Each test starts the SpmsServer
 * through AppRun, logs in and turns the LAN gateway off, so the search that AddDevice runs on
 * opening finds nothing. A scan test then taps scan in the no-gateway popup and hands the capture
 * screen one camera frame that holds the code. The app returns to AddDevice, and the test reads
 * the request body that AddDeviceLanTest's opened helper takes from the server. The last test
 * instead leaves the capture screen with Back after a gateway appears, and expects the search to
 * find it.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.hardware.Camera;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.LanGateway;
import com.bravavex.intelligentpow.standin.SpmsServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static com.bravavex.intelligentpow.UI.AddDeviceLanTest.awaitPopup;
import static com.bravavex.intelligentpow.UI.AddDeviceLanTest.openAddDevice;
import static com.bravavex.intelligentpow.UI.AddDeviceLanTest.opened;
import static com.bravavex.intelligentpow.UI.AddDeviceLanTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a device by the QR code of its gateway's SN. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceScanTest {

    SpmsServer server;
    Activity main;

    @Before
    public void logIn() {
        server = AppRun.startServer();
        main = AddDeviceLanTest.startLoggedIn();
        // With no gateway reachable, openAddDevice's search ends in the discovery popup that
        // scanAfterNoGateway waits for.
        LanGateway.off();
    }

    @After
    public void stop() {
        // Each @Before starts a server and a logged-in app, so every test ends them here.
        AppRun.shutdown();
    }

    /** The camera the scan screen opened shows a 640x480 NV21 frame with the QR code of text. */
    static void showCode(Activity capture, String text) throws Exception {
        // The code is encoded as a 300x300 matrix, so each pixel of the frame below maps to
        // exactly one matrix cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // An NV21 frame is a full-size luma plane followed by chroma at half size: 640*480 =
        // 307200 bytes plus 153600 gives 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Every byte starts at 255, which makes the luma plane a white background; the chroma half
        // is never written afterwards.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Only luma bytes are written, and the offsets center the code: (480-300)/2 = 90
                // rows down and (640-300)/2 = 170 columns in. Set cells become black (0) and clear
                // cells white.
                frame[(y + 90) * 640 + x + 170] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The capture screen keeps its camera in a private field, so it is read by reflection. The
        // Robolectric shadow of that camera then delivers the frame through the registered preview
        // callback, as a real preview would.
        Field f = MipcaActivityCapture.class.getDeclaredField("camera");
        f.setAccessible(true);
        shadowOf((Camera) f.get(capture)).invokePreviewCallback(frame);
    }

    /** A search that finds no gateway, then its popup's scan of this code; returns AddDevice again. */
    Activity scanAfterNoGateway(String code) throws Exception {
        Activity add = openAddDevice(main);
        // Waits up to 5000 ms for the discovery popup, which shows only once the search has found
        // nothing.
        awaitPopup(R.string.add_device_title_discovery, 5000);
        AppRun.click(popup().findViewById(R.id.popscan));
        Activity capture = AppRun.follow(add);
        showCode(capture, code);
        // The code is decoded during the callback itself, so the capture screen is already
        // finishing without any idling.
        assertTrue(capture.isFinishing());
        assertEquals(add, AppRun.back(capture));
        return add;
    }

    @Test
    public void scanFromNoGatewayPopupAddsBySn() throws Exception {
        Activity add = scanAfterNoGateway(server.gatewaySn());
        JSONObject body = opened(server);
        assertEquals(server.gatewaySn(), body.getString("gwId"));
        // Scanning the gateway's SN makes the app post type 3 with the SN as gwId.
        assertEquals(3, body.getInt("type"));
        // From here on, the flow must end the way a LAN-found gateway does, with the expected mac
        // 5CCF7F000202.
        AddDeviceLanTest.succeeds(add, main, "5CCF7F000202");
    }

    @Test
    public void scanOfAGatewayMacAfterASearchThatFoundNone() throws Exception {
        scanAfterNoGateway(server.gatewayMac());
        JSONObject body = opened(server);
        assertEquals(server.gatewayMac(), body.getString("gwId"));
        // A scanned gateway mac is posted with type 1 rather than the type 3 used for an SN.
        assertEquals(1, body.getInt("type"));
    }

    @Test
    public void backFromScanSearchesTheLanAgain() throws Exception {
        Activity add = openAddDevice(main);
        AppRun.click(add, R.id.scan);
        Activity capture = AppRun.follow(add);
        // The gateway is set before Back, so only the search that runs after the capture screen
        // closes can find it.
        LanGateway.setGateways(server.gatewayMac());
        assertEquals(add, AppRun.pressBack(capture));
        // Back on the capture screen sets result code 200, which AddDevice receives when it comes
        // back.
        assertEquals(200, shadowOf(capture).getResultCode());
        JSONObject body = opened(server);
        assertEquals(server.gatewayMac(), body.getString("gwId"));
        assertEquals(1, body.getInt("type"));
    }
}
