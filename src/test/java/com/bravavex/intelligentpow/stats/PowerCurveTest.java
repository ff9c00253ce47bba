/*
 * Tests the power curve screen, opened from a plug's screen, from the scenes shortcut or directly
 * with an intent, checking which points its LineChart holds and what description it shows.
 * expected rebuilds every point from the server's readings through EnergyTest.summed, and shown
 * turns the chart's first data set into matching "label=value" strings. awaitChart and described
 * poll the description, because data loads asynchronously. swipe sends a drag through
 * dispatchTouchEvent so the app's own touch handling moves the 21-point window.
 */
package com.bravavex.intelligentpow.stats;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bravavex.intelligentpow.UI.PowerAty;
import com.bravavex.intelligentpow.standin.AppRun;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/** PowerAty: the power curve of one or several devices, its window and its descriptions. */
@RunWith(RobolectricTestRunner.class)
public class PowerCurveTest {

    @After
    public void stop() {
        // Runs after every test so each one starts with a fresh app run and server.
        AppRun.shutdown();
    }

    /** The app started with a stored account, on MainAty with its devices listed. */
    static Activity main() {
        // Every test here calls this first, even those that then start PowerAty directly, so the
        // stored account and running server are in place.
        return AppRun.home("13800000001", "123456");
    }

