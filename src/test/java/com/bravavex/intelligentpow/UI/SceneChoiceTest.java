/*
 * Tests the four shortcuts of the scenes tab (open, close, power and energy) and the multi-choice
 * dialog they share. Each shortcut lists only the devices that fit it, or toasts and shows no
 * dialog when none fit. The dialog checks its boxes through row taps and select-all, which keep
 * each other in step. Confirming either switches the chosen devices on the server, which
 * awaitOnOff polls, or starts PowerAty or EnergyAty with the chosen macs. The helpers read the
 * dialog by its fragment tag and rebuild each row from the adapter, so they see its current state.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.standin.AppRun;
import com.bravavex.intelligentpow.standin.SpmsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.bravavex.intelligentpow.UI.AddDeviceLanTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scenes tab's four shortcuts and their multi-choice dialog. */
@RunWith(RobolectricTestRunner.class)
public class SceneChoiceTest {

    @After
    public void stop() {
        // Ends the server and app that SceneTest.scenes or startServer started for the test.
        AppRun.shutdown();
    }

    @Test
    public void closeAndOpenSwitchTheChosenDevices() {
        Activity main = SceneTest.scenes("13800000001", "123456");
        // The server that scenes started, read back so the test can see device states.
        SpmsServer server = AppRun.server();
        AppRun.click(main, R.id.open_layout);              // every switchable device is on
        assertEquals("没有需要打开的设备", ShadowToast.getTextOfLatestToast());
        // A shortcut that toasts must not leave a dialog behind.
        assertNull(dialog(main));

        AppRun.click(main, R.id.close_layout);
        View d = dialog(main).getView();
        assertEquals("请选择需要关闭的设备", text(d, R.id.title));
        ListView list = (ListView) d.findViewById(R.id.multichoiceList);
        // Only devices that are on are offered for closing, listed in list order.
        assertEquals("客厅空调|卧室空调|会议室空调面板|饮水机插座", names(list));
        // Confirming with nothing checked is refused with a toast, and the dialog stays open.
        AppRun.click(d.findViewById(R.id.sure));
        assertEquals("请至少选择一个设备", ShadowToast.getTextOfLatestToast());

        CheckBox all = (CheckBox) d.findViewById(R.id.selectall);
        AppRun.click(all);
        assertEquals("1111", checks(list));
        clickRow(list, 1);
        // Unchecking one row also clears select-all, and checking it again sets select-all back.
        assertEquals("1011", checks(list));
        assertFalse(all.isChecked());
        clickRow(list, 1);
        assertTrue(all.isChecked());
        AppRun.click(all);
        // Select-all works in both directions: tapping it while checked clears every row.
        assertEquals("0000", checks(list));
        clickRow(list, 1);                                  // an AC socket and a panel
        clickRow(list, 2);
        assertEquals("0110", checks(list));

        CheckBox group = (CheckBox) d.findViewById(R.id.savegroup);
        group.performClick();                               // a tap; the box has no click listener
        AppRun.idle();
        TextView name = (TextView) d.findViewById(R.id.txt);
        // Ticking save-as-group shows the name field, and confirming then requires a name.
        assertEquals(View.VISIBLE, name.getVisibility());
        AppRun.click(d.findViewById(R.id.sure));
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("客厅");
        AppRun.click(d.findViewById(R.id.sure));
        // Only the two chosen devices are switched off; the server polls wait up to 10000 ms each.
        assertTrue(awaitOnOff(server, "5CCF7F000301", 0));
        assertTrue(awaitOnOff(server, "5CCF7F000401", 0));
        assertEquals(1, server.device("5CCF7F000201").optInt("onOff"));
        assertEquals(1, server.device("5CCF7F000601").optInt("onOff"));
        // After a confirm that is accepted, the dialog is gone.
        assertNull(dialog(main));

        AppRun.click(main, R.id.open_layout);               // the two closed ones
        d = dialog(main).getView();
        list = (ListView) d.findViewById(R.id.multichoiceList);
        assertEquals("卧室空调|会议室空调面板", names(list));
        AppRun.click(d.findViewById(R.id.selectall));
        AppRun.click(d.findViewById(R.id.sure));
        assertTrue(awaitOnOff(server, "5CCF7F000301", 1));
        assertTrue(awaitOnOff(server, "5CCF7F000401", 1));
    }

