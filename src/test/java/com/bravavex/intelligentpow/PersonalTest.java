/*
 * Tests the personal tab, the profile screen, its picture flow and the password change by driving
 * the UI against the SpmsServer from AppRun. Each test checks both the screen and the user the
 * server stored. personalTab and dialogEnter are shared with the sharing tests. profile must run
 * before row, value, tapRow, awaitUser or pickPicture, because it sets the server and person
 * fields they read. Profile rows are addressed by index: 0 picture, 1 name, 2 sex, 3 birth date, 4
 * email, 7 password.
 */
package com.bravavex.intelligentpow;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The personal tab, the profile, the picture and the password change. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    private SpmsServer server;
    private Activity person;

    @After
    public void stop() {
        AppRun.shutdown();
    }

    /** AppRun.home, then MainAty's personal tab. */
    static Activity personalTab(String mobile, String password) {
        Activity main = AppRun.home(mobile, password);
        AppRun.click(main, R.id.tab_personal);
        AppRun.awaitReplies();
        return main;
    }

    private Activity profile(Activity main) {
        server = AppRun.server();
        AppRun.click(main, R.id.user_name);
        // Keeps the profile in person, which row, value, tapRow and pickPicture read.
        return person = AppRun.follow(main);
    }

    private View row(int i) {
        return AppRun.row((ListView) person.findViewById(R.id.userlistview), i);
    }

    private String value(int i) {
        return ((TextView) row(i).findViewById(R.id.value)).getText().toString();
    }

    private void tapRow(int i) {
        AppRun.clickRow((ListView) person.findViewById(R.id.userlistview), i);
    }

    private static <T extends View> T pop(int id) {
        // The cast to T is unchecked, so a wrong type fails only where the caller uses the view.
        // It reads the application's latest popup window, so it must follow the tap that opens
        // that popup.
        return (T) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Types into the latest DialogFragmentEdit, taps its OK. */
    static void dialogEnter(String text) {
        // Uses the latest dialog, so it must follow the tap that opens the edit dialog; setText
        // replaces typing.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.txt)).setText(text);
        AppRun.click(d.findViewById(R.id.sure));
    }

    private boolean awaitUser(final String mobile, final String field, final String value) {
        return AppRun.waitUntil(new AppRun.Check() {
            public boolean ok() {
                // Polls the server's stored user for up to 5000 ms. optString gives an empty
                // string for a missing field, so a user without the field counts as no match until
                // the value arrives.
                return value.equals(server.user(mobile).optString(field));
            }
        }, 5000);
    }

    static boolean awaitToast(final String text) {
        return AppRun.waitUntil(new AppRun.Check() {
            public boolean ok() {
                // Only the latest toast is compared, so a matching toast that was followed by
                // another does not count.
                return text.equals(getTextOfLatestToast());
            }
        }, 5000);
    }

    @Test
    public void tabShowsMobileThenNewNameAndChecksForUpdate() {
        Activity main = personalTab("13800000002", "654321");
        TextView name = AppRun.view(main, R.id.user_name);
        // With no nickname the tab shows the mobile number; after the edit and back, the same
        // TextView shows the new name.
        assertEquals("13800000002", name.getText().toString());
        AppRun.click(main, R.id.checkupdate);
        assertEquals("已经是最新版本", getTextOfLatestToast());

        profile(main);
        tapRow(1);
        dialogEnter("李 雷");
        assertEquals("李 雷", value(1));
        // The name is checked on the row at once, and on the server once the request lands.
        assertTrue(awaitUser("13800000002", "nickname", "李 雷"));
        AppRun.pressBack(person);
        assertEquals("李 雷", name.getText().toString());
    }

    @Test
    public void profileStoresSexBirthAndEmail() {
        profile(personalTab("13800000001", "123456"));
        tapRow(2);
        // The second entry of the sex list, checked below as 女.
        AppRun.clickRow((ListView) pop(R.id.poplist), 1);
        AppRun.click(pop(R.id.popconfirm));
        tapRow(3);
        ((DatePicker) pop(R.id.datePicker)).updateDate(1990, 4, 3);
        AppRun.click(pop(R.id.popconfirm));
        tapRow(4);
        dialogEnter("li.lei@example.com");

        assertEquals("女", value(2));
        assertEquals("1990-5-3", value(3));
        assertEquals("li.lei@example.com", value(4));
        assertTrue(awaitUser("13800000001", "sex", "女"));
        assertTrue(awaitUser("13800000001", "birthday", "1990-5-3"));
        assertTrue(awaitUser("13800000001", "email", "li.lei@example.com"));
    }

    @Test
    public void aNameTheServerDidNotStoreIsTakenBack() {
        profile(personalTab("13800000002", "654321"));
        // The next PUT to this nickname path answers 500, so the app shows 修改失败 and sets the row
        // back to 未设置, while the server keeps an empty nickname.
        server.answerNext("PUT /spms/app/users/13800000002/nickname/", 500, "{\"status\":500,\"description\":\"服务器错误\"}");
        tapRow(1);
        dialogEnter("李雷");
        assertTrue(awaitToast("修改失败"));
        assertEquals("未设置", value(1));
        assertEquals("", server.user("13800000002").optString("nickname"));
    }

    @Test
    public void profileRefusesEmptyNameNoSexFutureDateAndBadEmail() {
        profile(personalTab("13800000002", "654321"));
        // Earlier requests are cleared, so the final empty check covers only the four refused
        // edits.
        server.clearRequests();
        tapRow(1);
        dialogEnter("");
        assertEquals("姓名不能为空", getTextOfLatestToast());
        tapRow(2);
        // Confirms with no sex chosen.
        AppRun.click(pop(R.id.popconfirm));
        assertEquals("请选择性别", getTextOfLatestToast());
        tapRow(3);
        // Tomorrow lies in the future on whatever day the test runs.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) pop(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        AppRun.click(pop(R.id.popconfirm));
        assertEquals("出生日期无效", getTextOfLatestToast());
        tapRow(4);
        dialogEnter("a@b");
        assertEquals("Email无效", getTextOfLatestToast());

        AppRun.pass(300);
        assertTrue(server.requests().isEmpty());
        // All four rows still show 未设置, so nothing was written on the screen either.
        for (int i = 1; i <= 4; i++) {
            assertEquals("未设置", value(i));
        }
    }

    /** The phone's media store, as far as the camera Intent asks it (scan_file): the file's Uri. */
    public static class MediaStore0 extends ContentProvider {
        /**
         * Answers every call, whatever the method, with the file Uri for the path in arg under
         * EXTRA_STREAM; the other operations return null or 0.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Picks by camera (0) or gallery (1); as that app, writes a picture in one colour and hands it
     * back, to the profile the system recreated meanwhile when recreated.
     */
    private void pickPicture(int choice, File file, int color, boolean recreated) throws Exception {
        // Registered under the media store authority, so the app's calls to that authority reach
        // MediaStore0.
        Robolectric.setupContentProvider(MediaStore0.class, MediaStore.AUTHORITY);
        tapRow(0);
        AppRun.clickRow((ListView) pop(R.id.poplist), choice);
        // The request the app started for a result; its intent is used again below to deliver the
        // result.
        Intent request = shadowOf(person).getNextStartedActivityForResult().intent;
        if (recreated) {
            // person is replaced, so the result and all later row reads go to the recreated
            // profile.
            person = AppRun.recreate(person);
        }
        // For the camera, the file is the path the app put in EXTRA_OUTPUT; the gallery case
        // passes its own file.
        if (file == null) {
            file = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        }
        // A 300x200 PNG in one colour, so any crop still has that colour at its centre.
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The camera result carries no data, so the app must use its own output file; the gallery
        // result carries the picked file's Uri.
        shadowOf(person).receiveResult(request, Activity.RESULT_OK, choice == 0 ? null : new Intent().setData(Uri.fromFile(file)));
    }

    private static int centre(View v) {
        // Expects an ImageView holding a BitmapDrawable and reads the centre pixel, for example
        // (150, 100) for a 300x200 bitmap.
        Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void cameraPictureIsCroppedAndShown() throws Exception {
        Activity main = personalTab("13800000001", "123456");
        profile(main);
        pickPicture(0, null, Color.RED, false);
        Activity clip = AppRun.follow(person);
        // Confirming the crop finishes the clip screen, and back returns to the profile so its row
        // shows the picture.
        AppRun.click(clip, R.id.clip_confirm);
        AppRun.back(clip);

        assertEquals(Color.RED, centre(row(0).findViewById(R.id.icon)));
        AppRun.click(row(0).findViewById(R.id.icon));
        Activity big = AppRun.follow(person);
        assertEquals(Color.RED, centre(AppRun.view(big, R.id.iconbig)));
        // A tap on the large picture closes it.
        AppRun.click(big, R.id.iconbig);
        assertTrue(big.isFinishing());
        AppRun.back(big);
        AppRun.pressBack(person);
        // After leaving the profile, the tab's own picture is red too.
        assertEquals(Color.RED, centre(AppRun.view(main, R.id.user_icon)));
    }

    @Test
    public void galleryPictureIsCropped() throws Exception {
        profile(personalTab("13800000001", "123456"));
        pickPicture(1, new File(person.getCacheDir(), "picked.png"), Color.BLUE, false);
        Activity clip = AppRun.follow(person);
        AppRun.click(clip, R.id.clip_confirm);
        AppRun.back(clip);
        assertEquals(Color.BLUE, centre(row(0).findViewById(R.id.icon)));
    }

    @Test
    public void cameraPictureComesBackToAProfileTheSystemRecreated() throws Exception {
        profile(personalTab("13800000001", "123456"));
        pickPicture(0, null, Color.GREEN, true);
        Activity clip = AppRun.follow(person);
        AppRun.click(clip, R.id.clip_confirm);
        AppRun.back(clip);
        assertEquals(Color.GREEN, centre(row(0).findViewById(R.id.icon)));
    }

    private Activity changePassword(String oldp, String newp) {
        profile(personalTab("13800000001", "123456"));
        // Row 7 opens the password screen. Requests are cleared only after it opens, so the checks
        // see just the change.
        tapRow(7);
        Activity cp = AppRun.follow(person);
        server.clearRequests();
        enterPasswords(cp, oldp, newp);
        return cp;
    }

    private static void enterPasswords(Activity cp, String oldp, String newp) {
        AppRun.type(cp, R.id.oldp, oldp);
        AppRun.type(cp, R.id.newp, newp);
        AppRun.click(cp, R.id.btn_confirm);
    }

    @Test
    public void changedPasswordWorksAtTheNextLogin() {
        Activity cp = changePassword("123456", "abcdef");
        assertTrue(awaitToast("修改成功"));
        assertTrue(cp.isFinishing());
        AppRun.back(cp);

        // Reaching MainAty from a new launch past the splash shows that the stored account's new
        // password was accepted.
        Activity splash = AppRun.launch();
        AppRun.idleFor(1000);
        assertEquals("MainAty", AppRun.awaitNext(splash, 10000).getClass().getSimpleName());
    }

    @Test
    public void passwordChangeAnsweredByAnErrorPageSaysItFailed() {
        profile(personalTab("13800000001", "123456"));
        tapRow(7);
        Activity cp = AppRun.follow(person);
        // An HTML 502 page instead of JSON must give the failure toast, close the progress dialog
        // and keep the screen open.
        server.answerNext("POST /spms/app/users/", 502, "<html><body>502 Bad Gateway</body></html>");
        enterPasswords(cp, "123456", "abcdef");
        assertTrue(awaitToast("修改失败."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(cp.isFinishing());
    }

    @Test
    public void passwordChangeNeedsTheOldOneAndSixCharacters() {
        Activity cp = changePassword("", "abcdef");
        assertEquals("密码不能为空", getTextOfLatestToast());
        // A wrong old password is refused before any request is sent, as the final checks show;
        // the server keeps 123456.
        enterPasswords(cp, "654321", "abcdef");
        assertEquals("原密码输入错误", getTextOfLatestToast());
        // Five characters are below the 6-16 range.
        enterPasswords(cp, "123456", "abcde");
        assertEquals("请输入6-16位密码", getTextOfLatestToast());
        AppRun.pass(300);
        assertTrue(server.requests().isEmpty());
        assertEquals("123456", server.user("13800000001").optString("password"));
    }
}
