/*
 * Tests each device screen under Robolectric, reached the way a user reaches it: open starts a
 * server, logs in through AppRun.home and clicks the list row whose name the server gives for a
 * mac. Tests then tap controls with real touch events, change or stop the server, and wait with
 * within, which moves app time forward 100 ms at a time until a check holds. Sent requests are
 * checked through sent, which waits for PUTs, shortens them and then clears the server's request
 * log, so each call sees only what was sent after the previous one. Contacts answers the contact
 * pick in the sharing test once it is registered as a content provider.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import static com.bravavex.intelligentpow.standin.AppRun.id;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The device screens, each reached from the device list row as its user does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    /**
     * OWNER owns every device used here; AC2 and PLUG6 are the macs several tests open.
     */
    static final String OWNER = "13800000001", AC2 = "5CCF7F000201", PLUG6 = "5CCF7F000601";
    SpmsServer server;

    /** The phone's contacts, as its contacts app hands them over: contact 7 (a digit in its name), a landline and a mobile. */
    public static class Contacts extends ContentProvider {
        public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
            // A path under /contacts asks for the picked contact itself; any other path is the
            // phone-number query, whose first selection argument is the contact id.
            boolean contact = uri.getPath().startsWith("/contacts");
            MatrixCursor c = new MatrixCursor(contact ? new String[]{"_id", "display_name"} : new String[]{"data1"});
            if (contact) {
                c.addRow(new Object[]{7, "李四2"});
            } else if (args[0].equals("7")) {
                c.addRow(new Object[]{"010-8888"});
                c.addRow(new Object[]{"+86 138-0000-0002"});
            }
            return c;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the app on a stored account and taps the list row of mac; returns the screen it opens. */
    Activity open(String mobile, String password, String mac) throws Exception {
        // Starts a new server on every call, so a test that opens twice gets fresh server state
        // the second time.
        server = AppRun.startServer();
        Activity main = AppRun.home(mobile, password);
        List<String[]> rows = AppRun.deviceRows(main);
        int i = 0;
        // Matches the row by the device's name on the server. If no row matches, rows.get runs
        // past the end and throws IndexOutOfBoundsException.
        while (!rows.get(i)[0].equals(server.device(mac).getString("name"))) {
            i++;
        }
        AppRun.clickRow(AppRun.deviceList(main), i);
        // Returns the activity the row click started, waiting up to 5000 ms for it.
        return AppRun.awaitNext(main, 5000);
    }

    Activity open(String mac) throws Exception {
        return open(OWNER, "123456", mac);
    }

    static String text(Activity a, String... ids) {
        String s = "";
        for (String i : ids) {
            // Joins the views' texts with single spaces; for example temp_indoor, humidity_indoor,
            // ac_temp and fan give "29℃ 62% 26 三档风".
            s += (s.isEmpty() ? "" : " ") + ((TextView) AppRun.view(a, id(i))).getText();
        }
        return s;
    }

    static int visibility(Activity a, String i) {
        return AppRun.view(a, id(i)).getVisibility();
    }

    /** Lets up to ms of phone and real time pass until the check holds. */
    static boolean within(long ms, AppRun.Check check) {
        // The check is made before any time passes, so a check that already holds returns true at
        // once. For ms = 500 the check runs at t = 0, 100, … 500, with five 100 ms passes in
        // between, before false is returned.
        for (long t = 0; !check.ok(); t += 100) {
            if (t >= ms) {
                return false;
            }
            AppRun.pass(100);
        }
        return true;
    }

    static boolean shows(final Activity a, final long ms, final String text, final String... ids) {
        return within(ms, new AppRun.Check() {
            public boolean ok() {
                return text(a, ids).equals(text);
            }
        });
    }

    /** Waits for n PUT requests (and 300 ms more); returns their paths after /spms/app/, mac 5CCF7F000xyz as xyz,
     *  sorted, and forgets them. */
    String sent(int n) {
        // Stops at n PUTs or after 5000 ms, whichever comes first; too few PUTs are not an error
        // here and only show up in the returned list.
        for (long t = 0; t < 5000 && puts().size() < n; t += 100) {
            AppRun.pass(100);
        }
        // The extra 300 ms lets any PUT beyond the n expected ones arrive and be counted, so
        // duplicates make the assertion fail.
        AppRun.pass(300);
        List<String> puts = puts();
        // Clearing means the next sent or puts call sees only later requests.
        server.clearRequests();
        // Sorting gives a fixed order for requests whose send order is not fixed.
        Collections.sort(puts);
        return puts.toString();
    }

    List<String> puts() {
        List<String> puts = new ArrayList<String>();
        for (String r : server.requests()) {
            if (r.startsWith("PUT")) {
                // For example "PUT /spms/app/acs/5CCF7F000201/acTemp/31/" becomes
                // "acs/201/acTemp/31/".
                puts.add(r.substring(r.indexOf("app/") + 4).replace("5CCF7F000", ""));
            }
        }
        return puts;
    }

    /** Finger taps: a view that is not clickable ignores them. */
    static void tap(Activity a, String i, int times) {
        for (int n = 0; n < times; n++) {
            // A DOWN then an UP at (1, 1) goes through the view's touch handling rather than
            // performClick, so a view that is not clickable does nothing.
            AppRun.view(a, id(i)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            AppRun.view(a, id(i)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            AppRun.idle();
        }
    }

    static int modeIcon(Activity a) {
        // Returns the resource id the mode icon's drawable was created from, so a test can compare
        // it with R.drawable values.
        return shadowOf(((ImageView) AppRun.view(a, id("ac_mode"))).getDrawable()).getCreatedFromResId();
    }

    static PopupWindow popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that was dismissed counts as none, so POPUP holds only while one is on screen.
        return w != null && w.isShowing() ? w : null;
    }

    static final AppRun.Check POPUP = new AppRun.Check() {
        public boolean ok() {
            return popup() != null;
        }
    };

    /** Opens the screen's share dialog and types the number; returns the dialog's view. */
    static View share(Activity a, String number) {
        AppRun.click(a, id("toolbar_add"));
        // The share dialog is a fragment found by its tag, and its view holds the number field.
        View d = a.getFragmentManager().findFragmentByTag("editsharedialog").getView();
        ((TextView) d.findViewById(id("txt"))).setText(number);
        return d;
    }

    static AppRun.Check finishing(final Activity a) {
        return new AppRun.Check() {
            public boolean ok() {
                return a.isFinishing();
            }
        };
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String name(Activity a) {
        return a.getClass().getSimpleName();
    }

    @After
    public void tearDown() {
        AppRun.shutdown();
    }

    @Test
    public void type2AirConditionerShowsTheServerStateAndSendsEachChange() throws Exception {
        Activity ac = open(AC2);
        assertEquals("29℃ 62% 26 三档风", text(ac, "temp_indoor", "humidity_indoor", "ac_temp", "fan"));
        assertEquals(R.drawable.mode_zhileng, modeIcon(ac));
        server.clearRequests();
        tap(ac, "tempjia", 7);
        assertEquals("31", text(ac, "ac_temp"));
        // Right after the taps nothing has been sent yet; the single PUT that follows carries only
        // the final value.
        assertEquals("[]", puts().toString());
        assertEquals("[acs/201/acTemp/31/]", sent(1));
        tap(ac, "moshi", 1);
        assertEquals("25 四档风", text(ac, "ac_temp", "fan"));
        assertEquals(R.drawable.mode_zidong, modeIcon(ac));
        // One tap on mode changes the mode, the temperature and the fan speed, so three separate
        // PUTs follow.
        assertEquals("[acs/201/acTemp/25/, acs/201/mode/3/, acs/201/speed/4/]", sent(3));
        tap(ac, "fengsu", 1);
        assertEquals("强力风", text(ac, "fan"));
        assertEquals("[acs/201/speed/5/]", sent(1));
        tap(ac, "fab", 1);
        assertEquals(View.INVISIBLE, visibility(ac, "ac_temp_view"));
        // Turning the unit off hides the temperature view and sends onOff 0 with type 2.
        assertEquals("[devices/201/onOff/0/type/2/]", sent(1));
    }

    @Test
    public void pairedType3SendsTheWholeStateInOneModsig() throws Exception {
        Activity ac = open("5CCF7F000301");
        assertEquals("20℃ 45% 24 二档风 摆风开", text(ac, "temp_indoor", "humidity_indoor", "ac_temp", "fan", "updown"));
        server.clearRequests();
        tap(ac, "tempjia", 2);
        tap(ac, "fengsu", 1);
        assertEquals("26 三档风", text(ac, "ac_temp", "fan"));
        // Two control changes on this device produce one modsig PUT carrying the whole state, not
        // one PUT per change.
        assertEquals("[acs/301/modsig/317&1260031/]", sent(1));
        // The swing label then follows what the server reports.
        assertTrue(shows(ac, 3000, "摆风关", "updown"));
        tap(ac, "baifeng", 1);
        assertEquals("摆风开", text(ac, "updown"));
        assertEquals("[acs/301/modsig/317&1261031/]", sent(1));
        // With the server gone, each fetch fails, and the offline line shows the retry message
        // within 10000 ms.
        server.stop();
        assertTrue(shows(ac, 10000, "获取设备信息失败，正在重试…", "offline"));
    }

    @Test
    public void type4FollowsTheServerUntilTheDeviceIsGone() throws Exception {
        Activity ac = open("5CCF7F000401");
        assertEquals(View.GONE, visibility(ac, "ac_chart_view"));
        assertEquals("27℃ 58% 25 低速风", text(ac, "temp_indoor", "humidity_indoor", "ac_temp", "fan"));
        server.clearRequests();
        tap(ac, "tempjian", 10);
        // Ten taps down produce one PUT with the final value, 16.
        assertEquals("[acs/401/acTemp/16/]", sent(1));
        server.setField("5CCF7F000401", "acTemp", 20);
        assertTrue(shows(ac, 3000, "20", "ac_temp"));
        // operStatus 0 and 2 each bring their own message into the offline line.
        server.setField("5CCF7F000401", "operStatus", 0);
        assertTrue(shows(ac, 3000, "设备已离线，请检查设备电源和网络", "offline"));
        server.setField("5CCF7F000401", "operStatus", 2);
        assertTrue(shows(ac, 3000, "设备异常，请检查设备", "offline"));
        // Once the server no longer has the device, the screen finishes itself and toasts that the
        // device does not exist.
        server.removeDevice("5CCF7F000401");
        assertTrue(within(3000, finishing(ac)));
        assertEquals("设备不存在", toast());
    }

    @Test
    public void socketSwitchesOnTheServerAndOpensItsCharts() throws Exception {
        Activity plug = open(PLUG6);
        server.clearRequests();
        AppRun.click(plug, id("onoff_switch"));
        // Each switch tap sends its own PUT, alternating between 0 and 1, with type 6.
        assertEquals("[devices/601/onOff/0/type/6/]", sent(1));
        AppRun.click(plug, id("onoff_switch"));
        assertEquals("[devices/601/onOff/1/type/6/]", sent(1));
        AppRun.click(plug, id("gonglv"));
        assertEquals("PowerAty", name(AppRun.awaitNext(plug, 5000)));
        AppRun.click(plug, id("dianliang"));
        assertEquals("EnergyAty", name(AppRun.awaitNext(plug, 5000)));
    }

    @Test
    public void type5SocketHasNoChartsAndShowsOfflineAndFailedFetch() throws Exception {
        Activity plug = open("5CCF7F000501");
        // This socket's screen hides both the chart section and the switch, and starts with the
        // offline message.
        assertEquals(View.GONE, visibility(plug, "chart_view"));
        assertEquals(View.GONE, visibility(plug, "onoff_switch"));
        assertEquals("设备已离线，请检查设备电源和网络", text(plug, "offline"));
        server.stop();
        assertTrue(shows(plug, 10000, "获取设备信息失败，正在重试…", "offline"));
    }

    @Test
    public void sensorShowsItsLastChangeEachSecondAndOpensHistory() throws Exception {
        Activity wd = open("5CCF7F000701");
        assertEquals("门窗关闭", text(wd, "info"));
        server.setField("5CCF7F000701", "onOff", 1);
        // Calendar months count from 0, so month 5 is the sixth month, which matches "-06-" in the
        // expected text.
        server.setField("5CCF7F000701", "updateTime", new GregorianCalendar(2016, 5, 2, 8, 30, 5).getTimeInMillis());
        assertTrue(shows(wd, 3000, "门窗打开 2016-06-02 08:30:05", "info", "time"));
        AppRun.click(wd, id("history"));
        assertEquals("EnergyAty", name(AppRun.awaitNext(wd, 5000)));
    }

    @Test
    public void pairingPollsUntilPairedAndPastThirtySecondsOffersRetryAndAbandon() throws Exception {
        Activity pair = open("5CCF7F000302");
        assertEquals("PairDevice", name(pair));
        // Idling 30000 ms passes the pairing limit, so the timeout popup offers both retry and
        // abandon.
        AppRun.idleFor(30000);
        assertTrue(within(3000, POPUP));
        assertEquals("规定时间内没有完成配对，请重试", ((TextView) popup().getContentView().findViewById(id("poptext"))).getText());
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(id("popabandon")).getVisibility());
        AppRun.click(popup().getContentView().findViewById(id("popretry")));
        // After retry, 29000 ms plus the 500 ms check stay short of a new 30 s limit, so no popup
        // means the timer restarted on retry.
        AppRun.idleFor(29000);
        assertFalse(within(500, POPUP));
        // Once the server reports the device paired, the polling screen finishes itself with a
        // success toast.
        server.markPaired("5CCF7F000302");
        assertTrue(within(3000, finishing(pair)));
        assertEquals("配对成功", toast());
    }

    @Test
    public void aPairingScreenTheSystemEndedShowsNoPopup() throws Exception {
        Activity pair = open("5CCF7F000302");
        AppRun.pass(200);                                      // it polls
        AppRun.pressBack(AppRun.recreate(pair));               // then the user leaves the new one
        // Lets the poll the ended screen sent get its answer before the check.
        AppRun.awaitReplies();
        assertFalse(within(500, POPUP));                       // the ended one shows no popup
    }

    @Test
    public void sharingASocketTakesAValidNumberOrAPickedContact() throws Exception {
        // Registering Contacts under this authority makes the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Activity plug = open(PLUG6);
        // A seven-digit number is refused with a toast before anything is sent.
        View dialog = share(plug, "1380000");
        AppRun.click(dialog.findViewById(id("sure")));
        assertEquals("请输入正确的手机号", toast());
        AppRun.click(dialog.findViewById(id("btn_contact")));
        Intent pick = shadowOf(plug).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns contact 7 as the pick result, which makes the dialog query that contact's phone
        // numbers.
        shadowOf(plug).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals("13800000002 (李四2)", ((TextView) dialog.findViewById(id("txt"))).getText().toString());
        AppRun.click(dialog.findViewById(id("sure")));
        assertTrue(within(3000, new AppRun.Check() {
            public boolean ok() {
                return "成功.".equals(toast());
            }
        }));
        // The number the device was shared with holds it as not primary (0).
        assertEquals(0, server.isPrimary("13800000002", PLUG6));
    }

    @Test
    public void onlyTheOwnerSharesAndNotToHimself() throws Exception {
        Activity ac = open(AC2);
        // The owner's own number is refused locally, so no /owner/ request is ever sent.
        AppRun.click(share(ac, OWNER).findViewById(id("sure")));
        assertEquals("不能共享给自己", toast());
        assertFalse(server.requests().toString().contains("/owner/"));
        // The second open starts a new server and logs in as the shared user; for that user the
        // add button has no click listener.
        ac = open("13800000002", "654321", AC2);
        assertFalse(AppRun.view(ac, id("toolbar_add")).hasOnClickListeners());
    }
}
