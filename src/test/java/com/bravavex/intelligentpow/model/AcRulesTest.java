/*
 * Unit-tests AC, OnOffPmPlug, WdPir and HttpAPI.putPlug_AC on JSON built in the test, with no
 * server. ac() turns single-quoted fixtures into real JSON, and state(), modes() and winds()
 * record mode/temperature/wind after each step, so one string comparison checks a whole cycle.
 * Before each test, static state is reset and SplashActivity.context is set to the Robolectric
 * application.
 */
package com.bravavex.intelligentpow.model;

import com.bravavex.intelligentpow.UI.SplashActivity;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.tool.HttpAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import static org.junit.Assert.*;

/** The rules the device screens rest on: AC ranges and steps, the texts, the modsig path. */
@RunWith(RobolectricTestRunner.class)
public class AcRulesTest {

    /**
     * An acRestriction array whose second element lists fan speeds per group of modes, the allowed
     * modes, and temperatures per group of modes; a key such as '0,3,4' shares one list among
     * those modes.
     */
    static final String RANGE = "[{},{'Fan':{'1,2':[1,2,3,6],'0,3,4':[6]},'Mode':[0,1,2,3,4],"
            + "'Temperature':{'1,2,3':[16,17,18,19,20,21,22,23,24,25,26,27,28,29,30]}}]";

    @Before
    public void context() {
        AppRun.resetStatics();
        SplashActivity.context = RuntimeEnvironment.getApplication();
    }

    static AC ac(int type, String json) throws Exception {
        // Every single quote becomes a double quote, so a fixture value cannot hold a literal
        // single quote; nested JSON strings escape theirs beforehand.
        return new AC(new JSONObject(json.replace('\'', '"')), type);
    }

    static String state(AC ac) {
        return ac.getMode() + "/" + ac.getTemp() + "/" + ac.getWind();
    }

    /** The state after each of n setMode calls. */
    static String modes(AC ac, int n) {
        String s = "";
        for (int i = 0; i < n; i++) {
            ac.setMode();
            s += state(ac) + " ";
        }
        return s.trim();
    }

    static String winds(AC ac, int n) {
        String s = "";
        for (int i = 0; i < n; i++) {
            ac.setWind();
            s += ac.getWind();
        }
        return s;
    }

    @Test
    public void fixedRangesOfTypes2And4() throws Exception {
        AC two = ac(2, "{'mode':2,'acTemp':26,'speed':3}");
        assertEquals("18-31", two.getMinTemp() + "-" + two.getMaxTemp());
        // Type 2 starting in mode 2 at 26 with wind 3: five setMode calls step through modes 3, 4,
        // 0, 1 at 25 and wind 4, and coming back to mode 2 restores 26 and wind 3.
        assertEquals("3/25/4 4/25/4 0/25/4 1/25/4 2/26/3", modes(two, 5));
        // Type 2 winds step from 3 up through 7 and wrap to 1; type 4 starting at 1 steps 2, 3, 6
        // and back to 1.
        assertEquals("4567123", winds(two, 7));
        AC four = ac(4, "{'mode':2,'acTemp':25,'speed':1}");
        assertEquals("16-32", four.getMinTemp() + "-" + four.getMaxTemp());
        assertEquals("1/24/3 2/25/1", modes(four, 2));
        assertEquals("2361", winds(four, 4));
    }

    @Test
    public void restrictionOfType3AndItsDefault() throws Exception {
        // The restriction travels as a string value inside the fixture, so RANGE's quotes are
        // escaped before ac() swaps them; this fixture escapes twice and the one at 407 once, and
        // both are read.
        AC paired = ac(3, "{'mode':1,'acTemp':24,'speed':2,'acRestriction':'" + RANGE.replace("'", "\\\\\\'") + "'}");
        assertEquals("16-30", paired.getMinTemp() + "-" + paired.getMaxTemp());
        // Within RANGE, modes 3, 4 and 0 force wind 6, and mode 0 shows temperature -1.
        assertEquals("2/23/3 3/23/6 4/23/6 0/-1/6 1/24/2", modes(paired, 5));
        // After five calls the mode is 1; four more step through 2, 3, 4 and end on 0, where the
        // temperature text is MODETEXT and neither wind nor max temperature applies.
        modes(paired, 4);
        assertEquals(AC.MODETEXT, paired.tempText());
        assertFalse(paired.hasWind() || paired.hasMaxTemp());
        AC byDefault = ac(3, "{'mode':0,'acTemp':24,'speed':6}");
        // Without acRestriction, type 3 falls back to 16-30 and winds 1, 2, 3, 6.
        assertEquals("16-30 1236", byDefault.getMinTemp() + "-" + byDefault.getMaxTemp() + " " + winds(byDefault, 4));
        AC special = ac(3, "{'onOff':1,'isPaired':1,'mode':1,'acRestriction':'"
                + RANGE.replace("{'Fan", "{'Onoff':1,'Fan").replace("'", "\\'") + "'}");
        // An Onoff key in the restriction gives getOnoffRange 1, and the text then comes out
        // empty.
        assertEquals(1, special.getOnoffRange());
        assertEquals("", special.getText());
    }

