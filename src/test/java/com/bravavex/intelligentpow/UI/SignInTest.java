package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.AppConfigTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start with a stored account, log in, register and log out, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SpmsServer server;

    /** A guided phone, the account stored (or none): launches and returns the screen after the splash. */
    private Activity start(String mobile, String password) {
        server = AppRun.startServer();
        AppRun.storeGuided();
        // A null mobile stores no account, so the launch ends on the login screen.
        if (mobile != null) {
            AppRun.storeAccount(mobile, password);
        }
        return AppConfigTest.afterSplash();
    }

    @After
    public void stop() {
        AppRun.shutdown();
    }

    @Test
    public void laterStartLogsInWithStoredAccount() {
        assertTrue(start("13800000001", "123456") instanceof MainAty);
    }

    @Test
    public void refusedStoredAccountLandsOnLogin() {
        assertTrue(start("13800000001", "wrong1") instanceof LoginAty);
    }

    @Test
    public void anErrorPageForTheStoredAccountLandsOnLogin() {
        // This test builds the start by hand because the 502 answer has to be queued before the
        // splash sends the stored account's login.
        server = AppRun.startServer();
        // The body is an HTML page rather than JSON; the app must still land on login and show the
        // request-failed toast.
        server.answerNext("POST /spms/app/users/13800000001/password/", 502, "<html><body>502 Bad Gateway</body></html>");
        AppRun.storeGuided();
        AppRun.storeAccount("13800000001", "123456");
        assertTrue(AppConfigTest.afterSplash() instanceof LoginAty);
        assertEquals("请求服务器失败，请您稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInWithTypedAccount() throws Exception {
        Activity main = AppRun.logIn(start(null, null), "13800000001", "123456");
        assertTrue(main instanceof MainAty);
        // After a typed login, AppConfig holds the userCode and nickname from the server's record
        // of that user.
        assertEquals(server.user("13800000001").getString("userCode"), AppConfig.getInstance().getUserCode());
        assertEquals(server.user("13800000001").getString("nickname"), AppConfig.getInstance().getName());
    }

    @Test
    public void logInRefusesEmptyFieldAndWrongPassword() {
        Activity login = start(null, null);
        AppRun.type(login, R.id.username, "13800000001");
        AppRun.click(login, R.id.login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // The empty password is refused on the phone: the toast shows and no request reaches the
        // server.
        assertTrue(server.requests().isEmpty());
        assertTrue(AppRun.logIn(login, "13800000001", "654321") instanceof LoginAty);
    }

    @Test
    public void registerFromLoginScreen() throws Exception {
        Activity login = start(null, null);
        AppRun.type(login, R.id.username, "13900000009");
        AppRun.click(login, R.id.register);
        Activity set = AppRun.follow(login);
        // The set-password screen's views are looked up by plain numeric ids rather than R
        // constants.
        View finish = AppRun.view(set, 117571590);
        // The finish button starts with the disabled drawable and switches to the enabled one as
        // soon as any text is typed.
        assertEquals(R.drawable.smssdk_btn_disenable, shadowOf(finish.getBackground()).getCreatedFromResId());
        AppRun.type(set, 117571588, "abc");
        assertEquals(R.drawable.smssdk_btn_enable, shadowOf(finish.getBackground()).getCreatedFromResId());
        AppRun.click(set, 117571590);
        assertEquals("请输入6-16位密码", ShadowToast.getTextOfLatestToast());
        // Three characters enable the button but are refused by length on the phone, with no
        // request sent; abc123 then goes through.
        assertTrue(server.requests().isEmpty());
        AppRun.type(set, 117571588, "abc123");
        AppRun.click(set, 117571590);
        // Final copy so the anonymous Check can read the activity.
        final Activity done = set;
        assertTrue(AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return done.isFinishing();
            }
        }, 10000));
        assertEquals("abc123", server.user("13900000009").getString("password"));
        // Going back lands on login with the new number and password already filled in.
        login = AppRun.back(set);
        assertEquals("13900000009", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("abc123", ((EditText) login.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void logOutClearsStoredAccount() {
        Activity main = start("13800000001", "123456");
        AppRun.click(main, R.id.tab_personal);
        AppRun.click(main, R.id.user_name);
        Activity person = AppRun.follow(main);
        assertTrue(person instanceof PersonActivity);
        AppRun.click(person, R.id.quit);
        // Confirms the logout in the dialog that the quit button opens.
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        AppRun.back(person);
        // Back on the main screen, the next activity it started is the login screen, and the
        // stored password and userCode have been emptied.
        assertTrue(AppRun.follow(main) instanceof LoginAty);
        assertEquals("", AppConfig.getInstance().getPassword());
        assertEquals("", AppConfig.getInstance().getUserCode());
    }
}
