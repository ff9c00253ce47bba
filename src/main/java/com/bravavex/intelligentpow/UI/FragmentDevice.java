/*
 * Shows the user's devices in a list under a three-page banner that advances by itself, loads the
 * list from the server and, while the screen is visible and idle, pulls it again one second after
 * each reply. Two shared counters control that loop: threads counts write requests not yet
 * answered (switch toggles, deletes, renames, tag changes), and getflag counts list requests not
 * yet answered. A reply to a list request is applied, and the next pull scheduled, only when both
 * counters are zero, so a pull never overwrites a local change whose write is still pending.
 * Delayed runnables carry a token (banner_flag, refresh_flag, a row's switch_flag) and act only if
 * no newer one was scheduled since. onCreateView runs initDate once; the first onResume then
 * builds the views and starts the first pull.
 */
package com.bravavex.intelligentpow.UI;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.adpter.ViewPagerAdapter;
import com.bravavex.intelligentpow.model.AC;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.EditBottom;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.ToggleButton;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.bravavex.intelligentpow.views.DialogFragmentInfo;
import com.loopj.android.http.JsonHttpResponseHandler;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class FragmentDevice extends ListFragment {
	private View rootView;
	private Runnable task;
	/** Runs the banner, upload and refresh tasks on the main thread, where their counters are kept. */
	private Handler handler = new Handler();
	/**
	 * Delay between automatic banner page changes, in milliseconds.
	 */
	private static final int BANNERTIME 						= 5000;
	/**
	 * Delay before the next list pull is sent, in milliseconds.
	 */
	private static final int FLASHTIME 							= 1000;
	/**
	 * Debounce window for switch toggles; only the last toggle within it is uploaded.
	 */
	private static final int UPLOADTIME 						= 300;
	private static final String INFO_DEBUG 						= "infodialog";
	private static final String EDIT_DEVICE_NAME				= "editnamedialog";
	private RelativeLayout banner;
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private List<View> views;
	private ImageView[] dots;
	private int currentIndex;
	private JsonHttpResponseHandler deviceListHandler;
	private JsonHttpResponseHandler writeHandler;
	private android.widget.SimpleAdapter deviceadapter;
	private ProgressDialog mProgress;
	/**
	 * Static and replaced by a new Devices each time initDate runs; list positions in the click
	 * handlers are one higher than the index into it.
	 */
	public static Devices devices;
	/**
	 * One map per device, rebuilt by refreshView: "icon" feeds the adapter's image view and
	 * "switch_flag" counts toggles of that row still waiting to upload.
	 */
	private List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
	/**
	 * Token of the newest banner timer; the timer that finds its own token still current fires and
	 * resets it to 0.
	 */
	private int banner_flag;
	/**
	 * Token of the newest scheduled list pull, used the same way as banner_flag.
	 */
	private int refresh_flag;
	/**
	 * Number of write requests (or debounced toggles) not yet answered; list replies are ignored
	 * while it is above zero.
	 */
	private int threads;
	/**
	 * Number of list requests not yet answered.
	 */
	private int getflag;
	/**
	 * Set true by initDate, false by onPause; onResume uses it to tell its first run from a
	 * return.
	 */
	private Boolean isResume;
	private Intent intent;
	private EditBottom editBottom;
	/**
	 * Moves the banner one page on, wrapping to the first page: with three pages, from page 2 the
	 * next item is 3, which equals the count, so it becomes 0.
	 */
	Runnable bannerRun = new Runnable(){
		public void run() {
			int item = vp.getCurrentItem() + 1;
			if(vpAdapter.getCount() == item){
				item = 0;
			}
			vp.setCurrentItem(item);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view and its data are made once and kept across view recreations, so handlers,
		// counters and the device list survive.
		if (rootView == null) {
			initDate();
			rootView = inflater.inflate(R.layout.fragmentdevice, container, false);
		}
		// A kept view may still be attached to the previous container, and a view can have only
		// one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Looks the banner, pager and dots up through the activity, so it needs the fragment's layout
	 * attached; onResume calls it on the first resume.
	 */
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.banner_one, null));
		views.add(inflater.inflate(R.layout.banner_two, null));
		views.add(inflater.inflate(R.layout.banner_three, null));
		ImageView banner1 = (ImageView) views.get(0).findViewById(R.id.banner1);
		ImageView banner2 = (ImageView) views.get(1).findViewById(R.id.banner2);
		ImageView banner3 = (ImageView) views.get(2).findViewById(R.id.banner3);
		banner1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		banner2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		banner3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		vpAdapter = new ViewPagerAdapter(views, getActivity());
		vp = (ViewPager) getActivity().findViewById(R.id.viewpager);
		banner = (RelativeLayout) getActivity().findViewById(R.id.banner);
		// Banner height is 15/32 of the width from AppConfig, e.g. a width of 1080 gives 1080 * 15
		// / 32 = 506 pixels.
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppConfig.getInstance().getWidth() * 15 / 32);
		banner.setLayoutParams(param);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int item) {
				setCurrentDot(item);
				bannerLoop();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.ll);
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			final int item = i;
			// Uses the first children of the dot row, one per banner page, so the layout must hold
			// at least three.
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true); // 都设为灰色
			dots[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vp.setCurrentItem(item);
				}
			  });
		}
		
		currentIndex = 0;
		dots[currentIndex].setEnabled(false);// 设置背景选中

		// A long press opens a bottom menu for the device at position - 1 with debug, edit and
		// delete actions.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Kept so the delete confirm can check that the row still holds this device when
				// the user confirms.
				final Device device = devices.getDevice(position - 1);
				// Closes any menu still open from an earlier long press before replacing it.
				if (editBottom != null) {
					editBottom.dismiss();
				}
				editBottom = new EditBottom(getActivity());
				/**
				 * 调试按钮点击
				 */
				editBottom.getDebug().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editBottom.dismiss();
						showInfoDialog(position);
					}
				});
				/**
				 * 编辑按钮点击
				 */
				editBottom.getEdit().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editBottom.dismiss();
						showEditDialog(position);
					}
				});
				/**
				 * 删除按钮点击
				 */
				editBottom.getDiscard().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editBottom.dismiss();
						final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
						dialog.show();
						Window window = dialog.getWindow();
						window.setContentView(R.layout.dailog_quit);
						TextView message = (TextView) window.findViewById(R.id.message);
						message.setText(R.string.device_delete);
						Button btnConfirm = (Button) window.findViewById(R.id.btn_confirm);
						btnConfirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The row is removed locally before the DELETE is sent. threads
								// holds off list pulls until the response arrives. A pull while the
								// dialogs were open may have changed or emptied the list; then the
								// next pull shows the result.
								threads++;
								// The removal is skipped when the row no longer holds the same
								// device, matched by MAC address.
								if (position - 1 < devices.getCount() && devices.getDevice(position - 1).getMac().equals(device.getMac()))
									devices.getDevices().remove(position - 1);
								refreshView();
								dialog.dismiss();
								/**
								 * DELETE device
								 */
								HttpRestClient.delete(HttpAPI.deleteDevice(AppConfig.getInstance().getMobile(),
										device.getMac()), writeHandler);
							}
						});
						final Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
				});
				editBottom.show();
				return true;
			}
		});
	}

	/**
	 * Ignores positions outside the pages and the page already marked, so only one dot is ever
	 * shown as selected.
	 */
	private void setCurrentDot(int position) {
		if (position < 0 || position > views.size() - 1 || currentIndex == position) {
			return;
		}
		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = position;
	}

	/**
	 * Each call schedules a page change BANNERTIME later; onPageSelected calls it again, so the
	 * banner keeps cycling. With calls at 0 s and 2 s the tokens are 1 and 2: the 5 s task sees 1
	 * ≠ 2 and does nothing, and the 7 s task turns the page.
	 */
	private void bannerLoop() {
		// While paused no timer is started; onResume starts the loop again.
		if (!isResume) {
			return;
		}
		final int flag = ++banner_flag;

		task = new Runnable() {
			@Override
			public void run() {
				// The pause state is checked again at run time, since the fragment may have paused
				// during the delay.
				if (flag == banner_flag && isResume == true) {
					banner_flag = 0;
					// The page change runs as a message of its own on the main thread.
					handler.post(bannerRun);
				}
			}
		};
		handler.postDelayed(task, BANNERTIME);
	}

	/**
	 * Shows the loading dialog, resets every counter and builds the response handlers and list
	 * adapter; it must run before onResume, which uses them.
	 */
	private void initDate() {
		/**
		 * 初始化对话框等待用户获取设备数据
		 */
		mProgress = new ProgressDialog(getActivity());
		mProgress.setMessage(getResources().getString(R.string.progress_loading));
		mProgress.show();
		devices = new Devices();
		isResume = true;
		refresh_flag = 0;
		threads = 0;
		getflag = 0;
		banner_flag = 0;

		/**
		 * 设备数据处理
		 */
		deviceListHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The counter is lowered first, so the check below sees whether this was the last
				// list request pending.
				getflag--;
				if (mProgress != null) {
					mProgress.dismiss();
				}
				/**
				 * 判断是否后台再次拉取设备列表的条件
				 */
				if (threads == 0 && getflag == 0) {

					LogUtil.v("Bravavex", response.toString());
					devices.setDevices(response);
					refreshView();
					refresh();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				getflag--;
				if (mProgress != null) {
					mProgress.dismiss();
				}
				/**
				 * 判断是否后台再次拉取设备列表的条件
				 */
				if (threads == 0 && getflag == 0) {
					LogUtil.v("Bravavex", "get fail");
					// A failed pull empties the shown list and keeps polling.
					devices.getDevices().clear();
					refreshView();
					refresh();
				}
			}

			// A reply that is not JSON (e.g. an error page) fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		};
		// Shared by every write request; success and failure both lower threads, and a failed
		// write leaves the local change in place until a pull brings the server's state.
		writeHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				LogUtil.v("Bravavex", response.toString());
				afterThreads();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				LogUtil.v("Bravavex", "onoff fail");
				afterThreads();
			}

			// A reply that is not JSON (e.g. an error page) fails the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		};

		/**
		 * 加载数据
		 */
		deviceadapter = new android.widget.SimpleAdapter(getActivity(), deviceList,
				R.layout.adp_device, new String[] { "icon" }, new int[] { R.id.device_icon }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView device_name = (TextView) v.findViewById(R.id.device_name);
				TextView device_state = (TextView) v.findViewById(R.id.device_state);
				ToggleButton device_switch = (ToggleButton) v.findViewById(R.id.device_switch);
				final Device device = devices.getDevice(position);
				/**
				 * 若为新设备，则标记为未点击
				 */
				if (device.getTag().equals("new")) {
					HttpRestClient.put(HttpAPI.putDeviceTag(device.getMac(), "unclick", device.getType()),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									LogUtil.v("Bravavex", response.toString());
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
									LogUtil.v("Bravavex", "setUnclick fail");
								}
							});
				}
				// The device name is followed by its new-device text in small bold italic red.
				device_name.setText(Html.fromHtml(device.getName()
						+ "<font color='red'>" + "<small><i><b>"
						+ device.getNewText() + "</b></i></small>" + "</font>"));
				device_state.setText(device.getText());
				// The switch shows only for an online device whose on/off state is ON or OFF;
				// offline devices get the off text color.
				device_switch.setVisibility(View.INVISIBLE);
				if (device.getStatus() == Device.ONLINE) {
					device_state.setTextColor(getResources().getColor(R.color.device_on_text));
					if (device.hasOnoff()) {
						switch (device.getOnoff()) {
						case Device.OFF:
							device_switch.setVisibility(View.VISIBLE);
							device_switch.setToggleOff(false);
							device_state.setTextColor(getResources().getColor(R.color.device_off_text));
							break;
						case Device.ON:
							device_switch.setVisibility(View.VISIBLE);
							device_switch.setToggleOn(false);
							break;
						}
					}
				}else {
					device_state.setTextColor(getResources().getColor(R.color.device_off_text));
				}
				// Each toggle raises threads, flips the state locally and redraws at once; the
				// upload is debounced by upload_onoff.
				device_switch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
					@Override
					public void onToggle(boolean on) {
						threads++;
						device.setOnoff();
						deviceadapter.notifyDataSetChanged();
						upload_onoff(position, device);
					}
				});

				return v;
			}
		};
	}

	/**
	 * Rebuilds the adapter rows from devices and sets every row's toggle counter back to 0.
	 */
	private void refreshView() {
		deviceList.clear();
		/**
		 * 加新设备,刷新适配器
		 */
		for (int i = 0; i < devices.getCount(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", devices.getDevice(i).getIcon());
			map.put("switch_flag", 0);
			deviceList.add(map);
		}
		deviceadapter.notifyDataSetChanged();
	}

	/**
	 * Debounces toggles: each toggle raises the row's switch_flag and keeps its value, and only
	 * the task whose value is still current after UPLOADTIME sends. Three quick toggles raise
	 * threads to 3 and the flag to 3; tasks 1 and 2 do nothing, task 3 sets threads to 3 - 3 + 1 =
	 * 1 for its single PUT, and writeHandler brings it to 0.
	 */
	private void upload_onoff(final int position, final Device device) {
		LogUtil.v("Bravavex", "onoff,300ms later!!!");
		deviceList.get(position).put("switch_flag", (Integer) deviceList.get(position).get("switch_flag") + 1);
		final int flag = (Integer) deviceList.get(position).get("switch_flag");
		task = new Runnable() {
			@Override
			public void run() {
				if (flag == (Integer) deviceList.get(position).get("switch_flag")) {
					LogUtil.v("Bravavex", "put onoff!!!");
					threads = threads - flag + 1;
					deviceList.get(position).put("switch_flag", 0);
					// A Plug_AC device is sent through the AC request with its mode, temperature,
					// wind and on/off values; other types send only on/off.
					if (device.getType() == Device.Plug_AC) {
						AC ac = device.getAc();
						ac.set_Plug_AC_values();
						if (ac.getOnoffRange() == AC.SPECIAL) {
							ac.setOnoffClose();
						}
						HttpRestClient.put(HttpAPI.putPlug_AC(device.getMac(), ac.getModDeviceType(),
								ac.getMode(), ac.getTemp(), 0, ac.getWind(), ac.getOnoff()), writeHandler);
					} else {
						HttpRestClient.put(HttpAPI.putOnoff(device.getMac(), device.getOnoff(), device.getType()),
								writeHandler);
					}
				}
			}
		};
		handler.postDelayed(task, UPLOADTIME);
	}

	/**
	 * Raised before the request so the matching decrement in deviceListHandler balances it.
	 */
	private void getDeviceList() {
		getflag++;
		HttpRestClient.get(HttpAPI.getDevices(AppConfig.getInstance().getMobile()), deviceListHandler);
	}

	/**
	 * Schedules one pull FLASHTIME later when visible and idle; if it is called twice within that
	 * time, only the later task pulls.
	 */
	private void refresh() {
		/**
		 * 判断是否后台拉取是否为拉取状态,在前台则继续后台拉取
		 */
		if (isResume == true && threads == 0 && getflag == 0) {
			LogUtil.v("Bravavex", "list refresh");
			final int flag = ++refresh_flag;

			task = new Runnable() {
				@Override
				public void run() {
					// Conditions are checked again at run time, since a write or pause may have
					// started during the delay.
					if (flag == refresh_flag && isResume == true && threads == 0 && getflag == 0) {
						refresh_flag = 0;
						LogUtil.v("Bravavex", "list refresh do!!!");
						getDeviceList();
					}
				}
			};
			handler.postDelayed(task, FLASHTIME);
		}
	}

	/**
	 * Called when any write finishes; once the last one has finished and no pull is pending,
	 * polling starts again.
	 */
	private void afterThreads() {
		threads--;
		/**
		 * 判断是否后台再次拉取设备列表的条件
		 */
		if (threads == 0 && getflag == 0) {
			refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending banner and pull timers see false when they run and do nothing, which stops both
		// loops while hidden.
		isResume = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		/**
		 * 前台刷新ui,后台刷新数据,判断是否进行后台拉取
		 */
		if (isResume == false) {
			isResume = true;
			bannerLoop();
			refreshView();
			if (threads == 0 && getflag == 0) {
				refresh();
			}
		} else {
			// First resume after initDate: the views, sticky header and adapter are set up only
			// here.
			initViews();
			bannerLoop();
			/**
			 * 判断是否后台再次拉取设备列表的条件
			 */
			if (threads == 0 && getflag == 0) {
				// The first pull; its reply dismisses the loading dialog.
				getDeviceList();
			}
			// 设置stikkyheader
			StikkyHeaderBuilder.stickTo(getListView()).setHeader(R.id.banner, (ViewGroup) getView()).minHeightHeader(20).build();
			this.setListAdapter(deviceadapter);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the shared toolbar for this screen; the add button opens AddDevice with request
		// code 1.
		MainAty.getMyToolbar().getTitle().setText(R.string.menu_device);
		MainAty.getMyToolbar().getAdd().setBackgroundResource(R.drawable.icon_add);
		MainAty.getMyToolbar().getAdd().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(getActivity(), AddDevice.class);
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		/**
		 * 点击新设备,新设备变老设备
		 */
		if (!devices.getDevice(position - 1).getTag().equals("old")) {
			threads++;
			devices.getDevice(position - 1).setTag("old");
			HttpRestClient.put(HttpAPI.putDeviceTag(devices.getDevice(position - 1).getMac(), "old",
					devices.getDevice(position - 1).getType()), writeHandler);
		}
		// Opens the screen for the device type, passing the click position (not position - 1) as
		// "position"; an unpaired Plug_AC opens pairing instead, and unlisted types open nothing.
		switch (devices.getDevice(position - 1).getType()) {
		case Device.AC: {
			intent = new Intent(getActivity(), AirCondition.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		case Device.Plug_AC: {
			switch (devices.getDevice(position - 1).getAc().getPair()) {
			case AC.PAIRED:
				intent = new Intent(getActivity(), AirCondition.class);
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);
				break;
			default:
				intent = new Intent(getActivity(), PairDevice.class);
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);
				break;
			}
			break;
		}
		case Device.Central_AC: {
			intent = new Intent(getActivity(), AirCondition.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		case Device.OnOffPlug: {
			intent = new Intent(getActivity(), OnOffPlug.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		case Device.OnOffPmPlug: {
			intent = new Intent(getActivity(), OnOffPlug.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		case Device.Wd: {
			intent = new Intent(getActivity(), WdPirActivity.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		case Device.Pir: {
			intent = new Intent(getActivity(), WdPirActivity.class);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1);
			break;
		}
		default:
			break;
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 100 redraws from the current model; result 200 empties the list and shows the
		// loading dialog, which the next pull reply dismisses.
		if (requestCode == 1 && resultCode == 100) {
			refreshView();
		}
		if (requestCode == 1 && resultCode == 200) {
			devices.getDevices().clear();
			refreshView();
			mProgress.show();
		}
	}
	/**
	 * Removes a dialog still shown under the same tag in the same transaction that shows the new
	 * one.
	 */
	private void showEditDialog(final int position) {
		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag(EDIT_DEVICE_NAME);
		if (prev != null) {
			ft.remove(prev);
		}
		/**
		 * Create and show the dialog.
		 */
		final Device device = devices.getDevice(position - 1);
		DialogFragmentEdit newFragment = new DialogFragmentEdit(){
			@Override
			public void confirm(String name) {
				// An empty name leaves the dialog open with a hint instead of sending.
				if (name.isEmpty()) {
					Toast.makeText(getActivity(), R.string.devicename_re_input, Toast.LENGTH_SHORT).show();
				} else {
					threads++;
					// As with a delete, the list may have changed while the dialog was open.
					if (position - 1 < devices.getCount() && devices.getDevice(position - 1).getMac().equals(device.getMac()))
						devices.getDevice(position - 1).setName(name);
					refreshView();
					// HttpAPI encodes the name for the request URL.
					HttpRestClient.put(HttpAPI.putDeviceName(device.getMac(), name, device.getType()), writeHandler);
					dismiss();	
				}
			}};
			// The dialog opens prefilled with the device's current name.
			Bundle info = new Bundle();
			info.putString("title", AppConfig.getInstance().getContext().getString(R.string.devicename_title));
			info.putString("txt", device.getName());
			newFragment.setArguments(info);
	  	newFragment.show(ft, EDIT_DEVICE_NAME);	  
	}

	/**
	 * Shows the device's name and its raw JSON from the model, replacing an earlier dialog with
	 * the same tag.
	 */
	private void showInfoDialog(int position) {
		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag(INFO_DEBUG);
		if (prev != null) {
			ft.remove(prev);
		}
		/**
		 * Create and show the dialog.
		 */
		DialogFragmentInfo newFragment = new DialogFragmentInfo();
		Bundle args = new Bundle();
		args.putString("title", devices.getDevice(position - 1).getName());
		args.putString("info", devices.getJson(position - 1).toString());
		newFragment.setArguments(args);
		newFragment.show(ft, INFO_DEBUG);
	}
}
