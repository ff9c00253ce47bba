/*
 * Drives the device management screen of the personal tab through the UI against the SpmsServer
 * that AppRun.server returns. The tests check the owned and shared-to-me lists and add and remove
 * a share. management logs in, opens the personal tab and follows its share button. rows reads the
 * list text once loading has ended, and shareUsers taps a named owned row to open the sharing
 * screen. AppRun.shutdown runs after every test.
 */
package com.bravavex.intelligentpow;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Device management from the personal tab, and sharing a device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSharingTest {

    @After
    public void stop() {
        AppRun.shutdown();
    }

    /**
     * Returns the activity that the share button starts, as AppRun.follow gives it from main.
     */
    private static Activity management(String mobile, String password) {
        Activity main = PersonalTest.personalTab(mobile, password);
        AppRun.click(main, R.id.share);
        return AppRun.follow(main);
    }

    /** "name: share text" of each row of the list, once no row is still fetching. */
    private static List<String> rows(Activity a, int listId) {
        final ListView list = AppRun.view(a, listId);
        final List<String> out = new ArrayList<String>();
        AppRun.waitUntil(new AppRun.Check() {
            public boolean ok() {
                // The text is rebuilt from scratch on every poll, so the returned list matches the
                // last read. The wait lasts up to 5000 ms while any row still shows 获取中..., and
                // the rows are returned even if it runs out.
                out.clear();
                for (int i = 0; i < AppRun.rowCount(list); i++) {
                    out.add(((TextView) AppRun.row(list, i).findViewById(R.id.device_name)).getText() + ": "
                            + ((TextView) AppRun.row(list, i).findViewById(R.id.device_share)).getText());
                }
                return !out.toString().contains("获取中...");
            }
        }, 5000);
        return out;
    }

    /** Taps that owned row, which opens ShareUsers. */
    private static Activity shareUsers(Activity management, String row) {
        // indexOf gives -1 when no row has exactly that text, so the argument must match the
        // "name: share" form that rows builds.
        AppRun.clickRow((ListView) AppRun.view(management, R.id.ownerlistview),
                rows(management, R.id.ownerlistview).indexOf(row));
        return AppRun.follow(management);
    }

    @Test
    public void ownedDeviceIsSharedAndUnshared() {
        Activity management = management("13800000001", "123456");
        final SpmsServer server = AppRun.server();
        List<String> owned = rows(management, R.id.ownerlistview);
        // The first account owns eight devices, one of them already shared to the second account.
        assertEquals(8, owned.size());
        assertTrue(owned.toString(), owned.contains("客厅空调: 共享至13800000002"));

        Activity share = shareUsers(management, "饮水机插座: 未共享");
        AppRun.click(share, R.id.shareadd);
        PersonalTest.dialogEnter("13800000002");
        assertTrue(PersonalTest.awaitToast("成功."));
        // After the share the server reports 0 for this sharee and mac; the test later waits for
        // -1 once the share is removed.
        assertEquals(0, server.isPrimary("13800000002", "5CCF7F000601"));
        ListView users = AppRun.view(share, R.id.share_userlistview);
        assertEquals(1, AppRun.rowCount(users));

        // Delete asks for confirmation in a dialog. The row goes at once, while the server's
        // removal is waited for separately.
        AppRun.click(AppRun.row(users, 0).findViewById(R.id.share_delete));
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        assertEquals(0, AppRun.rowCount(users));
        assertTrue(AppRun.waitUntil(new AppRun.Check() {
            public boolean ok() {
                return server.isPrimary("13800000002", "5CCF7F000601") == -1;
            }
        }, 5000));
    }

    @Test
    public void sharingRefusesOwnBadAndUnknownNumbers() {
        Activity share = shareUsers(management("13800000001", "123456"), "台灯插座: 未共享");
        SpmsServer server = AppRun.server();
        server.clearRequests();
        AppRun.click(share, R.id.shareadd);
        // The account's own number, spaces included, is refused as its own.
        PersonalTest.dialogEnter("138 0000 0001");
        assertEquals("不能共享给自己", ShadowToast.getTextOfLatestToast());
        // Ten digits starting with 2 fail the phone number check.
        PersonalTest.dialogEnter("2380000000");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // After 300 ms with no recorded request, neither refusal reached the server.
        AppRun.pass(300);
        assertTrue(server.requests().isEmpty());
        // A well-formed number the server doesn't know gets the server's answer as a toast, and no
        // row is added.
        PersonalTest.dialogEnter("13900000009");
        assertTrue(PersonalTest.awaitToast("该用户不存在."));
        assertEquals(0, AppRun.rowCount((ListView) AppRun.view(share, R.id.share_userlistview)));
    }

    @Test
    public void sharedToMePageShowsTheOwner() {
        Activity management = management("13800000002", "654321");
        assertEquals(0, rows(management, R.id.ownerlistview).size());
        AppRun.click(management, R.id.toolbar_sharer);
        // The owner appears by name, with two spaces after 来自, as the row text is built.
        assertEquals("[客厅空调: 来自  王小明]", rows(management, R.id.sharerlistview).toString());
    }

    @Test
    public void sharedToMePageScrollsThroughMoreDevicesThanItShows() {
        // The server is started here so that shares can be set up before login. Each of the first
        // account's devices is shared to the second account, which gives eight rows.
        SpmsServer server = AppRun.startServer();
        for (String mac : server.macsOf("13800000001")) {
            server.shareTo(mac, "13800000002");
        }
        Activity management = management("13800000002", "654321");
        AppRun.click(management, R.id.toolbar_sharer);
        assertEquals(8, rows(management, R.id.sharerlistview).size());
        ListView list = AppRun.view(management, R.id.sharerlistview);
        long t = SystemClock.uptimeMillis();
        // The drag starts centred, 10 px above the list's bottom edge, so it stays inside the
        // list.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {                        // a finger drags the list up 300px
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 30 * i, 0));
        }
        // The up event comes 300 px above the start and 10 ms after the last move. idle lets the
        // scroll settle before the first visible position is checked.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 300, 0));
        AppRun.idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
    }
}
