package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;
import com.bravavex.intelligentpow.tools.SuperSwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MainAty's scenes tab: open all / close all, pull to refresh, a new timed scene. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /**
     * The scene buttons are expected to switch exactly these devices: after the open pass each
     * must read onOff 1, and after the close pass 0.
     */
    private static final String[] SWITCHABLE = {"5CCF7F000201", "5CCF7F000301", "5CCF7F000401", "5CCF7F000601"};

    /** AppRun.home (the server started unless the test set one up), then the scenes tab. */
    static Activity scenes(String mobile, String password) {
        Activity main = AppRun.home(mobile, password);
        AppRun.click(main, R.id.tab_scene);
        AppRun.awaitReplies();                     // a device list poll under way writes its states first
        return main;
    }

    /**
     * Returns false rather than failing when the wait runs out, so callers wrap it in assertTrue;
     * calling equals on text means a null latest toast simply compares false.
     */
    static boolean awaitToast(final String text) {
        return AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    @After
    public void stop() {
        AppRun.shutdown();
    }

    @Test
    public void runButtonsSwitchEveryOnlineSwitchableDevice() {
        Activity main = scenes("13800000001", "123456");
        SpmsServer server = AppRun.server();
        ListView list = AppRun.view(main, android.R.id.list);
        Button open = (Button) AppRun.row(list, 0).findViewById(R.id.scene_do);
        Button close = (Button) AppRun.row(list, 1).findViewById(R.id.scene_do);

        AppRun.click(open);                        // every switchable device is on
        // The toast is asserted right after the click and the button stays enabled, so when there
        // is nothing to open no request round trip takes place.
        assertEquals("没有要打开的设备", ShadowToast.getTextOfLatestToast());
        assertTrue(open.isEnabled());

        // Close runs first so the open pass that follows has devices to switch back on; resetting
        // the toast each pass stops awaitToast from matching the success message of the pass
        // before.
        for (Button run : new Button[]{close, open}) {
            ShadowToast.reset();
            run.performClick();
            // The button stays disabled while the run's requests are out and is only given back
            // once the run reports.
            assertFalse(run.isEnabled());
            assertTrue(awaitToast("执行成功"));
            assertTrue(run.isEnabled());
            for (String mac : SWITCHABLE) {
                // The mac is the assertion message, so a failure names the device; the ternary
                // expects 1 after the open pass and 0 after the close pass.
                assertEquals(mac, run == open ? 1 : 0, server.device(mac).optInt("onOff"));
            }
        }
        // Devices outside SWITCHABLE must keep onOff 0 through both passes.
        assertEquals(0, server.device("5CCF7F000302").optInt("onOff"));   // unpaired
        assertEquals(0, server.device("5CCF7F000501").optInt("onOff"));   // offline
    }

    @Test
    public void aFailedRequestGivesTheButtonBackWithoutTheSuccessToast() {
        Activity main = scenes("13800000001", "123456");
        AppRun.server().removeDevice("5CCF7F000601");     // its switch request gets a 404
        final Button close = (Button) AppRun.row((ListView) AppRun.view(main, android.R.id.list), 1)
                .findViewById(R.id.scene_do);
        ShadowToast.reset();
        close.performClick();
        assertFalse(close.isEnabled());
        // Waits on the button rather than a toast, because a run with a failed request shows no
        // success toast.
        assertTrue(AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return close.isEnabled();
            }
        }, 10000));
        // Lets 200 ms pass after the button comes back so that a late success toast would have had
        // time to show before asserting that none did.
        AppRun.pass(200);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The other switchable device still ends at 0, so one failed request does not stop the
        // close run from reaching the rest.
        assertEquals(0, AppRun.server().device("5CCF7F000201").optInt("onOff"));
    }

    /** Taps a run button and waits until the run gave it back. */
    private static void run(final Button button) {
        button.performClick();
        assertTrue(AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return button.isEnabled();
            }
        }, 10000));
    }

    @Test
    public void aSwitchTheServerRefusedIsTakenBackOnTheDeviceList() {
        Activity main = scenes("13800000001", "123456");
        SpmsServer server = AppRun.server();
        ListView list = AppRun.view(main, android.R.id.list);
        String error = "{\"status\":500,\"description\":\"服务器错误\"}";
        // answerNext makes only the next PUT to that path fail with 500; it is queued again before
        // each run so each run loses exactly one request.
        server.answerNext("PUT /spms/app/devices/5CCF7F000601/onOff/", 500, error);
        run((Button) AppRun.row(list, 1).findViewById(R.id.scene_do));          // close all
        server.answerNext("PUT /spms/app/devices/5CCF7F000201/onOff/", 500, error);
        // Close all already turned this device off, so when its open request fails it must stay
        // off.
        run((Button) AppRun.row(list, 0).findViewById(R.id.scene_do));          // open all
        AppRun.click(main, R.id.tab_device);
        // Each row is read as a string array whose index 1 is the state text shown on the device
        // list.
        List<String[]> rows = AppRun.deviceRows(main);
        assertEquals("已关闭", rows.get(0)[1]);                                  // 客厅空调 stayed off
        assertEquals("已打开", rows.get(5)[1]);                                  // 饮水机插座 stayed on
    }

    @Test
    public void aRunStillReportsWhenTheTabWasLeftBeforeItsReplies() {
        Activity main = scenes("13800000001", "123456");
        Button close = (Button) AppRun.row((ListView) AppRun.view(main, android.R.id.list), 1)
                .findViewById(R.id.scene_do);
        ShadowToast.reset();
        close.performClick();
        // Leaves for the device tab right after the tap and flushes the fragment transaction, so
        // the scene fragment is off screen before any reply arrives; the success toast must still
        // appear.
        AppRun.view(main, R.id.tab_device).performClick();
        ((AppCompatActivity) main).getSupportFragmentManager().executePendingTransactions();
        assertTrue(awaitToast("执行成功"));
    }

    @Test
    public void aPullPastTheHeaderRefreshesAShortOneDoesNot() {
        Activity main = scenes("13800000001", "123456");
        SuperSwipeRefreshLayout swipe = AppRun.view(main, R.id.swipe_refresh_scene);
        TextView text = AppRun.view(main, R.id.text_view);
        View arrow = AppRun.view(main, R.id.image_view);
        // The header's measured height is the threshold: a pull of half of it stays below, and a
        // pull of header + 10 goes past it.
        int header = ((View) text.getParent()).getMeasuredHeight();
        assertTrue(header > 0);

        pull(swipe, header / 2);
        assertEquals("下拉刷新", text.getText().toString());
        // pull() ended at y = 10 + distance, so the finger is lifted at that same y.
        touch(swipe, MotionEvent.ACTION_UP, 10 + header / 2);
        assertFalse(swipe.isRefreshing());

        pull(swipe, header + 10);
        assertEquals("松开刷新", text.getText().toString());
        assertEquals(180f, arrow.getRotation(), 0f);
        touch(swipe, MotionEvent.ACTION_UP, 10 + header + 10);
        assertTrue(swipe.isRefreshing());
        assertEquals("正在刷新", text.getText().toString());
        assertEquals(View.VISIBLE, AppRun.view(main, R.id.pb_view).getVisibility());
        // 300 ms of idling lets the refresh end; afterwards the layout is no longer refreshing and
        // the progress view is gone.
        AppRun.idleFor(300);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, AppRun.view(main, R.id.pb_view).getVisibility());
    }

    @Test
    public void theTimedSceneShowsThePickedTime() {
        Activity main = scenes("13800000001", "123456");
        // The add button lives on the toolbar that MainAty exposes statically; follow returns the
        // activity the given one started.
        AppRun.click(MainAty.getMyToolbar().getAdd());
        Activity types = AppRun.follow(main);
        assertEquals(AddScene.class, types.getClass());
        AppRun.clickRow((ListView) AppRun.view(types, R.id.scenetypelistview), 0);
        Activity time = AppRun.follow(types);
        assertEquals(SceneTime.class, time.getClass());
        TimePicker picker = AppRun.view(time, R.id.timePicker);
        picker.setHour(7);
        picker.setMinute(30);
        // Idling runs the picker's change callbacks, whose toast reports the picked hour and
        // minute.
        AppRun.idle();
        assertEquals("您选择的时间：7时  30分", ShadowToast.getTextOfLatestToast());
    }

    /** A finger down near the top of the list, then down by distance (past the touch slop). */
    private static void pull(View v, int distance) {
        // For a distance of 100 the finger goes to y 10, then 30, then 110; the middle step is
        // capped at 20 px.
        touch(v, MotionEvent.ACTION_DOWN, 10);
        touch(v, MotionEvent.ACTION_MOVE, 10 + Math.min(distance, 20));
        touch(v, MotionEvent.ACTION_MOVE, 10 + distance);
    }

    private static void touch(View v, int action, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, x is the view's horizontal middle, and meta state
        // is 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once dispatched, and idling lets its effects settle before the
        // next event is sent.
        e.recycle();
        AppRun.idle();
    }
}
