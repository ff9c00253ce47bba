/*
 * Shows and controls one smart plug taken from FragmentDevice.devices by the 1-based "position"
 * extra. Tapping the switch changes the view at once and sends a command 300 ms later, and buttons
 * open power and energy charts. Admins can share the plug by phone number. State comes from a GET
 * whose reply schedules the next GET a second later, so polling is a chain of calls rather than a
 * timer. The counters threads and getflag keep fetch replies from overwriting the view while a
 * command is pending, and the last command reply starts a fresh GET.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.BottomPopView;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused,deprecation")
public class OnOffPlug extends AppCompatActivity {
    /**
     * Read from FragmentDevice.devices at index position-1, then updated by setDevice from each
     * fetch reply and by setOnoff on each click.
     */
    private Device          device;
    private MyToolbar       myToolbar;
    private ImageView       onoff_switch;
    private RelativeLayout  onoff_view,chart_view;
    private TextView        offline;
    private Intent          intent;
    private BottomPopView   bottomPopView;    // 自定义底部弹出框
    private Button dianliang,gonglv;
    /**
     * Each fetch reply is parsed into this list; a count of zero means the server no longer
     * returns the device.
     */
    private Devices devices = new Devices();

    // The delayed switch commands and refreshes run on the main thread, as the clicks and replies
    // that share their counters do.
    private Handler handler = new Handler();    //延迟指令时间单位ms
    /**
     * Delay in ms before a switch command is sent; a click that comes within it replaces the one
     * before.
     */
    private static final int UPLOAD_TIME = 300;
    /**
     * Delay in ms between a handled fetch reply and the next fetch.
     */
    private static final int FLASH_TIME = 1000;
    private Runnable task;
    /**
     * threads counts switch clicks not yet sent plus switch commands still awaiting a reply;
     * refreshflag numbers the latest scheduled refresh, so older refresh runnables do nothing.
     */
    private int threads,refreshflag;
    /**
     * getflag counts state GETs in flight; switch_flag numbers the clicks in the current burst and
     * goes back to 0 when that burst's command is sent.
     */
    private int getflag,switch_flag;
    /**
     * False between onPause and onResume; while false, refreshPlug schedules nothing and a pending
     * refresh is skipped.
     */
    private Boolean isResume;
    /**
     * Fragment tag used to find and replace an open share dialog.
     */
    private static final String EDIT_SHARE_NUM = "editsharedialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoffplug);
        //接受FragDevice初始化好的一个devices，保证静态量存在，否则提示设备不存在
        if(FragmentDevice.devices!=null && FragmentDevice.devices.getCount()>getIntent().getExtras().getInt("position")-1
                ) {
            // The position extra is 1-based: position 3 reads index 2, which the check above
            // admits only when the list holds at least 3 devices.
            device = FragmentDevice.devices.getDevice(getIntent().getExtras().getInt("position")-1);
            initDate();
            initViews();
            // setViews in initViews has already drawn the state held in the list, so the first
            // fetch comes one second after opening.
            refreshPlug();
        }else{
            Toast.makeText(OnOffPlug.this, R.string.device_non_existent, Toast.LENGTH_SHORT).show();
            // Result 200 marks this not-found case; every other exit from this screen returns 100.
            setResult(200);
            finish();
        }
    }


    private void initDate() {
        isResume = true;
        refreshflag = 0;
        threads = 0;
        getflag = 0;
        switch_flag = 0;
        jsonHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Each reply closes one GET. The reply is used only when no other GET is in flight
                // and no switch command is pending or unanswered, so a status read before a click
                // cannot undo the switch shown on screen.
                getflag--;
                if(getflag == 0 && threads == 0){
                    devices.setDevices(response);
                    if(devices.getCount()==0){
                        // The server no longer has the device, so it is also removed from the
                        // shared list at the index it was read from.
                        FragmentDevice.devices.getDevices().remove(getIntent().getExtras().getInt("position") - 1);
                        Toast.makeText(OnOffPlug.this, R.string.device_non_existent, Toast.LENGTH_SHORT).show();
                        setResult(100);
                        finish();
                    }else {
                        LogUtil.v("Bravavex",response.toString());
                        device.setDevice(devices.getJsonDevice());
                        setViews();
                        refreshPlug();                                          //信息更新完毕后进行下一次刷新
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                getflag--;
                if(getflag == 0 && threads == 0){
                    LogUtil.v("Bravavex","get PLUG fail!!!!!!");
                    // The device is marked as not fetched and redrawn, and polling goes on as
                    // after a success.
                    device.setNetFailStatus();
                    setViews();
                    refreshPlug();
                }
            }

            // A reply that is not JSON (e.g. an error page) fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
        onoffHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.v("Bravavex",response.toString());
                // Success and failure both close one command; the screen is then set from the next
                // fetch, not from this reply.
                afterThreads();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // 处理异常结果
                LogUtil.v("Bravavex","onoff fail!!!");
                afterThreads();
            }

            // A reply that is not JSON (e.g. an error page) fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
    }

    // 1.获取设备信息的响应处理 ->2.开关指令的响应处理
    private JsonHttpResponseHandler  jsonHttpResponseHandler, onoffHttpResponseHandler;

    // 重写后退键，返回上一层
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
//判断按下的是不是back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(100);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause(){
        super.onPause();
        isResume = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // isResume is still true on the first onResume after onCreate, which has already started
        // polling, so polling restarts here only after a pause.
        if(!isResume){
            isResume = true;
            // If a GET or command is still open, its reply restarts the chain instead.
            if(threads==0&&getflag==0) getPlug();
        }
    }

    //初始化控件和监听
    private void initViews() {
        myToolbar = new MyToolbar(OnOffPlug.this);
        myToolbar.getTitle().setText(device.getName());
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(100);
                finish();
            }
        });
        // Only admins get the share action in the toolbar.
        if(device.getOwner()==Device.ADMIN) {
            myToolbar.getAdd().setBackgroundResource(R.drawable.ic_action_share);
            myToolbar.getAdd().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEditDialog();
                }
            });
        }
        onoff_view = (RelativeLayout)findViewById(R.id.onoff_view);
        offline = (TextView) findViewById(R.id.offline);
        onoff_switch = (ImageView)findViewById(R.id.onoff_switch);
        // The switch becomes a centred square half the screen width; for a width of 1080 it is 540
        // by 540.
        ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(onoff_switch.getLayoutParams());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
        layoutParams.height = AppConfig.getInstance().getWidth() / 2;
        layoutParams.width = AppConfig.getInstance().getWidth() / 2;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        onoff_switch.setLayoutParams(layoutParams);
        onoff_switch.setOnClickListener(switchListener);
        chart_view = (RelativeLayout)findViewById(R.id.chart_view);
        gonglv = (Button)findViewById(R.id.gonglv);
        dianliang = (Button)findViewById(R.id.dianliang);
        gonglv.setOnClickListener(new View.OnClickListener() {//初始化监听方法
            @Override
            public void onClick(View v) {
                intent = new Intent(OnOffPlug.this,PowerAty.class);
                // The chart screens take a JSON array of MACs as a string; here the array holds
                // only this plug's MAC.
                JSONArray jsonArrayMacs = new JSONArray();
                jsonArrayMacs.put(device.getMac());
                intent.putExtra("macs",jsonArrayMacs.toString());
                startActivity(intent);
            }
        });
        dianliang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(OnOffPlug.this,EnergyAty.class);
                JSONArray jsonArrayMacs = new JSONArray();
                jsonArrayMacs.put(device.getMac());
                intent.putExtra("macs",jsonArrayMacs.toString());
                startActivity(intent);
            }
        });
        //类型为5的设备不显示功率电量按钮
        if(device.getType()==Device.OnOffPlug){
            chart_view.setVisibility(View.GONE);
        }
        setViews();
    }

    //根据设备状态设置Views显示
    private void setViews(){

        LogUtil.v("Bravavex","ONOFFPLUG setViews");
        onoff_view.setBackgroundColor(getResources().getColor(R.color.device_close));
        // The closed colour is set first as the default. A status other than ONLINE, or an on/off
        // value that is neither ON nor OFF, hides the switch and shows a status text.
        if(device.getStatus()==Device.ONLINE && (device.getOnoff()==Device.ON || device.getOnoff()==Device.OFF)){
            offline.setVisibility(View.GONE);
            onoff_switch.setVisibility(View.VISIBLE);
            if (device.getOnoff() == Device.ON) {
                onoff_view.setBackgroundColor(getResources().getColor(R.color.device_open));
                onoff_switch.setBackgroundResource(R.drawable.control_open_onoff);
            } else {
                onoff_switch.setBackgroundResource(R.drawable.control_close_onoff);
            }
        }else{
            offline.setVisibility(View.VISIBLE);
            onoff_switch.setVisibility(View.GONE);
            switch (device.getStatus()){
                case Device.OFFLINE:
                    offline.setText(R.string.device_offline_text);
                    break;
                case Device.EXCEPTION:
                    offline.setText(R.string.device_exception_text);
                    break;
                // Any status other than OFFLINE and EXCEPTION shows the fetch-failure text.
                default:
                    offline.setText(R.string.device_getfail_text);
                    break;
            }
        }

    }
    View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view follows the new on/off value before the server is told; the pending command
            // also holds back fetch replies until it is answered.
            device.setOnoff();
            if (device.getOnoff() == Device.ON) {
                setOnView();
            } else {
                setOffView();
            }
            upload_onoff();
        }
    };

    private void setOnView() {
        // 设置打开状态的背景
        onoff_view.setBackgroundColor(getResources().getColor(R.color.device_open));
        onoff_switch.setBackgroundResource(R.drawable.control_open_onoff);
    }

    private void setOffView() {
        // 设置关闭状态背景
        onoff_view.setBackgroundColor(getResources().getColor(R.color.device_close));
        onoff_switch.setBackgroundResource(R.drawable.control_close_onoff);
    }

    //延迟发送开关指令，连续点击时只发送最后一次
    private void upload_onoff() {
        // Three clicks within 300 ms leave threads at 3 and switch_flag at 3. The runnables with
        // flag 1 and 2 find switch_flag changed and do nothing, and only the third sends.
        threads++;
        final int flag = ++switch_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if(flag==switch_flag){
                    // This drops the skipped clicks of the burst and keeps one count for the
                    // command being sent. In the example, threads goes from 3 to 1, and the
                    // reply's afterThreads brings it to 0.
                    threads -= flag - 1;
                    switch_flag = 0;
                    LogUtil.v("Bravavex","PLUG thread of " + threads);
                    // The device's value is read when the runnable runs, so a burst that ends on
                    // the starting state still sends that state.
                    HttpRestClient.put(HttpAPI.putOnoff(device.getMac(), device.getOnoff(), device.getType()),
                            onoffHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }
    //信息获取方法
    private void getPlug(){
        // getflag is raised before the request so the reply handler can tell whether other GETs
        // are still open.
        getflag++;
        HttpRestClient.get(HttpAPI.getDevice(device.getMac(), device.getType()), jsonHttpResponseHandler);
    }

    private void afterThreads() {
        threads--;
        // When the last command reply arrives and no GET is open, the state is fetched at once;
        // that reply then resumes the delayed refresh chain.
        if(threads==0&&getflag==0) getPlug();
    }


    // 自动刷新方法
    private void refreshPlug(){
        // Nothing is scheduled while paused or while a GET or command is open, because their
        // replies call back into this chain when done.
        if(isResume && threads == 0 && getflag == 0) {
            LogUtil.v("Bravavex","PLUG refresh");
            final int flag = ++refreshflag;
            task = new Runnable() {
                @Override
                public void run() {
                    // Rechecked because a pause, a click or a newer refresh may come within the
                    // second.
                    if (flag == refreshflag && isResume && threads == 0 && getflag == 0) {
                        refreshflag = 0;
                        LogUtil.v("Bravavex","PLUG refresh do!!!!!!");
                        getPlug();
                    }
                }
            };
            handler.postDelayed(task, FLASH_TIME);
        }
    }

    private void showEditDialog() {
        // Any earlier share dialog is removed in the same transaction, so at most one is shown.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag(EDIT_SHARE_NUM);
        if (fragment != null) {
            ft.remove(fragment);
        }
        DialogFragmentEdit dialogFragmentEdit = new DialogFragmentEdit(){
            @Override
            public void confirm(String txt) {
                String num = "",regEx="[^0-9]";
                Pattern p = Pattern.compile(regEx);
                // Non-digits are stripped; the last 11 digits are used only if the first of them
                // is 1. For example, "00-12345678901" gives "12345678901", while fewer than 11
                // digits leaves num empty.
                // A picked contact's name, shown after the number as " (name)", is no part of it.
                String numstr = p.matcher(txt.replaceAll(" \\(.*\\)$", "")).replaceAll("").trim();
                if(numstr.length()>=11) if(Integer.parseInt(String.valueOf(numstr.charAt(numstr.length()-11)))==1) num = numstr.substring(numstr.length()-11,numstr.length());

                // An invalid number keeps the dialog open with a hint. A valid one sends the share
                // request and closes the dialog without waiting for the reply.
                if(num.equals("")){
                    Toast.makeText(OnOffPlug.this, R.string.share_re_input, Toast.LENGTH_SHORT).show();
                }else {
                    // The request carries the user's own mobile number, this plug's MAC and the
                    // target number.
                    HttpRestClient.post(HttpAPI.share_device(AppConfig.getInstance().getMobile(), device.getMac(), num),
                            new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    LogUtil.v("Bravavex",response.toString());
                                    try {
                                        // The server's description is shown only when the reply
                                        // has one; a reply without it shows nothing.
                                        if(response.has("description")) Toast.makeText(OnOffPlug.this, response.getString("description"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Toast.makeText(OnOffPlug.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
                                }

                                // A reply that is not JSON (e.g. an error page) fails the same way.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                                }
                            });
                    dismiss();
                }
            }
        };
        Bundle bundle = new Bundle();
        // The dialog opens with an empty input.
        bundle.putString("title", AppConfig.getInstance().getContext().getString(R.string.share_title));
        bundle.putString("txt","");
        dialogFragmentEdit.setArguments(bundle);
        dialogFragmentEdit.show(ft, EDIT_SHARE_NUM);
    }

}
