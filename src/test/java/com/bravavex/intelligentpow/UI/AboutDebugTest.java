/*
 * Before each test, opens the debug screen the same way: login, personal tab, About, then a long
 * press on the logo. The tests then check its three controls. A preset address restarts the app
 * from the splash. A typed address becomes where the next login is sent. The debug switch sets
 * AppConfig's debug flag and shows the debug row in a device's long-press menu. A second server
 * started by one test is stopped before the shared shutdown.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;
import com.bravavex.intelligentpow.tools.AppConfig;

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

/** About (personal tab) and the debug screen Head reached from it by a long press on the logo. */
@RunWith(RobolectricTestRunner.class)
public class AboutDebugTest {

    private Activity main;
    private Activity about;
    private SpmsServer other;

    /** Stored account -> MainAty -> personal tab -> About -> long press on the logo: Head. */
    @Before
    public void openHead() {
        main = AppRun.home("13800000001", "123456");
        AppRun.click(main, R.id.tab_personal);
        AppRun.awaitReplies();
        AppRun.click(main, R.id.aboutus);
        about = AppRun.follow(main);
        // performLongClick returns true only when a listener consumed the press; each test then
        // follows Head itself.
        assertTrue(AppRun.view(about, R.id.aboutus_logo).performLongClick());
    }

    @After
    public void stop() {
        // other is set only by the typed-address test, so the other tests skip this.
        if (other != null) {
            other.stop();
        }
        AppRun.shutdown();
    }

    @Test
    public void presetAddressRestartsFromSplash() {
        Activity head = AppRun.follow(about);
        AppRun.click(head, R.id.btn_local);
        // Leaving Head finishes About too, and main then records a new SplashActivity start.
        AppRun.back(head);
        assertTrue(about.isFinishing());
        AppRun.back(about);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The preset button stores this fixed address under httpaddress.
        assertEquals("192.168.2.201", AppRun.preferences().getString("httpaddress", ""));
    }

    @Test
    public void typedAddressBecomesBaseUrl() throws Exception {
        Activity head = AppRun.follow(about);
        AppRun.click(head, R.id.btn_confirm);
        // An empty IP field is refused, and Head stays open.
        assertEquals("IP不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(head.isFinishing());
        // A second server on its own address: the login request reaches it only if the typed
        // address was used.
        other = new SpmsServer().start();
        AppRun.type(head, R.id.ip, other.address());
        AppRun.click(head, R.id.btn_confirm);
        Activity login = AppRun.follow(head);
        assertTrue(login instanceof LoginAty);
        AppRun.logIn(login, "13800000002", "654321");
        // The first request the new server saw is the login, with the mobile and password in its
        // path.
        assertEquals("POST /spms/app/users/13800000002/password/654321/", other.requests().get(0));
    }

    @Test
    public void debugSwitchShowsDebugRowInDeviceMenu() {
        Activity head = AppRun.follow(about);
        AppRun.click(head, R.id.debug_switch);
        assertTrue(AppConfig.getInstance().getDebug());
        // Backs out of Head and then About, returning to main.
        AppRun.back(AppRun.back(head));
        AppRun.click(main, R.id.tab_device);
        assertTrue(AppRun.awaitDevices(main, 10000));
        ListView list = AppRun.deviceList(main);
        // Calls the listener directly for the first device row; the position counts header views
        // so that it points at that row.
        list.getOnItemLongClickListener().onItemLongClick(list, AppRun.row(list, 0), list.getHeaderViewsCount(), 0);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.debug_layout).getVisibility());
    }
}
