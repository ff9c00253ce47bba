/*
 * Lets the user pick several devices from a list and then either toggles their power or opens the
 * power or energy statistics screen for them, chosen by the "type" argument. The "list" argument
 * holds integer device indices into the shared FragmentDevice.devices collection. boos is a
 * parallel list of checked flags, one per index. The row adapter, the select-all box and
 * getCheckedItem() all read and write these flags. The confirm button checks that something is
 * selected, plus a group name if "save group" is ticked, then calls gotoType(), which acts on the
 * checked devices and closes the dialog.
 */
package com.bravavex.intelligentpow.views;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.UI.EnergyAty;
import com.bravavex.intelligentpow.UI.FragmentDevice;
import com.bravavex.intelligentpow.UI.PowerAty;
import com.bravavex.intelligentpow.model.AC;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialogFragmentMultiChoice extends DialogFragment {

    private TextView title;
    private ListView listView;
    private CheckBox selectall;
    private CheckBox savegroup;
    private EditText txt;
    private Button sure;
    private Button undo;
    private Window window;
    private WindowManager.LayoutParams wlp;
    /**
     * Device indices from the arguments; position i in this list pairs with position i in boos.
     */
    private ArrayList list;
    /**
     * Checked flags kept in step with list; every entry starts false in onCreate, so nothing is
     * preselected.
     */
    private ArrayList boos = new ArrayList();
    private CheckAdapter checkAdapter;
    private Devices devices;
    /**
     * Values of the "type" argument; they choose both the title text and the action gotoType()
     * takes.
     */
    public static final int MULTI_CLOSE = 0;
    public static final int MULTI_OPEN = 1;
    public static final int MULTI_POWER = 2;
    public static final int MULTI_ENERGY = 3;

    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The list is read here, before any view exists, because the adapter and flags built below
        // depend on its size.
        list = getArguments().getIntegerArrayList("list");
        for (int i = 0; i < list.size(); i++) {
            boos.add(false);
        }
        checkAdapter = new CheckAdapter(getActivity(), list);
        devices = FragmentDevice.devices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.dialog_fragment_multichoice, container);
        title = (TextView) view.findViewById(R.id.title);
        listView = (ListView) view.findViewById(R.id.multichoiceList);
        selectall = (CheckBox) view.findViewById(R.id.selectall);
        savegroup = (CheckBox) view.findViewById(R.id.savegroup);
        txt = (EditText) view.findViewById(R.id.txt);
        sure = (Button) view.findViewById(R.id.sure);
        undo = (Button) view.findViewById(R.id.undo);
        switch (getArguments().getInt("type")) {
            case MULTI_CLOSE:
                title.setText("请选择需要关闭的设备");
                break;
            case MULTI_OPEN:
                title.setText("请选择需要打开的设备");
                break;
            case MULTI_POWER:
                title.setText("请选择需要功率统计的设备");
                break;
            case MULTI_ENERGY:
                title.setText("请选择需要电量统计的设备");
                break;
        }
        listView.setAdapter(checkAdapter);
        listView.setItemsCanFocus(true);
        // A click listener rather than a checked-change listener is used, so the rows' calls to
        // selectall.setChecked() do not trigger it and reset every flag.
        selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectall.isChecked()) {
                    for (int i = 0; i < list.size(); i++) {
                        boos.set(i, true);
                    }
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        boos.set(i, false);
                    }
                }
                checkAdapter.notifyDataSetChanged();
            }
        });

        savegroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    txt.setVisibility(View.VISIBLE);

                } else {
                    txt.setVisibility(View.GONE);
                    // Unticking "save group" hides the name field and also closes the keyboard
                    // that may still be attached to it.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(txt.getWindowToken(), 0);
                }
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group name must be non-empty when "save group" is ticked, but in both paths
                // the action that runs comes from gotoType().
                if (getCheckedItem().size() == 0) {
                    Toast.makeText(getActivity(), "请至少选择一个设备", Toast.LENGTH_SHORT).show();
                } else {

                    if (savegroup.isChecked()) {
                        String groupname = txt.getText().toString().trim();
                        if (groupname.isEmpty()) {
                            Toast.makeText(getActivity(), "分组名称不能为空", Toast.LENGTH_SHORT).show();
                        } else {
                            LogUtil.v("eeeeeeeeeeeee", groupname);
                            gotoType();
                        }
                    } else {
                        gotoType();
                    }
                }
            }
        });

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * MULTI_CLOSE and MULTI_OPEN run the same toggle, so the type only changes the log text. The
     * statistics types pass the selected devices' MACs as a JSON array string under "macs", for
     * example ["mac7","mac9"]. Every type ends by dismissing the dialog.
     */
    private void gotoType() {
        switch (getArguments().getInt("type")) {
            case MULTI_CLOSE:
                setMultiOnoff();
                LogUtil.v("eeeeeeeeeeeee", "关闭：" + getCheckedItem());
                break;
            case MULTI_OPEN:
                setMultiOnoff();
                LogUtil.v("eeeeeeeeeeeee", "打开：" + getCheckedItem());
                break;
            case MULTI_POWER:
                intent = new Intent(getActivity(), PowerAty.class);
                JSONArray powerMacs = new JSONArray();
                for (int i = 0; i < getCheckedItem().size(); i++) {
                    powerMacs.put(devices.getDevice((int) getCheckedItem().get(i)).getMac());
                }
                intent.putExtra("macs", powerMacs.toString());
                startActivity(intent);
                break;
            case MULTI_ENERGY:
                intent = new Intent(getActivity(), EnergyAty.class);
                JSONArray energyMacs = new JSONArray();
                for (int i = 0; i < getCheckedItem().size(); i++) {
                    energyMacs.put(devices.getDevice((int) getCheckedItem().get(i)).getMac());
                }
                intent.putExtra("macs", energyMacs.toString());
                startActivity(intent);
                break;
        }
        dismiss();

    }

    private void setMultiOnoff() {
        // Each selected device's state is changed locally before its request is sent; the handler
        // built per device then rolls the change back if the request fails.
        for (int i = 0; i < getCheckedItem().size(); i++) {
            devices.getDevice((int) getCheckedItem().get(i)).setOnoff();
            final Device device = devices.getDevice((int) getCheckedItem().get(i));
            // AC plugs send their full AC settings in the request; every other device type sends
            // only its on/off state and type.
            if (device.getType() == Device.Plug_AC) {
                AC ac = device.getAc();
                HttpRestClient.put(HttpAPI.putPlug_AC(device.getMac(), ac.getModDeviceType(), ac.getMode(), ac.getTemp(), ac.getUpdown(), ac.getWind(), ac.getOnoff()), jsonHttpResponseHandler(device));
            } else {
                HttpRestClient.put(HttpAPI.putOnoff(device.getMac(), device.getOnoff(), device.getType()), jsonHttpResponseHandler(device));
            }
        }
    }

    /**
     * The state changed by setOnoff() stays when the request succeeds; when it fails the device
     * kept its state, so the change is taken back.
     */
    private JsonHttpResponseHandler jsonHttpResponseHandler(final Device device) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                device.setOnoff();
            }

            // A reply that is not JSON (e.g. an error page) fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
    }


    /**
     * Rebuilt from the flags on each call, so loops calling it repeatedly always see the current
     * selection. For example, list [4, 7, 9] with flags [false, true, true] gives [7, 9].
     */
    public ArrayList getCheckedItem() {
        ArrayList checkedItem = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            if ((Boolean) boos.get(i)) {
                checkedItem.add(list.get(i));
            }
        }
        return checkedItem;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Placed in onResume because the dialog's window exists only once the dialog is showing;
        // it is pinned to the bottom at full width.
        window = getDialog().getWindow();
        wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        window.setWindowAnimations(R.style.popWindow_animation);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

    /**
     * Shows one row per device index, named from the shared devices collection, with its checkbox
     * taken from boos. A new row is inflated on every call and all state lives in boos, so rows
     * never carry stale check marks.
     */
    public class CheckAdapter extends BaseAdapter {

        List list = null;
        Context context = null;

        public CheckAdapter(Context _context, List _list) {
            list = _list;
            context = _context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_multichoice_item, null);
            final TextView itemName = (TextView) v.findViewById(R.id.itemname);
            final CheckBox itemCheckBox = (CheckBox) v.findViewById(R.id.itemcheckbox);
            itemName.setText(devices.getDevice((Integer) list.get(position)).getName());
            if ((Boolean) boos.get(position)) {
                itemCheckBox.setChecked(true);
            } else {
                itemCheckBox.setChecked(false);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tap flips its flag. Unchecking always clears select-all; checking
                    // ticks select-all only once every row is checked.
                    if ((Boolean) boos.get(position)) {
                        boos.set(position, false);
                        selectall.setChecked(false);
                    } else {
                        boos.set(position, true);
                        if (getCheckedItem().size() == getCount()) {
                            selectall.setChecked(true);
                        }
                    }
                    // Redraws the list so the row's checkbox matches the updated flag.
                    CheckAdapter.this.notifyDataSetChanged();
                }
            });
            return v;
        }
    }


}