    /** From the scenes tab: a shortcut (power_layout, energy_layout), these rows or all chosen. */
    static Activity sceneShortcut(Activity main, String shortcut, int... rows) {
        AppRun.click(main, AppRun.id("tab_scene"));
        // Waits for outstanding server replies after opening the scenes tab, before the shortcut
        // is tapped.
        AppRun.awaitReplies();
        AppRun.click(main, AppRun.id(shortcut));
        // The choice dialog is found through its fragment tag "multichoicedialog"; rows are
        // indexes of the list's visible children, so they must be on screen.
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("multichoicedialog")).getDialog();
        ListView list = (ListView) dialog.findViewById(AppRun.id("multichoiceList"));
        for (int row : rows) {
            AppRun.click(list.getChildAt(row));
        }
        // With no rows given, select-all is tapped instead, so every device in the list is chosen.
        if (rows.length == 0) {
            AppRun.click(dialog.findViewById(AppRun.id("selectall")));
        }
        AppRun.click(dialog.findViewById(AppRun.id("sure")));
        return AppRun.follow(main);
    }

    /** PowerAty as the device screens start it, for these macs. */
    static Activity power(String... macs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PowerAty.class);
        // The macs go in as one JSON array string, e.g. ["5CCF7F000501"].
        intent.putExtra("macs", new JSONArray(Arrays.asList(macs)).toString());
        return AppRun.start(intent);
    }

    /** "label=value" of each point the chart holds. */
    static List<String> shown(LineChart chart) {
        LineData d = chart.getData();
        List<String> out = new ArrayList<String>();
        // Only the first data set is read; each entry's label comes from the x values at its x
        // index, and its value is truncated to int.
        for (Entry e : d.getDataSets().get(0).getYVals()) {
            out.add(d.getXVals().get(e.getXIndex()) + "=" + (int) e.getVal());
        }
        return out;
    }

    /** Every point of the server's readings summed per time over the macs, oldest first. */
    static List<String> expected(String... macs) throws Exception {
        TreeMap<Long, Long> sum = EnergyTest.summed(1, 1, macs);
        // The pattern has to match the app's x labels exactly, or every point compares unequal.
        SimpleDateFormat f = new SimpleDateFormat("yy-M-d H:mm");
        List<String> out = new ArrayList<String>();
        for (Map.Entry<Long, Long> e : sum.entrySet()) {
            out.add(f.format(e.getKey()) + "=" + e.getValue());
        }
        return out;
    }

    static LineChart awaitChart(Activity power) {
        final LineChart chart = AppRun.view(power, AppRun.id("chart"));
        AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                // Returns once the description is anything other than the loading text, or after
                // 10 s with whatever it holds.
                return !"数据加载中...".equals(chart.getDescription());
            }
        }, 10000);
        return chart;
    }

    /** A finger dragged sideways over the chart by dx pixels (positive: to the right). */
    static void swipe(View chart, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = chart.getWidth() / 2f, y = chart.getHeight() / 2f;
        // All four events share t as down time and move 100 ms apart: down at the centre, halfway,
        // full distance, then up.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets the main looper run what the drag posted before the chart is read.
        AppRun.idle();
    }

    @Test
    public void plugPowerButtonShowsNewest21AndSwipesWithinTheReadings() throws Exception {
        Activity main = main();
        AppRun.clickRow(AppRun.deviceList(main), 5);           // 饮水机插座
        Activity plug = AppRun.awaitNext(main, 5000);
        AppRun.click(plug, AppRun.id("gonglv"));
        Activity power = AppRun.follow(plug);
        LineChart chart = awaitChart(power);
        List<String> all = expected("5CCF7F000601");
        int n = all.size();
        assertEquals("", chart.getDescription());
        // An empty description and the newest 21 points are what a normal load shows.
        assertEquals(all.subList(n - 21, n), shown(chart));

        int width = power.getResources().getDisplayMetrics().widthPixels;
        swipe(chart, width / 10f);                             // 300 points a width: 30 older
        // A tenth of a width moves the window 30 points older, so it holds indexes n-51 to n-31;
        // with n=500 that is 449..469. The test needs at least 51 readings.
        assertEquals(all.subList(n - 51, n - 30), shown(chart));
        // Three widths would be 900 points older; the window stops at the oldest 21 points rather
        // than running past them.
        swipe(chart, width * 3);
        assertEquals(all.subList(0, 21), shown(chart));
        // Dragging back the same amount stops at the newest 21 points.
        swipe(chart, -width * 3);
        assertEquals(all.subList(n - 21, n), shown(chart));
    }

    @Test
    public void scenesPowerShortcutSumsTheChosenDevicesPerTime() throws Exception {
        // No rows are given, so select-all chooses every device; the expected sum adds these three
        // macs per time.
        Activity power = sceneShortcut(main(), "power_layout");
        LineChart chart = awaitChart(power);
        List<String> all = expected("5CCF7F000201", "5CCF7F000301", "5CCF7F000601");
        assertEquals(all.subList(all.size() - 21, all.size()), shown(chart));
    }

    @Test
    public void noReadingsAndAFailedRequestAreDescribed() {
        main();
        // This mac has no readings on the server, which shows "暂无数据" instead of an empty chart.
        assertEquals("暂无数据", awaitChart(power("5CCF7F000501")).getDescription());
        AppRun.server().stop();
        // A new screen started after the server stops cannot connect and describes the failure.
        assertEquals("连接服务器失败", awaitChart(power("5CCF7F000601")).getDescription());
    }

    /**
     * Waits up to 10 s for exactly this text, then returns the actual description so a mismatch is
     * reported.
     */
    static String described(final LineChart chart, final String text) {
        AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return text.equals(chart.getDescription());
            }
        }, 10000);
        return chart.getDescription();
    }

    @Test
    public void repliesThatAreNoJsonObjectAreDescribedAndAskedForAgain() {
        main();
        AppRun.server().answerNext("POST /spms/app/acs/curve/", 500, "<html><body>500 Internal Server Error</body></html>");
        Activity power = power("5CCF7F000601");
        // described is used rather than awaitChart, since the test waits for one exact text, not
        // just the end of loading.
        LineChart chart = AppRun.view(power, AppRun.id("chart"));
        assertEquals("连接服务器失败", described(chart, "连接服务器失败"));
        // A 200 reply whose body is a JSON array, not an object, is described as "获取数据失败", apart
        // from the connection failure.
        AppRun.server().answerNext("POST /spms/app/acs/curve/", 200, "[]");
        // Leaving and returning to the screen makes it request again; the scripted replies cover
        // one request each.
        AppRun.leaveAndReturn(power);
        assertEquals("获取数据失败", described(chart, "获取数据失败"));
        AppRun.leaveAndReturn(power);
        // The third request gets the normal reply, so the description is empty again.
        assertEquals("", described(chart, ""));
    }
}
