/*
 * Shows the users a device is shared with, lets the owner add one by phone number, and lets the
 * owner remove one. The people arrive as two parallel string lists, "users" and "mobiles", in the
 * intent extras. Each becomes a row map holding "user_name" and "mobile", and the adapter binds
 * only the name. Deleting asks for confirmation, drops the row at once, then sends a delete
 * request with that mobile and the "mac" extra; if the request fails, the row is put back. Adding
 * reads an 11-digit number from the edit dialog, refuses the user's own number, posts a share
 * request, and appends a row only when the server's description is the success text.
 */
package com.bravavex.intelligentpow.UI;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.CircleImageView;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareUsers extends AppCompatActivity {
	private ListView mlistview;
	private SimpleAdapter usersadapter;
	private List<Map<String, Object>> userslist;
	/**
	 * Scratch map reused by initList for each row; after the loop it still points at the last row
	 * added.
	 */
	private Map<String, Object> map;
	private ImageView shareadd;
	/**
	 * Tag of the edit dialog fragment, so showEditDialog can find and remove an earlier instance
	 * before showing a new one.
	 */
	private static final String EDIT_SHARE_NUM = "editsharedialog";
	private MyToolbar myToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_users);
		initViews();
		initList();

	}

	private void initViews() {
		myToolbar = new MyToolbar(this);
		// The activity reads its extras "name", "users", "mobiles" and "mac" without checks, so
		// getExtras() must return a bundle holding them.
		myToolbar.getTitle().setText(getIntent().getExtras().getString("name") + "共享管理");
		myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
		myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mlistview = (ListView) findViewById(R.id.share_userlistview);
		shareadd = (ImageView) findViewById(R.id.shareadd);
		shareadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEditDialog();
			}
		});
	}

	private void initList() {
		// The two lists are parallel: index i of each describes one person. So "mobiles" must be
		// at least as long as "users", or mobiles.get(i) throws.
		ArrayList<String> users = getIntent().getExtras()
				.getStringArrayList("users");
		final ArrayList<String> mobiles = getIntent().getExtras()
				.getStringArrayList("mobiles");
		userslist = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < users.size(); i++) {
			// A new map for each row; reusing one map would make every row show the last user.
			map = new HashMap<String, Object>();
			map.put("user_name", users.get(i));
			map.put("mobile", mobiles.get(i));
			userslist.add(map);
		}
		// Only "user_name" is bound to R.id.user_name; "mobile" stays in the row map so the delete
		// button can read it.
		usersadapter = new SimpleAdapter(ShareUsers.this, userslist,
				R.layout.adp_share_users, new String[] { "user_name" },
				new int[] { R.id.user_name }) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// super.getView inflates or recycles the row and fills in the name. The lines
				// below run on every bind, so a recycled view gets a new delete listener for its
				// current position each time.
				View view = super.getView(position, convertView, parent);
				CircleImageView icon = (CircleImageView) view
						.findViewById(R.id.user_icon);
				// Every row shows the same icon bitmap taken from AppConfig.
				icon.setImageBitmap(AppConfig.getInstance().getIconBitmap());
				Button delete = (Button) view.findViewById(R.id.share_delete);
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog is shown first, then its window content is replaced by the
						// dailog_quit layout; message, confirm and cancel are looked up in that
						// window.
						final AlertDialog dialog = new AlertDialog.Builder(
								ShareUsers.this).create();
						dialog.show();
						final Window window = dialog.getWindow();
						window.setContentView(R.layout.dailog_quit);
						((TextView) window.findViewById(R.id.message))
								.setText(R.string.device_delete_user);
						final Button confirm = (Button) window
								.findViewById(R.id.btn_confirm);
						confirm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The mobile is read before the removal on the next line, because
								// afterwards the index points at a different row or none.
								final String mobile = (String) userslist.get(
										position).get("mobile");
								// The row is removed locally before the request is sent; the
								// failure callback puts it back.
								final Map<String, Object> row = userslist.remove(position);
								usersadapter.notifyDataSetChanged();
								dialog.dismiss();
								HttpRestClient
										.delete(HttpAPI.deleteDevice(
												mobile,
												getIntent()
														.getExtras()
														.getString("mac")),
												new JsonHttpResponseHandler() {
													@Override
													public void onSuccess(
															int statusCode,
															Header[] headers,
															JSONObject response) {
														LogUtil.v("Bravavex",
																response.toString());
													}

													@Override
													public void onFailure(
															int statusCode,
															Header[] headers,
															Throwable throwable,
															JSONObject errorResponse) {
														// Math.min clamps the index in case the list has
														// shrunk since. For example, with position 3 and
														// only 2 rows left, the row goes back at index 2,
														// the end, instead of throwing.
														userslist.add(Math.min(position, userslist.size()), row);
														usersadapter.notifyDataSetChanged();
														Toast.makeText(ShareUsers.this, "取消共享失败，请检查网络",
																Toast.LENGTH_SHORT).show();
													}

													// A reply that is not JSON (e.g. an error page) fails the same way.
													@Override
													public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
														// The null cast picks the JSONObject overload, so
														// text replies take the same restore-and-toast path.
														onFailure(statusCode, headers, throwable, (JSONObject) null);
													}
												});
							}
						});
						final Button cancel = (Button) window
								.findViewById(R.id.btn_cancel);
						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});
					}
				});
				return view;
			}
		};
		mlistview.setAdapter(usersadapter);
	}


	/**
	 * The old fragment with the same tag is removed in the same transaction that shows the new
	 * dialog, so only one edit dialog is on screen.
	 */
	private void showEditDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment fragment = getFragmentManager().findFragmentByTag(
				EDIT_SHARE_NUM);
		if (fragment != null) {
			ft.remove(fragment);
		}

		DialogFragmentEdit dialogFragmentEdit = new DialogFragmentEdit() {
			@Override
			public void confirm(String txt) {
				String num = "";
				String regEx = "[^0-9]";
				Pattern p = Pattern.compile(regEx);
				// A picked contact's name, shown after the number as " (name)", is no part of it.
				String numstr = p.matcher(txt.replaceAll(" \\(.*\\)$", "")).replaceAll("").trim();
				// The number is the last 11 digits, and the first of them must be 1. In the
				// example, index 2 is '1', so num becomes "13800138000"; input with fewer than 11
				// digits leaves num empty.
				if (numstr.length() >= 11
						&& Integer.parseInt(String.valueOf(numstr
								.charAt(numstr.length() - 11))) == 1) {
					num = numstr.substring(numstr.length() - 11,
							numstr.length());
				}
				if (num.equals("")) {
					Toast.makeText(ShareUsers.this,
							R.string.share_re_input,
							Toast.LENGTH_SHORT).show();
				} else if(num.equals(AppConfig.getInstance().getMobile())){
					Toast.makeText(ShareUsers.this,
							R.string.share_myself, Toast.LENGTH_SHORT)
							.show();
				} else {
					// This local map shadows the field. It is built before the request so the
					// success callback can append it; the name is unknown here, so the number
					// fills both keys.
					final Map<String, Object> map = new HashMap<>();
					map.put("user_name", num);
					map.put("mobile", num);
					HttpRestClient.post(HttpAPI.share_device(AppConfig
							.getInstance().getMobile(),
							getIntent().getExtras().getString("mac"), num),
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									LogUtil.v("Bravavex", response.toString());
									try {
										// Any description is toasted, including refusals, but the
										// row is added only when it is exactly "成功."; a reply
										// without "description" gives no feedback.
										if (response.has("description")) {
											if (response
													.getString(
															"description")
													.equals("成功.")) {
												userslist.add(map);
												usersadapter
														.notifyDataSetChanged();
											}
											Toast.makeText(
													ShareUsers.this,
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
									Toast.makeText(ShareUsers.this,
											R.string.share_fail,
											Toast.LENGTH_SHORT).show();
								}

								// A reply that is not JSON (e.g. an error page) fails the same way.
								@Override
								public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
									onFailure(statusCode, headers, throwable, (JSONObject) null);
								}
							});
					// The dialog closes as soon as the request is sent, and the result arrives
					// later as a toast. Invalid or own-number input returns earlier and keeps the
					// dialog open for correction.
					dismiss();
				}
			}

		};
		Bundle bundle = new Bundle();
		// The dialog gets its title string and an empty "txt", so it opens with a blank field.
		bundle.putString("title",
				AppConfig.getInstance().getContext()
						.getString(R.string.share_title));
		bundle.putString("txt", "");
		dialogFragmentEdit.setArguments(bundle);
		dialogFragmentEdit.show(ft, EDIT_SHARE_NUM);
	}
}
