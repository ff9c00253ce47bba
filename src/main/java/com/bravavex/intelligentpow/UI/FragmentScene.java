/*
 * Shows the smart-scene screen: a list of two manual scenes that switch every eligible device on
 * or off, four shortcut tiles that open a multi-choice dialog over device lists taken from
 * FragmentDevice.devices, and a pull-to-refresh header. Running a scene flips each matching
 * device's local on/off state first and sends one PUT per device. It counts the replies still
 * pending in onflag or offflag, and when that count reaches zero the scene button is enabled
 * again; any device whose request failed is flipped back. The row maps in scenelist are shared by
 * the refresh code, the adapter's getView and the click callbacks, which all read or write each
 * row's state key.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.model.AC;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.SuperSwipeRefreshLayout;
import com.bravavex.intelligentpow.tools.ToggleButton;
import com.bravavex.intelligentpow.views.DialogFragmentMultiChoice;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class FragmentScene extends ListFragment {

    /**
     * Values of a row's action key. getView uses it to pick the row icon and to choose between a
     * toggle switch (timer, condition) and a run button (hand).
     */
    private static final int ACTION_TIMER = 0;//触发动作
    private static final int ACTION_HAND = 1;
    private static final int ACTION_CONDITION = 2;

    /**
     * Values of a row's state key. For a hand row, OFF_DOING shows the busy background and
     * disables the button while requests run, and ON_DO enables it. For a switch row, they select
     * off or on.
     */
    private static final int STATE_OFF_DOING = 0;//执行中，按钮不可用
    private static final int STATE_ON_DO = 1;//可执行


    private RelativeLayout open_layout;
    private RelativeLayout close_layout;
    private RelativeLayout power_layout;
    private RelativeLayout energy_layout;
    private Intent intent;
    private View rootView;
    /**
     * Row data backing sceneadapter. getListdate refills this same list instance, so the adapter
     * sees the new rows after notifyDataSetChanged without being rebuilt.
     */
    private List<Map<String, Object>> scenelist = new ArrayList<Map<String, Object>>();
    private Map<String, Object> map;
    private SimpleAdapter sceneadapter;
    private Devices devices;
    /**
     * Fragment tag used to find and replace a multi-choice dialog that is already shown.
     */
    private static final String MULTICHOICE = "multichoicedialog";
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView textView;
    private ImageView imageView;
    /**
     * Number of open-all requests sent but not yet answered; the run ends when a reply brings it
     * back to zero.
     */
    private int onflag;
    /**
     * Same counter for the close-all run, kept separate so the two scenes' pending requests never
     * mix.
     */
    private int offflag;
    /**
     * Set by any failed open-all request and reset when a new run starts; while true, it
     * suppresses the success toast.
     */
    private boolean onfail;
    private boolean offfail;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view re-creation, so the list data and the adapter
        // are built only the first time.
        if (rootView == null) {
            getListdate();
            initDate();
            rootView = inflater
                    .inflate(R.layout.fragmentscene, container, false);
        }

        // A cached view may still be attached to the container of an earlier creation. It has to
        // be detached before it is returned, because a view that has a parent cannot be added to
        // another.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared activity toolbar is re-titled each time this fragment becomes active, and its
        // add button is rewired to open AddScene.
        MainAty.getMyToolbar().getTitle().setText("智能场景");
        MainAty.getMyToolbar().getAdd().setBackgroundResource(R.drawable.icon_add);
        MainAty.getMyToolbar().getAdd().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getActivity(), AddScene.class);
                startActivity(intent);
            }
        });
        // These tiles are looked up through the activity, which works only once this fragment's
        // view is attached; that is why this happens in onActivityCreated rather than
        // onCreateView.
        open_layout = (RelativeLayout) getActivity().findViewById(R.id.open_layout);
        close_layout = (RelativeLayout) getActivity().findViewById(R.id.close_layout);
        power_layout = (RelativeLayout) getActivity().findViewById(R.id.power_layout);
        energy_layout = (RelativeLayout) getActivity().findViewById(R.id.energy_layout);
        open_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile checks its device list first: an empty list gives a toast instead of
                // an empty dialog.
                if (FragmentDevice.devices.getOpenList().size() == 0) {
                    Toast.makeText(getActivity(), "没有需要打开的设备", Toast.LENGTH_SHORT).show();
                } else {
                    showMultiChoiceDialog(DialogFragmentMultiChoice.MULTI_OPEN, FragmentDevice.devices.getOpenList());
                }
            }
        });
        close_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentDevice.devices.getCloseList().size() == 0) {
                    Toast.makeText(getActivity(), "没有需要关闭的设备", Toast.LENGTH_SHORT).show();
                } else {
                    showMultiChoiceDialog(DialogFragmentMultiChoice.MULTI_CLOSE, FragmentDevice.devices.getCloseList());
                }
            }
        });
        power_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the power and energy tiles draw on getEnergyList; only the dialog type
                // differs.
                if (FragmentDevice.devices.getEnergyList().size() == 0) {
                    Toast.makeText(getActivity(), "没有支持功率统计的设备", Toast.LENGTH_SHORT).show();
                } else {
                    showMultiChoiceDialog(DialogFragmentMultiChoice.MULTI_POWER, FragmentDevice.devices.getEnergyList());
                }
            }
        });
        energy_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FragmentDevice.devices.getEnergyList().size() == 0) {
                    Toast.makeText(getActivity(), "没有支持电量统计的设备", Toast.LENGTH_SHORT).show();
                } else {
                    showMultiChoiceDialog(DialogFragmentMultiChoice.MULTI_ENERGY, FragmentDevice.devices.getEnergyList());
                }
            }
        });

        swipeRefreshLayout = (SuperSwipeRefreshLayout) getActivity().findViewById(R.id.swipe_refresh_scene);
        // The header must be created before the listener can run, because createHeaderView sets
        // progressBar, textView and imageView, which the callbacks below use.
        swipeRefreshLayout.setHeaderView(createHeaderView());
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Rebuilds the two fixed rows, which also resets every row's state to ON_DO, then
                // switches the header to its busy look.
                getListdate();
                textView.setText("正在刷新");
                imageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // After a 300 ms delay, the adapter is told the data changed, and the refresh
                // indicator and progress bar are hidden.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sceneadapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 300);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // When enable is true, the header shows the release-to-refresh text with the arrow
                // turned 180 degrees. When it is false, it shows the pull-down text with the arrow
                // upright.
                progressBar.setVisibility(View.GONE);
                textView.setText(enable ? "松开刷新" : "下拉刷新");
                imageView.setImageResource(R.drawable.down_arrow);
                imageView.setVisibility(View.VISIBLE);
                imageView.setRotation(enable ? 180 : 0);
            }
        });

    }

    /**
     * Opens the multi-choice dialog of the given type over list. Any dialog with the same tag is
     * removed in the same transaction that shows the new one, so only one is on screen. The type
     * goes into the arguments under key type, and the list as an Integer list under key list.
     */
    private void showMultiChoiceDialog(int type, ArrayList list) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(MULTICHOICE);
        if (fragment != null) {
            ft.remove(fragment);
        }
        DialogFragmentMultiChoice dialogFragmentMultiChoice = new DialogFragmentMultiChoice();
        //给fragment传递参数
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putIntegerArrayList("list", list);
        dialogFragmentMultiChoice.setArguments(bundle);
        dialogFragmentMultiChoice.show(ft, MULTICHOICE);
    }

    /**
     * Inflates the refresh header and stores its progress bar, text and arrow in fields for the
     * refresh callbacks. swipeRefreshLayout must already be set, because its context is used for
     * inflating.
     */
    private View createHeaderView() {
        View view = LayoutInflater.from(swipeRefreshLayout.getContext()).inflate(R.layout.layout_head, null);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        textView = (TextView) view.findViewById(R.id.text_view);
        textView.setText("正在刷新");
        imageView = (ImageView) view.findViewById(R.id.image_view);
        // The progress bar shows only if a refresh is already running; otherwise the header starts
        // with just the text and the arrow.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Rebuilds scenelist with exactly two hand rows in the ready state. The run button's handler
     * treats position 0 as open-all and position 1 as close-all, so this order must be kept. Each
     * row needs action and state keys, because getView unboxes both as Integer.
     */
    private void getListdate() {
        scenelist.clear();
        map = new HashMap<String, Object>();
        map.put("name", "打开所有设备");
        map.put("action", ACTION_HAND);
        map.put("state", STATE_ON_DO);
        scenelist.add(map);
        map = new HashMap<String, Object>();
        map.put("name", "关闭所有设备");
        map.put("action", ACTION_HAND);
        map.put("state", STATE_ON_DO);
        scenelist.add(map);
    }

    private void initDate() {
        // Keeps the device collection that the scene runs walk. It is the object
        // FragmentDevice.devices refers to when the adapter is created, so a later reassignment of
        // that static field is not seen here.
        devices = FragmentDevice.devices;
        onflag = 0;
        offflag = 0;
        onfail = false;
        offfail = false;
        // SimpleAdapter fills only the scene name, from the name key; getView sets the icon,
        // switch and button by hand.
        sceneadapter = new SimpleAdapter(getActivity(), scenelist, R.layout.adp_scene, new String[]{"name"}, new int[]{R.id.scene_name}) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The row view itself is disabled; interaction goes through its switch and run
                // button.
                view.setEnabled(false);
                ImageView icon = (ImageView) view.findViewById(R.id.scene_icon);
                final ToggleButton scene_switch = (ToggleButton) view.findViewById(R.id.scene_switch);
                final Button scene_do = (Button) view.findViewById(R.id.scene_do);
                // The action key selects which control the row shows, and the state key then sets
                // that control; an unknown value hides the control.
                switch ((Integer) scenelist.get(position).get("action")) {
                    case ACTION_TIMER:
                        icon.setImageResource(R.drawable.action_timer);
                        scene_switch.setVisibility(View.VISIBLE);
                        scene_do.setVisibility(View.INVISIBLE);
                        switch ((Integer) scenelist.get(position).get("state")) {
                            case STATE_OFF_DOING:
                                scene_switch.setToggleOff(false);
                                break;
                            case STATE_ON_DO:
                                scene_switch.setToggleOn(false);
                                break;
                            default:
                                scene_switch.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    case ACTION_HAND:
                        icon.setImageResource(R.drawable.action_hand);
                        scene_switch.setVisibility(View.INVISIBLE);
                        scene_do.setVisibility(View.VISIBLE);
                        switch ((Integer) scenelist.get(position).get("state")) {
                            case STATE_OFF_DOING:
                                scene_do.setBackgroundResource(R.drawable.bg_doing);
                                scene_do.setEnabled(false);
                                break;
                            case STATE_ON_DO:
                                scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                scene_do.setEnabled(true);
                                break;
                            default:
                                scene_do.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    case ACTION_CONDITION:
                        icon.setImageResource(R.drawable.action_condition);
                        scene_switch.setVisibility(View.VISIBLE);
                        scene_do.setVisibility(View.INVISIBLE);
                        switch ((Integer) scenelist.get(position).get("state")) {
                            case STATE_OFF_DOING:
                                scene_switch.setToggleOff(false);
                                break;
                            case STATE_ON_DO:
                                scene_switch.setToggleOn(false);
                                break;
                            default:
                                scene_switch.setVisibility(View.INVISIBLE);
                                break;
                        }
                        break;
                    default:
                        scene_switch.setVisibility(View.INVISIBLE);
                        scene_do.setVisibility(View.INVISIBLE);
                        break;
                }
                // Toggle changes are written back to the row's state, so the switch shows the same
                // position when the row view is bound again.
                scene_switch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
                    @Override
                    public void onToggle(boolean on) {
                        if (on) {
                            scenelist.get(position).put("state", STATE_ON_DO);
                        } else {
                            scenelist.get(position).put("state", STATE_OFF_DOING);
                        }
                    }
                });

                // Runs the row's scene. The row is marked OFF_DOING and the button is disabled at
                // once. The state is stored in the map so that a rebound view also shows busy
                // until the run ends.
                scene_do.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scenelist.get(position).put("state", STATE_OFF_DOING);
                        scene_do.setBackgroundResource(R.drawable.bg_doing);
                        scene_do.setEnabled(false);
                        // Open-all run. A device qualifies when it has an on/off switch, is online
                        // and is off. Each qualifying device is flipped locally, counted in onflag
                        // and sent its own request, and the last reply restores the button.
                        // Example: with three qualifying devices, onflag goes to 3. If the second
                        // reply fails, that device is flipped back and onfail is set. When the
                        // third reply brings onflag to 0, the button is re-enabled without the
                        // success toast.
                        if (position==0){
                            onfail=false;
                            // 在线且处于关闭状态的设备逐个打开
                            for (int i = 0; i < devices.getCount(); i++) {
                                if (devices.getDevice(i).hasOnoff()&&devices.getDevice(i).getStatus()==Device.ONLINE&&devices.getDevice(i).getOnoff()==Device.OFF) {
                                    onflag++;
                                    // The device is copied into a final local so that the
                                    // callbacks can flip it back; the loop index cannot be
                                    // captured.
                                    final Device device = devices.getDevice(i);
                                    // The local state is flipped before the request is built, so
                                    // the putOnoff branch sends the flipped value read back
                                    // through getOnoff().
                                    devices.getDevice(i).setOnoff();
                                    // AC plugs are sent through putPlug_AC with the full set of AC
                                    // settings from getAc(); other devices get a plain on/off
                                    // request.
                                    if (devices.getDevice(i).getType()== Device.Plug_AC){
                                        AC ac=devices.getDevice(i).getAc();
                                        HttpRestClient.put(HttpAPI.putPlug_AC(devices.getDevice(i).getMac(), ac.getModDeviceType(), ac.getMode(), ac.getTemp(), ac.getUpdown(), ac.getWind(), ac.getOnoff()), new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                // Each reply lowers the pending count. Only the
                                                // reply that brings it to zero ends the run: it
                                                // shows success if no request failed and restores
                                                // the ready state.
                                                onflag--;
                                                if (onflag==0){
                                                    if (onfail==false){
                                                        Toast.makeText(scene_do.getContext(), "执行成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                onflag--;
                                                // The device kept its state, so the local switch is
                                                // taken back.
                                                device.setOnoff();
                                                // onfail stays true for the rest of this run, so the
                                                // success toast is withheld even if later replies
                                                // succeed.
                                                onfail=true;
                                                if (onflag==0){
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            // A reply that is not JSON (e.g. an error page) fails the same way.
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                            }
                                        });
                                    }else {
                                        // For non-AC devices, the request carries the MAC, the
                                        // flipped on/off value and the device type.
                                        HttpRestClient.put(HttpAPI.putOnoff(devices.getDevice(i).getMac(),devices.getDevice(i).getOnoff(),devices.getDevice(i).getType()), new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                onflag--;
                                                if (onflag==0){
                                                    if (onfail==false){
                                                        Toast.makeText(scene_do.getContext(), "执行成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                onflag--;
                                                device.setOnoff();
                                                onfail=true;
                                                if (onflag==0){
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            // A reply that is not JSON (e.g. an error page) fails the same way.
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                            }
                                        });
                                    }
                                }
                            }
                            // Zero after the loop means no device qualified and no request was
                            // sent, so the button is restored right away with a toast.
                            if (onflag==0){
                                Toast.makeText(getActivity(), "没有要打开的设备", Toast.LENGTH_SHORT).show();
                                scenelist.get(position).put("state", STATE_ON_DO);
                                scene_do.setEnabled(true);
                                scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                            }
                        }
                        // Close-all run, the mirror of open-all. It picks online devices that are
                        // on, counts them in offflag and records failures in offfail. The button
                        // is restored when offflag returns to zero.
                        if (position==1){
                            offfail=false;
                            // 在线且处于打开状态的设备逐个关闭
                            for (int i = 0; i < devices.getCount(); i++) {
                                if (devices.getDevice(i).hasOnoff()&&devices.getDevice(i).getStatus()==Device.ONLINE&&devices.getDevice(i).getOnoff()==Device.ON) {
                                    offflag++;
                                    final Device device = devices.getDevice(i);
                                    devices.getDevice(i).setOnoff();
                                    if (devices.getDevice(i).getType()== Device.Plug_AC){
                                        AC ac=devices.getDevice(i).getAc();
                                        HttpRestClient.put(HttpAPI.putPlug_AC(devices.getDevice(i).getMac(), ac.getModDeviceType(), ac.getMode(), ac.getTemp(), ac.getUpdown(), ac.getWind(), ac.getOnoff()), new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                offflag--;
                                                if (offflag==0){
                                                    if (offfail==false){
                                                        Toast.makeText(scene_do.getContext(), "执行成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                offflag--;
                                                device.setOnoff();
                                                // A failed close flips the device back to on and
                                                // marks this run as failed.
                                                offfail=true;
                                                if (offflag==0){
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            // A reply that is not JSON (e.g. an error page) fails the same way.
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                            }
                                        });
                                    }else {
                                        HttpRestClient.put(HttpAPI.putOnoff(devices.getDevice(i).getMac(),devices.getDevice(i).getOnoff(),devices.getDevice(i).getType()), new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                offflag--;
                                                if (offflag==0){
                                                    if (offfail==false){
                                                        Toast.makeText(scene_do.getContext(), "执行成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                offflag--;
                                                device.setOnoff();
                                                offfail=true;
                                                if (offflag==0){
                                                    scenelist.get(position).put("state", STATE_ON_DO);
                                                    scene_do.setEnabled(true);
                                                    scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                                                }
                                            }

                                            // A reply that is not JSON (e.g. an error page) fails the same way.
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                                            }
                                        });
                                    }
                                }
                            }
                            // No device was both on and online, so nothing was sent and the button
                            // is re-enabled at once.
                            if (offflag==0){
                                Toast.makeText(getActivity(), "没有要关闭的设备", Toast.LENGTH_SHORT).show();
                                scenelist.get(position).put("state", STATE_ON_DO);
                                scene_do.setEnabled(true);
                                scene_do.setBackgroundResource(R.drawable.bg_editbottom);
                            }
                        }
                    }
                });
                return view;
            }
        };
        // The adapter is attached only here; later refreshes reuse it through
        // notifyDataSetChanged.
        setListAdapter(sceneadapter);
    }
}
