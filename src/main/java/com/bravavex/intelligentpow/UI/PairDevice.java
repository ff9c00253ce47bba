/*
 * Waits up to 30 seconds for one device, taken from FragmentDevice.devices by the 1-based
 * "position" extra, to report its AC as paired. Pairing starts when the window first gains focus:
 * a round progress bar counts down, and the device is fetched again and again. Each successful
 * reply either finishes the screen, shows the timeout popup, or posts the next fetch. A failed
 * fetch or a timeout opens a popup that can restart the whole wait or leave the screen. isActivity
 * stops replies that arrive after the screen is leaving from polling further or showing a popup.
 */
package com.bravavex.intelligentpow.UI;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.model.AC;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AddDeviceBottom;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.tools.RoundProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PairDevice extends AppCompatActivity {
    /**
     * The end time set on this bar drives the countdown; stopPair ends it by setting the end time
     * to now.
     */
    private RoundProgressBar iv_progress;
    private TextView info_tv;
    private RelativeLayout scanAdd;
    private MyToolbar myToolbar;
    private Device device;
    /**
     * In seconds; startPair multiplies it by 1000 to get milliseconds.
     */
    private static final int WAIT_TIME = 30;        //配对时间
    private Handler handler = new Handler() ;
    /**
     * isActivity turns false once the screen is leaving; isFocus stays true until the first focus
     * gain starts pairing.
     */
    private boolean isActivity = true, isFocus = true;
    private AddDeviceBottom bottom;
    /**
     * Popup texts, set just before bottomShow is posted.
     */
    private String bottom_title, bottom_text;
    private Devices devices = new Devices();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adddevice);
        myToolbar = new MyToolbar(PairDevice.this);
        myToolbar.getTitle().setText(R.string.pair_device);
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPair();
                isActivity = false;
                setResult(100);
                finish();
            }
        });
        iv_progress = (RoundProgressBar)findViewById(R.id.iv_progress);
        info_tv = (TextView) findViewById(R.id.info_tv);
        info_tv.setText(R.string.pair_device_hint);
        scanAdd = (RelativeLayout)findViewById(R.id.scanadd);
        scanAdd.setVisibility(View.GONE);
        // The position extra is 1-based, so position 1 reads index 0.
        device = FragmentDevice.devices.getDevice(getIntent().getExtras().getInt("position") - 1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Only the first focus gain starts pairing, so focus that returns later (for example after
        // the popup) does not start a second chain.
        if(hasFocus && isFocus){
            isFocus = false;
            startPair();
        }
    }

    private void startPair() {
        long nowtime = System.currentTimeMillis();
        // For example, 30 * 1000 = 30000 ms after now.
        long endtime = nowtime + WAIT_TIME * 1000;
        iv_progress.setEndTime(endtime);
        handler.post(waitresult);
    }

    Runnable waitresult = new Runnable() {
        @Override
        public void run() {
            // Each run fetches the device once; a further run is posted only from a successful
            // reply that is neither a timeout nor paired.
            HttpRestClient.get(HttpAPI.getDevice(device.getMac(), device.getType()),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            LogUtil.v("Bravavex",response.toString());
                            devices.setDevices(response);
                            // The server no longer returns the device, so it is dropped from the
                            // shared list and the screen closes.
                            if(devices.getCount()==0){
                                stopPair();
                                FragmentDevice.devices.getDevices().remove(getIntent().getExtras().getInt("position") - 1);
                                Toast.makeText(PairDevice.this, R.string.device_non_existent, Toast.LENGTH_SHORT).show();
                                setResult(100);
                                finish();
                            } else {
                                device.setDevice(devices.getJsonDevice());
                                if(isActivity) {
                                    // The countdown is read through RoundProgressBar's static
                                    // distanceTime. Zero or below is checked before the pair
                                    // state, so a device that reports paired only after the time
                                    // is up still gets the failure popup.
                                    if (RoundProgressBar.distanceTime <= 0) {
                                        bottom_title = getResources().getString(R.string.pair_device_title);
                                        bottom_text = getResources().getString(R.string.pair_device_fail);
                                        handler.post(bottomShow);
                                    } else if (device.getAc().getPair() == AC.PAIRED) {
                                        stopPair();
                                        Toast.makeText(PairDevice.this, R.string.pair_device_success, Toast.LENGTH_SHORT).show();
                                        setResult(100);
                                        finish();
                                    } else {
                                        // No delay is used: the next GET starts as soon as this
                                        // reply is handled, so polls run back to back until an
                                        // outcome.
                                        handler.post(waitresult);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Any failed request stops polling and shows the network text; nothing
                            // is tried again until the user picks retry.
                            bottom_title = getResources().getString(R.string.pair_device_title);
                            bottom_text = getResources().getString(R.string.pair_device_net);
                            handler.post(bottomShow);
                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    }
            );
        }
    };

    Runnable bottomShow = new Runnable() {
        @Override
        public void run() {
            if (isActivity) {
                // Ends the countdown and closes any earlier popup before a new one is built, so
                // only one is shown.
                stopPair();
                bottom = new AddDeviceBottom(PairDevice.this);
                bottom.getPopAdd().setVisibility(View.GONE);
                bottom.getPopAddtv().setText(R.string.device_retry_pair);
                bottom.getPopRetry().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottom.dismiss();
                        // Retry starts a new 30-second countdown and a new polling chain.
                        startPair();
                    }
                });
                bottom.getPopAbandon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottom.dismiss();
                        // Abandon finishes without setting a result, while both back actions
                        // return 100.
                        finish();
                    }
                });
                bottom.getPopTitle().setText(bottom_title);
                bottom.getPopText().setText(bottom_text);
                bottom.show();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
//判断按下的是不是back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopPair();
            isActivity = false;
            setResult(100);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the system ends the screen: replies that come later neither poll again nor
        // open the popup.
        isActivity = false;
    }

    private void stopPair(){
        if(bottom!=null) bottom.dismiss();
        iv_progress.setEndTime(System.currentTimeMillis());
    }
}
