/*
 * Tests the device tab of MainAty under Robolectric. Each test uses the eight-device account OWNER
 * against an SpmsServer that AppRun starts. Tests change the server's device fields or queue
 * one-off answers, then poll the list with await until the rows follow. Row actions run through
 * the real list and its listeners: switch taps, row clicks and long presses. A long press opens a
 * popup, and its buttons open dialogs that the popup and dialog helpers read as the latest shown.
 * requestsOf checks afterwards which HTTP requests the app sent for a given device.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;
import com.bravavex.intelligentpow.tools.AppConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device tab of MainAty, reached from the launcher with a stored account. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * This account owns the eight devices the tests expect; its password is 123456.
     */
    private static final String OWNER = "13800000001";
    private SpmsServer server;
    private Activity main;

    @Before
    public void setUp() {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppRun.shutdown();
    }

    private void open() {
        // Launches with this stored account and returns MainAty once its device tab is showing.
        main = AppRun.home(OWNER, "123456");
    }

    /**
     * Polls the check for up to 5000 ms of app and real time, 100 ms at a time.
     */
    private boolean await(AppRun.Check check) {
        return DeviceScreensTest.within(5000, check);
    }

    private View row(int i) {
        return AppRun.row(AppRun.deviceList(main), i);
    }

    private String state(int i) {
        return ((TextView) row(i).findViewById(R.id.device_state)).getText().toString();
    }

    private void longPress(int i) {
        ListView list = AppRun.deviceList(main);
        // The listener's position counts the list's header views, so data row i is header count
        // plus i; the same value is passed as the id.
        int p = list.getHeaderViewsCount() + i;
        // The long-click listener is called directly, and the idle that follows lets the popup it
        // opens appear.
        list.getOnItemLongClickListener().onItemLongClick(list, row(i), p, p);
        AppRun.idle();
    }

    private View popup(int id) {
        // Always reads the most recent popup, so each long press must come before the view lookups
        // that belong to it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String requestsOf(String part) {
        // The filtered log is compared as a List string, for example "[]" when no request matched
        // or "[PUT ...]" for one.
        return server.requests().stream().filter(r -> r.contains(part)).collect(Collectors.toList()).toString();
    }

    @Test
    public void listShowsDevicesFollowsServerAndTurnsBanner() {
        open();
        List<String[]> rows = AppRun.deviceRows(main);
        // Rows come in server order, and the assertions below index them by that order.
        assertEquals(8, rows.size());
        assertEquals("客厅空调", rows.get(0)[0]);
        assertEquals("制冷   26℃   三档风", rows.get(0)[1]);
        assertEquals("未配对", rows.get(2)[1]);
        assertEquals("离线", rows.get(4)[1]);
        assertEquals("门窗关闭", rows.get(6)[1]);
        ImageView icon = (ImageView) row(7).findViewById(R.id.device_icon);
        assertEquals(R.drawable.device_pir, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The change exists only on the server, so row 5 turns off only once the app pulls the
        // list again.
        server.setField("5CCF7F000601", "onOff", 0);
        assertTrue(await(() -> state(5).equals("已关闭")));

        final ViewPager vp = AppRun.view(main, R.id.viewpager);
        final ViewGroup dots = AppRun.view(main, R.id.ll);
        // Tapping banner dot 1 jumps to page 1, and the current page's dot is shown by being
        // disabled.
        AppRun.click(dots.getChildAt(1));
        assertEquals(1, vp.getCurrentItem());
        assertFalse(dots.getChildAt(1).isEnabled());
        // Without any tap the banner moves on to page 2 within 7000 ms, and the dots follow it.
        assertTrue(DeviceScreensTest.within(7000, () -> vp.getCurrentItem() == 2));
        assertFalse(dots.getChildAt(2).isEnabled());
        assertTrue(dots.getChildAt(1).isEnabled());
    }

    @Test
    public void anErrorPageForTheListIsAskedAgain() {
        // Only the next list GET answers with a 502 HTML page; later GETs get the normal list.
        server.answerNext("GET /spms/app/users/" + OWNER + "/devices/", 502, "<html><body>502 Bad Gateway</body></html>");
        AppRun.storeGuided();
        AppRun.storeAccount(OWNER, "123456");
        Activity splash = AppRun.launch();
        // Gives the splash screen time to run before waiting up to 15000 ms for the screen that
        // follows it.
        AppRun.idleFor(1000);
        main = AppRun.awaitNext(splash, 15000);
        assertTrue(await(() -> AppRun.rowCount(AppRun.deviceList(main)) == 8));
        // After the retry fills the list, no error dialog may remain showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchSendsLastStateOnceAfterTheWait() {
        open();
        // Row 4 is offline, so it offers no switch.
        assertEquals(View.INVISIBLE, row(4).findViewById(R.id.device_switch).getVisibility());
        // Two quick taps on row 5 end in the state it started in. requestsOf later shows a single
        // PUT with onOff 1, so only the final state is sent, once.
        AppRun.click(row(5).findViewById(R.id.device_switch));
        AppRun.click(row(5).findViewById(R.id.device_switch));
        // Row 1 (5CCF7F000301) is not switched through devices/onOff; its change goes out as one
        // modsig PUT, asserted below.
        AppRun.click(row(1).findViewById(R.id.device_switch));
        assertTrue(await(() -> server.device("5CCF7F000301").optInt("onOff") == 0));
        AppRun.click(row(0).findViewById(R.id.device_switch));
        // Row 0 counts as done only once both the server and the row's text show it off.
        assertTrue(await(() -> server.device("5CCF7F000201").optInt("onOff") == 0 && state(0).equals("已关闭")));
        assertEquals("[PUT /spms/app/devices/5CCF7F000601/onOff/1/type/6/]", requestsOf("5CCF7F000601"));
        assertEquals("[PUT /spms/app/acs/5CCF7F000301/modsig/317&1240020/]", requestsOf("5CCF7F000301"));
        // A change made on the server to a device that was not tapped must still reach row 3.
        server.setField("5CCF7F000401", "onOff", 0);
        assertTrue(await(() -> state(3).equals("已关闭")));
    }

    @Test
    public void clickOpensScreenOfTypeAndMarksNewDeviceOld() {
        // Set before open, so the first list drawn already marks row 7 as new.
        server.setField("5CCF7F000801", "tag", "new");
        open();
        assertTrue(AppRun.deviceRows(main).get(7)[0].endsWith("NEW"));
        // Drawing a new device makes the app send tag "unclick". The wait covers both the server
        // and the app's shared FragmentDevice.devices list.
        assertTrue(await(() -> server.device("5CCF7F000801").optString("tag").equals("unclick")
                && FragmentDevice.devices.getDevice(7).getTag().equals("unclick")));
        AppRun.awaitReplies();                              // no "unclick" of an older draw comes late
        // The screen each row is expected to open, in server row order, so a change to
        // type-to-screen mapping shows up here.
        Class<?>[] screens = {AirCondition.class, AirCondition.class, PairDevice.class, AirCondition.class,
                OnOffPlug.class, OnOffPlug.class, WdPirActivity.class, WdPirActivity.class};
        for (int i = 0; i < screens.length; i++) {
            AppRun.clickRow(AppRun.deviceList(main), i);
            // Each click only starts an activity; reading the next started one consumes it, so
            // every iteration checks its own row.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Clicking the new row changes its tag to "old", and the redrawn name loses its NEW
        // suffix.
        assertTrue(await(() -> server.device("5CCF7F000801").optString("tag").equals("old") && AppRun.deviceRows(main).get(7)[0].equals("走廊人体感应")));
    }

    @Test
    public void longPressRenames() {
        open();
        longPress(0);
        AppRun.click(popup(R.id.edit));
        ((TextView) dialog(R.id.txt)).setText(" ");
        // A name made only of a blank is refused on the spot with a toast, and no /name/ request
        // is sent.
        AppRun.click(dialog(R.id.sure));
        assertEquals("设备名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", requestsOf("/name/"));
        ((TextView) dialog(R.id.txt)).setText("主卧 空调");
        // Inner spaces are kept, and the new name reaches both the server and row 0.
        AppRun.click(dialog(R.id.sure));
        assertTrue(await(() -> server.device("5CCF7F000201").optString("name").equals("主卧 空调")));
        assertEquals("主卧 空调", AppRun.deviceRows(main).get(0)[0]);
    }

    @Test
    public void longPressDeletesAfterConfirmOnly() {
        open();
        // Row 2 is device 5CCF7F000302.
        longPress(2);
        AppRun.click(popup(R.id.discard));
        // Cancel must leave the list and the server's device set unchanged.
        AppRun.click(dialog(R.id.btn_cancel));
        assertEquals(8, AppRun.deviceRows(main).size());
        assertTrue(server.macsOf(OWNER).contains("5CCF7F000302"));
        longPress(2);
        AppRun.click(popup(R.id.discard));
        AppRun.click(dialog(R.id.btn_confirm));
        assertTrue(await(() -> !server.macsOf(OWNER).contains("5CCF7F000302")));
        // The list is checked only after 1500 ms have passed, so the row is gone after the app's
        // next pull, not just on the server.
        AppRun.pass(1500);
        assertEquals(7, AppRun.deviceRows(main).size());
        // With row 2 deleted, the row that followed it moves up to index 2.
        assertEquals("会议室空调面板", AppRun.deviceRows(main).get(2)[0]);
    }

    @Test
    public void deleteConfirmedAfterTheListWasEmptiedMeanwhile() {
        open();
        longPress(2);
        AppRun.click(popup(R.id.discard));
        server.answerNext("GET /spms/app/users/" + OWNER + "/devices/", 500, "{\"status\":500}");
        assertTrue(await(() -> AppRun.rowCount(AppRun.deviceList(main)) == 0));     // a failed pull empties it
        // The confirm dialog was opened before the list emptied, and it must still delete the
        // device it was opened for.
        AppRun.click(dialog(R.id.btn_confirm));
        assertTrue(await(() -> !server.macsOf(OWNER).contains("5CCF7F000302")));
        // The next pull succeeds and refills the list without the deleted device, giving 7 rows.
        assertTrue(await(() -> AppRun.rowCount(AppRun.deviceList(main)) == 7));
    }

    @Test
    public void longPressShowsDebugInfoOnlyInDebugMode() throws Exception {
        open();
        longPress(5);
        assertEquals(View.GONE, popup(R.id.debug_layout).getVisibility());
        // Debug mode takes effect on the next long press, because the first popup already hid its
        // debug layout.
        AppConfig.getInstance().setDebug();
        longPress(5);
        assertEquals(View.VISIBLE, popup(R.id.debug_layout).getVisibility());
        AppRun.click(popup(R.id.debug));
        assertEquals("饮水机插座", ((TextView) dialog(R.id.info_title)).getText().toString());
        // The debug dialog shows the device record as JSON text, so it is parsed to check single
        // fields.
        JSONObject info = new JSONObject(((TextView) dialog(R.id.info_text)).getText().toString());
        assertEquals("5CCF7F000601", info.getString("mac"));
        assertEquals(1, info.getInt("isPrimary"));
    }
}
