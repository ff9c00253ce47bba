/*
 * Shows one sensor device's reading and keeps it fresh by polling once a second. The device comes
 * from the shared FragmentDevice.devices list at the one-based "position" extra. onResume sends
 * MSG_GET_DATA at once, and handleMessage issues a GET. Each response, success or failure, updates
 * the shared Device, redraws only while the activity is resumed, and schedules the next poll
 * through refreshWdPir. If the server returns no device, the entry is removed from the shared list
 * and the activity finishes with result 100; a missing entry at start finishes with 200. The owner
 * also gets a share button, and the history button opens EnergyAty for this device's mac.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.model.WdPir;
import com.bravavex.intelligentpow.tool.BaseAppCompatActivity;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 温湿度红外设备详细信息页
 * 
 */
public class WdPirActivity extends BaseAppCompatActivity {
	private TextView time;
	private TextView info;
	private Button btn_history;
	private Device device;
	private WdPir wdPir;
	/**
	 * Scratch container filled from each response; it is kept apart from the shared
	 * FragmentDevice.devices list.
	 */
	private Devices devices = new Devices();
	private Intent intent;
	private static final String EDIT_SHARE_NUM = "editsharedialog";
	private JsonHttpResponseHandler jsonHttpResponseHandler;
	/**
	 * Set true in onResume and false in onPause. Responses always update the device, but redraw
	 * the views only while it is true.
	 */
	private Boolean isResume;
	private static final int MSG_GET_DATA = 1;
	/**
	 * Delay in milliseconds between polls.
	 */
	private static final int FLASH_TIME = 1 * 1000;

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case MSG_GET_DATA:
			// Every poll reuses the one handler built in initDate.
			HttpRestClient.get(
					HttpAPI.getDevice(device.getMac(), device.getType()),
					jsonHttpResponseHandler);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wdpir);
		// "position" is one-based, so the device sits at index position - 1. For example, position
		// 3 needs a count of at least 3; a count of 2 gives 2 <= 2, and the device is treated as
		// missing.
		if (FragmentDevice.devices == null
				|| FragmentDevice.devices.getCount() <= getIntent().getExtras()
						.getInt("position") - 1) {
			Toast.makeText(WdPirActivity.this, R.string.device_non_existent,
					Toast.LENGTH_SHORT).show();
			// Result 200 marks a device missing at start; the other exits set 100.
			setResult(200);
			finish();
		} else {
			device = FragmentDevice.devices.getDevice(getIntent().getExtras()
					.getInt("position") - 1);
			wdPir = device.getWdPir();
			initDate();
			initViews();
		}

	}

	private void initDate() {

		jsonHttpResponseHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// Each response replaces the scratch list; an empty list means the server no
				// longer knows this device.
				devices.setDevices(response);
				if (devices.getCount() == 0) {
					// The device is removed from the shared list at the same one-based position,
					// so the list the caller sees matches the server.
					FragmentDevice.devices.getDevices().remove(
							getIntent().getExtras().getInt("position") - 1);
					Toast.makeText(WdPirActivity.this,
							R.string.device_non_existent,
							Toast.LENGTH_SHORT).show();
					setResult(100);
					finish();
				} else {
					LogUtil.v("Bravavex", response.toString());
					// The shared Device takes the fetched state, so setViews and the caller's list
					// show it.
					device.setDevice(devices.getJsonDevice());
					if (isResume) {
						setViews();
					}
					// Polling goes on after both success and failure.
					refreshWdPir();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// A failed request marks the device with a network-fail status, which setViews
				// shows through its default case.
				device.setNetFailStatus();
				if (isResume) {
					setViews();
				}
				refreshWdPir();
			}

			// A reply that is not JSON (e.g. an error page) fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The null cast picks the JSONObject overload, so text replies also mark the
				// device failed and keep polling.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key returns result 100, the same as the toolbar's back action below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(100);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		isResume = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResume = true;
		// Fetches at once on each resume; later fetches are scheduled by refreshWdPir.
		mHandler.sendEmptyMessage(MSG_GET_DATA);
	}

	@Override
	public void backAction() {
		super.backAction();
		setResult(100);
	}

	private void initViews() {
		initToolbar();
		title.setText(device.getName());
		// Only an ADMIN owner gets the share button.
		if (device.getOwner() == Device.ADMIN) {
			add.setBackgroundResource(R.drawable.ic_action_share);
			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog();
				}
			});
		}

		time = (TextView) findViewById(R.id.time);
		info = (TextView) findViewById(R.id.info);
		btn_history = (Button) findViewById(R.id.history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(WdPirActivity.this, EnergyAty.class);
				// EnergyAty takes its "macs" extra as a JSON array string; here it holds just this
				// device's mac.
				JSONArray jsonArrayMacs = new JSONArray();
				jsonArrayMacs.put(device.getMac());
				intent.putExtra("macs", jsonArrayMacs.toString());
				startActivity(intent);
			}
		});
		setViews();
	}

	private void setViews() {
		// Online shows the reading and its time. Otherwise the time and history views are hidden
		// and the message depends on the status, with any status besides OFFLINE and EXCEPTION
		// showing the get-fail text.
		if (device.getStatus() == Device.ONLINE) {
			info.setText(wdPir.getText());
			time.setText(wdPir.getTime());
			time.setVisibility(View.VISIBLE);
			btn_history.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.GONE);
			btn_history.setVisibility(View.GONE);
			switch (device.getStatus()) {
			case Device.OFFLINE:
				info.setText(R.string.device_offline_text);
				break;
			case Device.EXCEPTION:
				info.setText(R.string.device_exception_text);
				break;
			default:
				info.setText(R.string.device_getfail_text);
			}

		}
	}

	private void refreshWdPir() {
		// No new poll is queued if one is already waiting, so overlapping responses do not start a
		// second polling chain.
		if (!mHandler.hasMessages(MSG_GET_DATA)) {
			mHandler.sendEmptyMessageDelayed(MSG_GET_DATA, FLASH_TIME);
		}
	}
	/**
	 * Same dialog and number rule as ShareUsers. The server's reply is only toasted, and nothing
	 * on this screen changes.
	 */
	private void showEditDialog() {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment fragment = getFragmentManager().findFragmentByTag(
				EDIT_SHARE_NUM);
		if (fragment != null) {
			ft.remove(fragment);
		}

		final DialogFragmentEdit dialogFragmentEdit = new DialogFragmentEdit() {
			@Override
			public void confirm(String txt) {
				String num = "";
				String regEx = "[^0-9]";
				Pattern p = Pattern.compile(regEx);
				// Same number rule as in ShareUsers: the last 11 digits, starting with 1.
				// A picked contact's name, shown after the number as " (name)", is no part of it.
				String numstr = p.matcher(txt.replaceAll(" \\(.*\\)$", "")).replaceAll("").trim();
				if (numstr.length() >= 11
						&& Integer.parseInt(String.valueOf(numstr
								.charAt(numstr.length() - 11))) == 1) {
					num = numstr.substring(numstr.length() - 11,
							numstr.length());
				}
				if (num.equals("")) {
					Toast.makeText(WdPirActivity.this,
							R.string.share_re_input,
							Toast.LENGTH_SHORT).show();
				} else {
					HttpRestClient.post(HttpAPI.share_device(AppConfig
							.getInstance().getMobile(), device.getMac(), num),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									LogUtil.v("Bravavex", response.toString());
									try {
										if (response.has("description")) {
											Toast.makeText(
													WdPirActivity.this,
													response.getString("description"),
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									Toast.makeText(WdPirActivity.this,
											R.string.share_fail,
											Toast.LENGTH_SHORT).show();
								}

								// A reply that is not JSON (e.g. an error page) fails the same way.
								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
									onFailure(statusCode, headers, throwable, (JSONObject) null);
								}
							});
					// The dialog closes once the request is sent; input without a valid number
					// keeps it open.
					dismiss();
				}
			}
		};
		Bundle bundle = new Bundle();
		bundle.putString("title",
				AppConfig.getInstance().getContext()
						.getString(R.string.share_title));
		bundle.putString("txt", "");
		dialogFragmentEdit.setArguments(bundle);
		dialogFragmentEdit.show(ft, EDIT_SHARE_NUM);
	}
}
