/*
 * Tests the energy screen reached from a device screen or from the scenes shortcut, checking its
 * key text and its bar grid against figures rebuilt from the same server's curve data. summed adds
 * the server's values per time over several macs, and expected drops the periods that sum to zero.
 * The three-argument bars turns those sums into the "label=height" strings the grid should show,
 * and the one-argument bars reads what the grid does show, so each test compares two lists.
 * awaitKey polls the key text, because replies arrive asynchronously.
 */
package com.bravavex.intelligentpow.stats;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavex.intelligentpow.standin.AppRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/** EnergyAty: energy per hour, day and month of one or several devices. */
@RunWith(RobolectricTestRunner.class)
public class EnergyTest {

    @After
    public void stop() {
        // Runs after every test, pass or fail, so no app run or server is left over for the next
        // test.
        AppRun.shutdown();
    }

    /** The server's energy per period (style 2..4) summed over the macs, by the app's label. */
    static TreeMap<Long, Long> expected(int style, String... macs) throws Exception {
        TreeMap<Long, Long> sum = summed(2, style, macs);
        // removeAll on the values view drops every entry whose sum is 0, so {t1=0, t2=1500}
        // becomes {t2=1500}; a period with no use then gets no expected bar.
        sum.values().removeAll(Arrays.asList(0L));
        return sum;
    }

    /** The server's curve of that type and style, its values summed per time over the macs. */
    static TreeMap<Long, Long> summed(int type, int style, String... macs) throws Exception {
        // One request covers all the macs; the reply's "data" object holds an array per mac whose
        // elements are [time, value] pairs.
        JSONObject data = AppRun.server().curve(Arrays.asList(macs), type, style).getJSONObject("data");
        TreeMap<Long, Long> sum = new TreeMap<Long, Long>();
        for (String mac : macs) {
            // getJSONArray throws if the reply has no array for a mac, which fails the test
            // instead of counting that mac as zero.
            JSONArray a = data.getJSONArray(mac);
            for (int i = 0; i < a.length(); i++) {
                long t = a.getJSONArray(i).getLong(0);
                // Values at the same time from different macs are added, e.g. [t,100] and [t,250]
                // give t=350; a time only one mac has keeps that mac's value. The TreeMap keeps
                // times ascending, so every later walk runs oldest first.
                sum.put(t, a.getJSONArray(i).getLong(1) + (sum.containsKey(t) ? sum.get(t) : 0));
            }
        }
        return sum;
    }