    @Test
    public void powerAndEnergyOpenTheirScreensWithTheChosen() {
        Activity main = SceneTest.scenes("13800000001", "123456");
        AppRun.click(main, R.id.power_layout);
        View d = dialog(main).getView();
        assertEquals("请选择需要功率统计的设备", text(d, R.id.title));
        ListView list = (ListView) d.findViewById(R.id.multichoiceList);
        // Only three devices are offered for power statistics.
        assertEquals("客厅空调|卧室空调|饮水机插座", names(list));
        clickRow(list, 1);
        clickRow(list, 2);
        AppRun.click(d.findViewById(R.id.sure));
        Intent power = shadowOf(main).getNextStartedActivity();
        assertEquals(PowerAty.class.getName(), power.getComponent().getClassName());
        // The chosen macs go to PowerAty as one JSON array string in the list's row order.
        assertEquals("[\"5CCF7F000301\",\"5CCF7F000601\"]", power.getStringExtra("macs"));

        AppRun.click(main, R.id.energy_layout);
        d = dialog(main).getView();
        assertEquals("请选择需要电量统计的设备", text(d, R.id.title));
        AppRun.click(d.findViewById(R.id.selectall));
        AppRun.click(d.findViewById(R.id.sure));
        Intent energy = shadowOf(main).getNextStartedActivity();
        assertEquals(EnergyAty.class.getName(), energy.getComponent().getClassName());
        // Select-all passes every offered device, in row order, to EnergyAty.
        assertEquals("[\"5CCF7F000201\",\"5CCF7F000301\",\"5CCF7F000601\"]", energy.getStringExtra("macs"));
    }

    @Test
    public void shortcutsWithNoFittingDeviceToast() {
        // The server is started before scenes so the field changes below are in place when the app
        // first loads its devices.
        SpmsServer server = AppRun.startServer();
        // the shared user's one device: a plain socket, offline
        server.setField("5CCF7F000201", "type", 5);
        server.setField("5CCF7F000201", "operStatus", 0);
        Activity main = SceneTest.scenes("13800000002", "654321");
        // Each shortcut id paired with the toast it must show when no device fits.
        String[][] toasts = {{"open_layout", "没有需要打开的设备"}, {"close_layout", "没有需要关闭的设备"},
                {"power_layout", "没有支持功率统计的设备"}, {"energy_layout", "没有支持电量统计的设备"}};
        for (String[] t : toasts) {
            AppRun.click(main, AppRun.id(t[0]));
            assertEquals(t[1], ShadowToast.getTextOfLatestToast());
            assertNull(dialog(main));
        }
    }

    private static DialogFragment dialog(Activity main) {
        // Null when no multi-choice dialog was added.
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("multichoicedialog");
    }

    /** A tap on the dialog's row i (the whole row takes the tap). */
    private static void clickRow(ListView list, int i) {
        AppRun.click(AppRun.row(list, i));
    }

    private static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(i > 0 ? "|" : "").append(text(rowView(list, i), R.id.itemname));
        }
        return s.toString();
    }

    /** Each row's box as the list draws it now: 1 checked, 0 not. */
    private static String checks(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(((CheckBox) rowView(list, i).findViewById(R.id.itemcheckbox)).isChecked() ? 1 : 0);
        }
        return s.toString();
    }

    private static View rowView(ListView list, int i) {
        // No convertView is passed, so the adapter builds a new row from its current data and any
        // change since the last draw shows up.
        return list.getAdapter().getView(i, null, list);
    }

    private static boolean awaitOnOff(final SpmsServer server, final String mac, final int onOff) {
        // Polls the server's onOff for the device for up to 10000 ms.
        return AppRun.waitUntil(new AppRun.Check() {
            @Override
            public boolean ok() {
                return server.device(mac).optInt("onOff") == onOff;
            }
        }, 10000);
    }
}