    @Test
    public void temperatureStepsAndSnapsIntoTheRange() throws Exception {
        // acTemp 10 is below type 2's minimum of 18: one increase snaps it to 18, and 40 decreased
        // snaps to 31, where hasMaxTemp is false until one more step down.
        AC two = ac(2, "{'mode':2,'acTemp':10}");
        assertFalse(two.hasMinTemp());
        two.setTempIncrease();
        assertEquals(18, two.getTemp());
        two.setTemp(40);
        two.setTempDecrease();
        assertEquals(31, two.getTemp());
        assertFalse(two.hasMaxTemp());
        two.setTempDecrease();
        assertTrue(two.hasMaxTemp() && two.hasMinTemp());
        assertEquals("3/25/4 4/25/4 0/25/4 1/25/4 2/30/4", modes(two, 5));
    }

    @Test
    public void setPlugAcValuesRepairsTheState() throws Exception {
        // Out-of-range mode, temperature, wind and swing become 0/23/3/1; a valid mode 2 is kept
        // while the rest becomes 23/1/1; a fully valid state is left as it is.
        String[] in = {"{'mode':9,'acTemp':50,'speed':9,'upDownSwing':5}", "{'mode':2,'acTemp':50,'speed':9,'upDownSwing':5}",
                "{'mode':2,'acTemp':20,'speed':6,'upDownSwing':0}"};
        String out = "";
        for (String json : in) {
            AC ac = ac(3, json);
            ac.set_Plug_AC_values();
            out += state(ac) + "/" + ac.getUpdown() + " ";
        }
        assertEquals("0/23/3/1 2/23/1/1 2/20/6/0 ", out);
    }

    @Test
    public void aSingleModeRangeTakesItsModeForAnotherReported() throws Exception {
        String one = "[{},{'Fan':{'2':[1,2]},'Mode':[2],'Temperature':{'2':[16,17,18,19,20]}}]";
        // With a single allowed mode, a reported mode 0 is moved to 2, temperature 18 is kept and
        // wind 1 becomes 2; hasMode then turns false.
        AC ac = ac(3, "{'mode':0,'acTemp':18,'speed':1,'acRestriction':'" + one.replace("'", "\\'") + "'}");
        assertTrue(ac.hasMode());
        ac.set_Plug_AC_values();
        assertEquals("2/18/2", state(ac));
        assertFalse(ac.hasMode());
    }

    @Test
    public void texts() throws Exception {
        AC two = ac(2, "{'onOff':1,'mode':2,'acTemp':26,'speed':3,'temp':29,'humidity':62}");
        // The text joins mode, temperature and wind with runs of spaces; indoor temperature and
        // humidity come from the temp and humidity fields.
        assertEquals("制冷   26℃   三档风 29℃ 62%", two.getText() + " " + two.getIntemp() + " " + two.getInhumidity());
        two.setOnoff();
        assertEquals("已关闭", two.getText());
        AC four = ac(4, "{'onOff':1,'mode':1,'acTemp':30,'speed':1}");
        // Type 4 shows no indoor readings, so both parts are empty.
        assertEquals("制热   30℃   低速风 ", four.getText() + " " + four.getIntemp() + four.getInhumidity());
        assertEquals("未配对", ac(3, "{'onOff':1,'isPaired':0}").getText());
        AC three = ac(3, "{'onOff':1,'isPaired':1,'mode':4,'acTemp':0,'speed':7,'upDownSwing':1}");
        // Mode 4 with acTemp 0 leaves the temperature and wind slots blank.
        assertEquals("除湿       摆风开", three.getText() + " " + three.getUpdownText());

        OnOffPmPlug plug = new OnOffPmPlug(new JSONObject());
        String s = plug.getText();
        plug.setOnoff();
        s += plug.getText();
        plug.setOnoff();
        // Three texts make two words, so a plug built from empty JSON starts with an empty text;
        // the first toggle gives the on text and the second the off text.
        assertEquals("已打开已关闭", s + plug.getText());

        // GregorianCalendar months start at 0, so month 5 is formatted as 06.
        long t = new GregorianCalendar(2016, 5, 2, 8, 30, 5).getTimeInMillis();
        WdPir wd = new WdPir(new JSONObject("{\"onOff\":1,\"updateTime\":" + t + "}"), Device.Wd);
        s = wd.getText() + " " + wd.getTime();
        // The update carries no updateTime, so the stored time stays the same while the text
        // follows onOff.
        wd.setWdPir(new JSONObject("{\"onOff\":0}"));
        assertEquals("门窗打开 2016-06-02 08:30:05 门窗关闭 2016-06-02 08:30:05", s + " " + wd.getText() + " " + wd.getTime());
        WdPir pir = new WdPir(new JSONObject("{\"onOff\":1}"), Device.Pir);
        s = pir.getText();
        pir.setWdPir(new JSONObject("{\"onOff\":0}"));
        assertEquals("有人无人", s + pir.getText());
    }

    @Test
    public void modsigPathPadsTheTemperature() {
        HttpAPI.setBaseUrl("h");
        // The digits follow the arguments in order after 317&; the fourth argument 5 is written as
        // 05, while 25 stays 25.
        assertEquals("http://h/spms/app/acs/M/modsig/317&1050021/", HttpAPI.putPlug_AC("M", 317, 1, 5, 0, 2, 1));
        assertEquals("http://h/spms/app/acs/M/modsig/317&2251060/", HttpAPI.putPlug_AC("M", 317, 2, 25, 1, 6, 0));
    }
}
