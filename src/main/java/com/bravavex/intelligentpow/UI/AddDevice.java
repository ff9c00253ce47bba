/*
 * Adds a gateway to the user's account, found either by a Wi-Fi LAN search or by a scanned code.
 * On first focus startAdd checks Wi-Fi and starts discovery, a background thread that sends UDP
 * "Hello" datagrams and collects distinct 12-character replies with their sender addresses. Both
 * paths end in postMac, which sends the ids to the server. waitresult then polls the device list
 * each second until a device tagged "new" appears or the 60-second countdown ends. Other outcomes
 * go through bottomShow, which reads bottom_title and bottom_text set just before it is posted.
 * Clearing isActivity stops the search loop, the polling and the bottom sheet.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AddDeviceBottom;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.tools.RoundProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddDevice extends AppCompatActivity {

    private final static int SCANNIN_GREQUEST_CODE = 1;
    private static final int SERVER_PORT = 12345;// 服务器的端口号
    private static final String IP = "225.0.0.37";// 广播地址
    private static final String MSG = "Hello";// 广播的命令

    /**
     * Receive timeout in milliseconds. Each timeout costs 2 of the MAXTRIES, so a run of pure
     * timeouts stops the search after 5 of them, about 15 seconds.
     */
    private static final int TIMEOUT = 3000;// 超时设定
    private static final int MAXTRIES = 10;// 最大尝试次数
    /**
     * Seconds of the progress countdown. startAdd and a successful scan both set the end time to
     * now plus 60 000 ms, and waitresult gives up once it runs out.
     */
    private static final int WAIT_TIME = 60;// 等待时间
    /**
     * Opened by the discovery thread and closed both there and by stopAdd. Closing it from the UI
     * thread makes a blocked receive throw, which ends the search loop.
     */
    private DatagramSocket socket;
    /**
     * Gateway ids, kept parallel to gatewayIP by index. Replaced on each new search or scan, and
     * read later by postMac on the main thread.
     */
    private ArrayList<String> gatewayMac;
    private ArrayList<InetAddress> gatewayIP;// 存放搜到网关信息

	private ImageView scan;
	private RoundProgressBar iv_progress;
	private TextView info_tv;
    private TextView debug_info;
	private MyToolbar myToolbar;
	private AddDeviceBottom bottom;
	private RelativeLayout scanadd;
	private Handler handler = new Handler();

	/**
	 * Cleared when the user leaves or switches to scanning, and set again on return from the
	 * scanner. The discovery loop, waitresult and bottomShow all check it, so late callbacks do
	 * nothing.
	 */
	private boolean isActivity = true;//Activity 是否存在
    /**
     * onWindowFocusChanged fires every time focus returns, so this flag makes the automatic search
     * start only once.
     */
    private boolean isFocus = true;//Activity 是否首次获取焦点
    private String bottom_title, bottom_text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevice);
		
		myToolbar = new MyToolbar(this);
		myToolbar.getTitle().setText(R.string.add_device);
		myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
		myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopAdd();
				isActivity = false;
				finish();
			}
		});
		iv_progress = (RoundProgressBar) this.findViewById(R.id.iv_progress);
		info_tv = (TextView) this.findViewById(R.id.info_tv);
        debug_info = (TextView) this.findViewById(R.id.debug_info);
        if(AppConfig.getInstance().getDebug()){
            debug_info.setVisibility(View.VISIBLE);
        }else {
            debug_info.setVisibility(View.GONE);
        }
		scanadd = (RelativeLayout) this.findViewById(R.id.scanadd);
		scan = (ImageView) this.findViewById(R.id.scan);
		scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The scanner is started before stopAdd closes the socket and ends the countdown.
                // Clearing isActivity makes a running discovery drop its result instead of posting
                // it.
                startScan();
                stopAdd();
                isActivity = false;
            }
        });
	}

    /**
	 * 二维码扫描
	 */
	private void startScan(){
		Intent intent = new Intent();
        intent.setClass(AddDevice.this, MipcaActivityCapture.class);
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the scanner re-enables the callbacks that were muted when it was
		// opened, whatever the result.
		isActivity = true;
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if(resultCode == RESULT_OK){
                String result = data.getExtras().getString("result");
                info_tv.setText(R.string.add_device_scan);
                debug_info.setText("");
                scanadd.setVisibility(View.GONE);
                // Same 60-second countdown as startAdd, restarted for the scanned id.
                long endtime = System.currentTimeMillis() + WAIT_TIME * 1000;
                iv_progress.setEndTime(endtime);
                gatewayMac = new ArrayList<>();
                // The scanned string becomes the only gateway id. gatewayIP stays empty, so
                // postMac lists it without an IP.
                gatewayMac.add(result);
                gatewayIP = new ArrayList<>();// 扫描得到的网关没有IP
                handler.post(postMac);
            }
            // A result code of 200 restarts the LAN search instead of using a scanned id.
            if(resultCode == 200){
                startAdd();
            }

			break;
		}	
	}

    /**
     * 首次获得焦点时开始搜索
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus && isFocus){
            isFocus = false;
            startAdd();
        }
    }

    private void startAdd() {
        info_tv.setText(R.string.add_device_search);
        debug_info.setText("");
        scanadd.setVisibility(View.VISIBLE);
        long endtime = System.currentTimeMillis() + WAIT_TIME * 1000;
        iv_progress.setEndTime(endtime);
        // Only a connected Wi-Fi network allows the search. Otherwise the sheet asks for Wi-Fi,
        // and the stopAdd run by bottomShow ends the countdown.
        if (isNetState()) {
            discovery();
        } else {
            bottom_title = getResources().getString(R.string.add_device_title);
            bottom_text = getResources().getString(R.string.add_device_wifi);
            handler.post(bottomShow);
        }
    }

    /**
     * 网关的局域网搜索
     */
    private void discovery() {
        // Runs on its own thread because socket.receive blocks for up to TIMEOUT per try. Results
        // reach the main thread only through handler.
        Thread discoveryThread = new Thread() {
            public void run() {
                try {
                    gatewayMac = new ArrayList<>();
                    gatewayIP = new ArrayList<>();// 搜索到的局域网网关集合

                    InetAddress serverAddress = InetAddress.getByName(IP);// 广播地址
                    // If binding the port fails, the IOException skips the loop, and the empty
                    // lists lead to the no-gateway message.
                    socket = new DatagramSocket(SERVER_PORT);// 广播端口

                    socket.setSoTimeout(TIMEOUT);// 超时间
                    DatagramPacket sendPacket = new DatagramPacket(MSG.getBytes(), MSG.getBytes().length, serverAddress, SERVER_PORT);

                    byte[] msg = new byte[1024];// 相应
                    DatagramPacket receivePacket = new DatagramPacket(msg, msg.length);// 相应消息接受准备
                    String receiveMac;
                    int tries = 0;
                    // Each pass resends the request and waits for one reply. A reply adds 1 to
                    // tries and a timeout adds 2, so the loop ends after at most 10 replies, 5
                    // timeouts, or a mix such as 6 replies and 2 timeouts.
                    do {
                        socket.send(sendPacket);// 广播推送
                        try {// 出现超时，网关可能没有响应
                            socket.receive(receivePacket);
                            receiveMac = new String(receivePacket.getData(), 0, receivePacket.getLength()).trim();
                            // Replies shorter than 12 characters still use up a try. In a
                            // do-while, continue jumps to the loop condition, so the isActivity
                            // and tries check still runs.
                            if (receiveMac.length() < 12) {// 不是网关的MAC，不计入网关
                                tries++;
                                continue;
                            }
                            // Only the first 12 characters are kept, so longer replies with the
                            // same prefix count as the same gateway.
                            receiveMac = receiveMac.substring(0, 12);

                            if (gatewayMac.size() == 0) {
                                gatewayMac.add(receiveMac);
                                gatewayIP.add(receivePacket.getAddress());
                            } else {
                                // Appends only when the last element is reached without a match.
                                // Each id is therefore stored once, with the address of its first
                                // reply.
                                for (int i = 0; i < gatewayMac.size(); i++) {
                                    if (receiveMac.equals(gatewayMac.get(i))) {
                                        break;
                                    } else if (i == gatewayMac.size() - 1) {
                                        gatewayMac.add(receiveMac);
                                        gatewayIP.add(receivePacket.getAddress());
                                    }
                                }
                            }
                            tries++;
                        } catch (InterruptedIOException e) {
                            // Timeouts weigh double, so a network where nothing answers ends the
                            // search sooner than one that keeps replying.
                            tries += 2;
                            LogUtil.v("Bravavex", "Timed out, " + (MAXTRIES - tries) + " more tries...");
                        }
                    } while (isActivity && tries < MAXTRIES);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (socket != null) {
                    socket.close();// 断开监听
                }
                LogUtil.v("Innolinksxxxxxxxxxxxx", gatewayMac + gatewayIP.toString());

                // 根据搜索情况反馈搜索结果
                if (gatewayMac.size() == 0) {
                    // Reached when nothing answered or the socket could not be opened. bottomShow
                    // shows the sheet only if isActivity is still set.
                    bottom_title = getResources().getString(R.string.add_device_title_discovery);
                    bottom_text = getResources().getString(R.string.add_device_discovery);
                    handler.post(bottomShow);
                } else if (isActivity) {// 已离开或改为扫描时不再入网
                    handler.post(postMac);
                }
            }
        };
        discoveryThread.start();
    }

    /**
     * Runs on the main thread because it updates debug_info. Ids are joined with underscores, so
     * two 12-character ids give 12 + 1 + 12 = 25 characters.
     */
    Runnable postMac = new Runnable() {
        @Override
        public void run() {
            StringBuffer gwMacs = new StringBuffer();
            for (int i = 0; i < gatewayMac.size(); i++) {
                if (i == 0) {
                    gwMacs.append(gatewayMac.get(i));
                } else {
                    gwMacs.append("_" + gatewayMac.get(i));
                }
            }

            // 请求内容
            Map<String, Object> params = new HashMap<>();
            // A joined string of exactly 15 characters is shown as an SN and sent as type 3. Every
            // other length, such as 12 for one discovered gateway or 25 for two, is listed with
            // MACs and IPs and sent as type 1.
            if (gwMacs.length() == 15) {
                debug_info.setText("SN:" + gwMacs.toString());
                params.put("type", 3);
            } else {
                StringBuffer message = new StringBuffer();
                for (int i = 0; i < gatewayMac.size(); i++) {
                    message.append("MAC:" + gatewayMac.get(i) + (i < gatewayIP.size() ? "      IP:" + gatewayIP.get(i) : "") + "\n");
                }
                debug_info.setText(message);
                params.put("type", 1);
            }
            params.put("userId", AppConfig.getInstance().getUserCode());
            params.put("gwId", gwMacs.toString());
            // This request only starts the join; whether a device was added is learned later by
            // polling in waitresult.
            HttpRestClient.post(AddDevice.this, HttpAPI.Opennetwork(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LogUtil.v("Innolinksaaa", response.toString());
                    Handler handler = new Handler();
                    // Waits 3 seconds before the first poll, then posts waitresult to the
                    // activity's handler.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddDevice.this.handler.post(waitresult);
                        }
                    }, 3000);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    LogUtil.v("Innolinksaaa", "失败");
                    // Any failure ends the attempt with the network-error sheet, including the
                    // non-JSON case delegated below.
                    bottom_title = getResources().getString(R.string.add_device_title);
                    bottom_text = getResources().getString(R.string.add_device_net);
                    handler.post(bottomShow);
                }

                // A reply that is not JSON (e.g. an error page) fails the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    };

	/**
	 * Fetches the device list for the user's mobile number and stores it in
	 * FragmentDevice.devices. If the countdown is over, it reports failure; a device tagged "new"
	 * means success; anything else schedules another try 1 second later.
	 */
	Runnable waitresult = new Runnable() {
		
		@Override
		public void run() {
			HttpRestClient.get(HttpAPI.getDevices(AppConfig.getInstance().getMobile()), new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					FragmentDevice.devices.setDevices(response);
					if(isActivity){
						// Checked before looking for a new device, so a device that shows up after
						// the countdown ends is still reported as a failure.
						if (iv_progress.distanceTime <= 0) {
						bottom_title = getResources().getString(R.string.add_device_title_fail);
						bottom_text = getResources().getString(R.string.add_device_fail);
						handler.post(bottomShow);
						} else if (FragmentDevice.devices.getCount() != 0){
						// Success finishes the activity and breaks before the last-index check, so
						// no further poll is scheduled. The last index schedules one only when no
						// earlier device was new.
						for(int i = 0; i < FragmentDevice.devices.getCount(); i ++){
							if(FragmentDevice.devices.getDevice(i).getTag().equals("new")){
								stopAdd();
								Toast.makeText(AddDevice.this, R.string.add_device_success, Toast.LENGTH_SHORT).show();
								finish();
								break;
							}
							if(i == FragmentDevice.devices.getCount() - 1){
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										AddDevice.this.handler.post(waitresult);
									}
								}, 1000); // 1s
							}
						}
						}else {
							// An empty list keeps polling; only the countdown check above ends it.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AddDevice.this.handler.post(waitresult);
								}
							}, 1000); // 1s
						}
					}
               }
				 @Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Empties the shared device list before reporting a network error.
					FragmentDevice.devices.getDevices().clear();
					 bottom_title = getResources().getString(R.string.add_device_title);
					 bottom_text = getResources().getString(R.string.add_device_net);
					 handler.post(bottomShow);
				}

					// A reply that is not JSON (e.g. an error page) fails the same way.
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}

			});
			
		}
	};

	/**
	 * Reads bottom_title and bottom_text when it runs, so each caller, including the discovery
	 * thread, sets both fields before posting this. stopAdd first dismisses any sheet already
	 * showing.
	 */
	Runnable bottomShow = new Runnable() {
		
		@Override
		public void run() {
			if(isActivity) {
				stopAdd();
				bottom = new AddDeviceBottom(AddDevice.this);
				bottom.getPopRetry().setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						bottom.dismiss();
						startAdd();
					}
				});

				bottom.getPopAbandon().setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						bottom.dismiss();
						finish();
					}
				});

				bottom.getPopScan().setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						bottom.dismiss();
						startScan();
						// Mutes the remaining callbacks while the scanner is open;
						// onActivityResult sets the flag again.
						isActivity = false;
					}
				});
				bottom.getPopTitle().setText(bottom_title);
				bottom.getPopText().setText(bottom_text);
				bottom.show();
			}
		}
	};

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Handled the same way as the toolbar back button: stop, mute the callbacks, finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			stopAdd();
			isActivity = false;
			finish();
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

    private boolean isNetState() {
        ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts; a device on mobile data alone is treated as offline.
        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetInfo != null && wifiNetInfo.isConnected();
    }

	/**
	 * Dismisses the sheet, closes the socket to end discovery, and sets the countdown's end to
	 * now. The null checks let it run before the sheet or the socket exist.
	 */
	private void stopAdd() {
		if (bottom != null) {
			bottom.dismiss();
		}
		if (socket != null) {
			socket.close();
		}
		iv_progress.setEndTime(System.currentTimeMillis());
	}

}