    /**
     * Waits up to 10 s for the key to read one of the texts, then returns whatever it reads, so on
     * a timeout assertEquals reports the actual text.
     */
    static String awaitKey(Activity energy, final String... texts) {
        final TextView key = AppRun.view(energy, AppRun.id("energykey"));
        AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return Arrays.asList(texts).contains(key.getText().toString());
            }
        }, 10000);
        return key.getText().toString();
    }

    /** Each bar as "label=height" as the grid shows it. */
    static List<String> bars(Activity energy) {
        // Idles 50 ms first; getChildCount counts only the children the GridView has laid out, so
        // bars scrolled off screen are not read.
        AppRun.idleFor(50);
        GridView grid = AppRun.view(energy, AppRun.id("grid"));
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            // The height is read from the bar's minimum height, so this matches only while the app
            // sizes a bar through setMinimumHeight.
            out.add(((TextView) v.findViewById(AppRun.id("itemTime"))).getText() + "="
                    + ((ImageView) v.findViewById(AppRun.id("itemBar"))).getMinimumHeight());
        }
        return out;
    }

    /**
     * Expected height is value * (screen height / 2) / largest value in long arithmetic; with an
     * 800 px screen, half is 400, so sums 1500 and 3000 give 200 and 400. expected() has removed
     * zero sums, so max is positive whenever there is an entry to divide.
     */
    static List<String> bars(Activity energy, TreeMap<Long, Long> sums, String format) {
        long max = 0;
        for (long v : sums.values()) {
            max = Math.max(max, v);
        }
        long half = energy.getResources().getDisplayMetrics().heightPixels / 2;
        SimpleDateFormat f = new SimpleDateFormat(format);
        List<String> out = new ArrayList<String>();
        for (Map.Entry<Long, Long> e : sums.entrySet()) {
            // Multiplying before dividing keeps the integer result from truncating to 0 for small
            // values; labels use the given pattern in the default time zone.
            out.add(f.format(e.getKey()) + "=" + e.getValue() * half / max);
        }
        return out;
    }

    @Test
    public void acEnergyButtonShowsDaysThenHoursAndMonthsEachFetchedOnce() throws Exception {
        Activity main = PowerCurveTest.main();
        AppRun.clickRow(AppRun.deviceList(main), 0);           // 客厅空调
        Activity ac = AppRun.awaitNext(main, 5000);
        AppRun.click(ac, AppRun.id("dianliang"));
        Activity energy = AppRun.follow(ac);
        // The day view comes up first when the energy button is used.
        assertEquals("日用度数", awaitKey(energy, "日用度数"));
        TreeMap<Long, Long> days = expected(3, "5CCF7F000201");
        assertEquals(bars(energy, days, "M/d"), bars(energy));

        GridView grid = AppRun.view(energy, AppRun.id("grid"));
        // Taps the fourth bar; the test needs at least four days with use, as it indexes days in
        // time order.
        AppRun.click(grid.getChildAt(3));
        TextView value = AppRun.view(energy, AppRun.id("energyvalue"));
        // The value text is the tapped day's sum divided by 1000 as a double, e.g. 2350 shows
        // "2.35".
        assertEquals(String.valueOf(days.values().toArray(new Long[0])[3] / 1000.0), value.getText().toString());

        AppRun.click(energy, AppRun.id("shi"));
        assertEquals("时用度数", awaitKey(energy, "时用度数"));
        assertEquals(bars(energy, expected(2, "5CCF7F000201"), "d/H"), bars(energy));
        AppRun.click(energy, AppRun.id("yue"));
        assertEquals("月用度数", awaitKey(energy, "月用度数"));
        List<String> months = bars(energy, expected(4, "5CCF7F000201"), "yy/M");
        assertEquals(months, bars(energy));
        // Going back to days and then to months again must show the same month bars.
        AppRun.click(energy, AppRun.id("ri"));
        AppRun.click(energy, AppRun.id("yue"));
        assertEquals(months, bars(energy));
        int fetches = 0;
        for (String r : AppRun.server().requests()) {
            fetches += r.endsWith("acs/curve/") ? 1 : 0;
        }
        // Only day, hour and month were fetched, each once: showing days and months a second time
        // reuses the earlier replies.
        assertEquals(3, fetches);
    }

    @Test
    public void scenesEnergyShortcutSumsTheChosenDevicesPerDay() throws Exception {
        // Rows 0 and 2 of the dialog are taken to be these two devices, whose day sums the grid
        // must show added together.
        Activity energy = PowerCurveTest.sceneShortcut(PowerCurveTest.main(), "energy_layout", 0, 2);
        assertEquals("日用度数", awaitKey(energy, "日用度数"));
        assertEquals(bars(energy, expected(3, "5CCF7F000201", "5CCF7F000601"), "M/d"), bars(energy));
    }

    @Test
    public void sensorHistoryWithoutReadingsThenAFailedRequest() {
        Activity main = PowerCurveTest.main();
        AppRun.clickRow(AppRun.deviceList(main), 6);           // 阳台门窗
        Activity sensor = AppRun.awaitNext(main, 5000);
        AppRun.click(sensor, AppRun.id("history"));
        Activity energy = AppRun.follow(sensor);
        // This sensor has no energy readings, so the key shows "无可用数据" rather than an empty grid.
        assertEquals("无可用数据", awaitKey(energy, "无可用数据"));
        // With the server stopped, the month request cannot connect and the key must switch to the
        // failure text.
        AppRun.server().stop();
        AppRun.click(energy, AppRun.id("yue"));
        assertEquals("连接服务器失败", awaitKey(energy, "连接服务器失败"));
    }

    @Test
    public void anErrorPageEndsTheLoadingAndTheNextTapAsksAgain() {
        Activity main = PowerCurveTest.main();
        // The scripted 502 answers only the next curve request, so the later day fetch gets a
        // normal reply.
        AppRun.server().answerNext("POST /spms/app/acs/curve/", 502, "<html><body>502 Bad Gateway</body></html>");
        AppRun.clickRow(AppRun.deviceList(main), 0);           // 客厅空调
        Activity ac = AppRun.awaitNext(main, 5000);
        AppRun.click(ac, AppRun.id("dianliang"));
        Activity energy = AppRun.follow(ac);
        assertEquals("连接服务器失败", awaitKey(energy, "连接服务器失败"));
        // Tapping hours and then days again must start a new day request, since the failed one
        // left nothing to show.
        AppRun.click(energy, AppRun.id("shi"));
        AppRun.click(energy, AppRun.id("ri"));
        assertEquals("日用度数", awaitKey(energy, "日用度数"));
    }
}
