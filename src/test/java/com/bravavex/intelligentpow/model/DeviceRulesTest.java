/*
 * Tests Devices and Device directly on JSON, with no server. devices() wraps a comma-separated
 * list into the payload that setDevices reads, and device() builds one Device from its own mac and
 * type fields. Before each test, static state is reset and SplashActivity.context is set to the
 * Robolectric application. The checks cover which entries are listed, the open, close and energy
 * index lists, the owner count, malformed payloads, default names, state texts and on/off toggling
 * by type.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.UI.SplashActivity;
import com.bravavex.intelligentpow.standin.AppRun;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of Devices and Device that the device list and the scenes read. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /**
     * Written as it sits inside a JSON string value, so after parsing, acRestriction holds array
     * text with an Onoff key.
     */
    private static final String RESTRICTION_ONOFF = "[{},{\\\"Onoff\\\":1,\\\"Fan\\\":{\\\"1\\\":[1]},"
            + "\\\"Mode\\\":[1],\\\"Temperature\\\":{\\\"1\\\":[20,21]}}]";

    @Before
    public void setUp() {
        AppRun.resetStatics();
        SplashActivity.context = RuntimeEnvironment.getApplication();
    }

    private static Device device(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        return new Device(o, o.getString("mac"), o.getInt("type"));
    }

    private static Devices devices(String list) throws Exception {
        Devices d = new Devices();
        d.setDevices(new JSONObject("{\"devices\":[" + list + "]}"));
        return d;
    }

    @Test
    public void devicesFilterTypesAndListWhatToOpenCloseAndCount() throws Exception {
        // Of nine entries, the type 1 entry, the entry without a mac and the type 12 entry are not
        // listed, leaving A0002 to A0007 at indices 0 to 5.
        Devices d = devices("{\"mac\":\"A0001\",\"type\":1},"
                + "{\"mac\":\"A0002\",\"type\":2,\"operStatus\":1,\"onOff\":0,\"mode\":1,\"isPrimary\":1},"
                + "{\"mac\":\"A0003\",\"type\":3,\"operStatus\":1,\"onOff\":1,\"isPaired\":1,\"isPrimary\":0},"
                + "{\"mac\":\"A0004\",\"type\":3,\"operStatus\":1,\"onOff\":1,\"isPaired\":0,\"isPrimary\":1},"
                + "{\"mac\":\"A0005\",\"type\":5,\"operStatus\":0,\"onOff\":0},"
                + "{\"mac\":\"A0006\",\"type\":6,\"operStatus\":1,\"onOff\":1,\"isPrimary\":1},"
                + "{\"mac\":\"A0007\",\"type\":7,\"operStatus\":1,\"onOff\":0},"
                + "{\"type\":6},{\"mac\":\"A0012\",\"type\":12}");
        assertEquals(6, d.getCount());
        assertEquals("A0002", d.getDevice(0).getMac());
        assertEquals("A0007", d.getJson(5).getString("mac"));
        assertEquals(null, d.getJsonDevice());
        // Only the offline-free A0002, which is off, is opened; close takes the on devices A0003
        // and A0006 but skips the unpaired A0004; energy adds A0002; three entries have isPrimary
        // 1.
        assertEquals(Arrays.asList(0), d.getOpenList());
        assertEquals(Arrays.asList(1, 4), d.getCloseList());
        assertEquals(Arrays.asList(0, 1, 4), d.getEnergyList());
        assertEquals(3, d.getCountOwner());
    }

    @Test
    public void devicesMalformedPayloadKeepsWhatParsedBefore() throws Exception {
        // The string entry stops the parse: A0006 before it is kept and A0007 after it is dropped,
        // and with a single device getJsonDevice returns it.
        Devices d = devices("{\"mac\":\"A0006\",\"type\":6},\"broken\",{\"mac\":\"A0007\",\"type\":7}");
        assertEquals(1, d.getCount());
        assertEquals("A0006", d.getJsonDevice().getString("mac"));
        // A devices object instead of an array, and a null payload, both leave the count at 0.
        d.setDevices(new JSONObject("{\"devices\":{}}"));
        assertEquals(0, d.getCount());
        d.setDevices(null);
        assertEquals(0, d.getCount());
    }

    @Test
    public void deviceNamesComeFromTypeAndMacUnlessNamed() throws Exception {
        String[] names = {"空调-0A02", "空调插座-0A03", "面板-0A04", "插座-0A05", "计电插座-0A06",
                "门窗传感器-0A07", "红外传感器-0A08", ""};
        // Type 2 gives the type label plus the last four mac characters, for example 5CCF7F000A02
        // gives the suffix 0A02; type 9 has no label and gives an empty name.
        for (int type = 2; type <= 9; type++) {
            assertEquals(names[type - 2], device("{\"mac\":\"5CCF7F000A0" + type + "\",\"type\":" + type + "}").getName());
        }
        // A name field takes precedence over the built name.
        assertEquals("书房", device("{\"mac\":\"5CCF7F000A02\",\"type\":2,\"name\":\"书房\"}").getName());
    }

    @Test
    public void stateTextFollowsStatusAndType() throws Exception {
        // operStatus 0 and 2 have texts of their own, and a missing operStatus gives an empty text
        // whatever onOff says.
        assertEquals("离线", device("{\"mac\":\"A0006\",\"type\":6,\"operStatus\":0,\"onOff\":1}").getText());
        assertEquals("设备异常", device("{\"mac\":\"A0006\",\"type\":6,\"operStatus\":2,\"onOff\":1}").getText());
        assertEquals("", device("{\"mac\":\"A0006\",\"type\":6,\"onOff\":1}").getText());
        assertEquals("已关闭", device("{\"mac\":\"A0006\",\"type\":6,\"operStatus\":1,\"onOff\":0}").getText());
        assertEquals("门窗打开", device("{\"mac\":\"A0007\",\"type\":7,\"operStatus\":1,\"onOff\":1}").getText());
        assertEquals("无人", device("{\"mac\":\"A0008\",\"type\":8,\"operStatus\":1,\"onOff\":0}").getText());
        assertEquals("已关闭", device("{\"mac\":\"A0004\",\"type\":4,\"operStatus\":1,\"onOff\":0}").getText());
        assertEquals("未配对", device("{\"mac\":\"A0003\",\"type\":3,\"operStatus\":1,\"isPaired\":0}").getText());
        assertEquals("", device("{\"mac\":\"A0009\",\"type\":9,\"operStatus\":1,\"onOff\":1}").getText());
    }

    @Test
    public void onOffAndEnergyByType() throws Exception {
        Device paired = device("{\"mac\":\"A0003\",\"type\":3,\"isPaired\":1,\"onOff\":1,\"upDownSwing\":1}");
        Device special = device("{\"mac\":\"A0003\",\"type\":3,\"isPaired\":1,\"acRestriction\":\"" + RESTRICTION_ONOFF + "\"}");
        Device unpaired = device("{\"mac\":\"A0003\",\"type\":3,\"isPaired\":0}");
        Device plug = device("{\"mac\":\"A0005\",\"type\":5}");
        Device pmPlug = device("{\"mac\":\"A0006\",\"type\":6,\"onOff\":1}");
        Device panel = device("{\"mac\":\"A0004\",\"type\":4,\"onOff\":0}");
        Device wd = device("{\"mac\":\"A0007\",\"type\":7,\"onOff\":1}");
        assertTrue(paired.hasOnoff() && paired.hasEnergy());
        // The Onoff key in the restriction removes on/off, and an unpaired AC has neither on/off
        // nor energy.
        assertFalse(special.hasOnoff() || unpaired.hasOnoff() || unpaired.hasEnergy());
        assertTrue(plug.hasOnoff() && panel.hasOnoff() && pmPlug.hasEnergy());
        assertFalse(plug.hasEnergy() || panel.hasEnergy() || wd.hasOnoff() || wd.hasEnergy());
        // A sensor, and a plug whose JSON carries no onOff, both read -1.
        assertEquals(-1, wd.getOnoff());
        assertEquals(-1, plug.getOnoff());

        paired.setOnoff();
        assertEquals(0, paired.getOnoff());
        // Switching a paired AC off also sets its up/down swing to 0.
        assertEquals(0, paired.getAc().getUpdown());
        pmPlug.setOnoff();
        panel.setOnoff();
        plug.setOnoff();
        wd.setOnoff();
        assertEquals(0, pmPlug.getOnoff());
        assertEquals(1, panel.getOnoff());
        assertEquals(1, plug.getOnoff());
        // Toggling takes the plug from -1 to 1 and the panel from 0 to 1, while the sensor stays
        // at -1.
        assertEquals(-1, wd.getOnoff());
    }
}
