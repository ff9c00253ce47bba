/*
 * Shows the electricity use of the devices in the intent's "macs" extra as a grid of bars, for
 * hourly, daily or monthly periods chosen by three buttons. The period index (HOUR, DAY, MONTH)
 * selects a slot in the parallel arrays and in energyList, so data, maximum, selection and fetch
 * state are kept per period. setViews runs on resume and on each button press: it rebuilds the
 * grid and, when the period has no data yet, starts getList. getList's reply sums values across
 * devices by timestamp and calls setViews again if the period is still shown. Tapping a bar
 * selects it and shows its value divided by 1000.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.BaseAppCompatActivity;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnergyAty extends BaseAppCompatActivity {
    /**
     * Period indexes. Each one indexes STYLE_POST, KEYS, DATE_FORMAT, buttons and the per-period
     * arrays below.
     */
    private static final int HOUR = 0;
    private static final int DAY = 1;
    private static final int MONTH = 2;
    /**
     * The "style" value that getList sends for each period.
     */
    private static final String[] STYLE_POST = {"2", "3", "4"};
    private static final String[] KEYS = {"时用度数", "日用度数", "月用度数"};
    /**
     * Axis label pattern per period. Timestamps are formatted with it as milliseconds; DAY, for
     * example, gives month/day.
     */
    private static final String[] DATE_FORMAT = {"d/H", "M/d", "y/M"};

    /**
     * Column and bar widths in dp, scaled by density; each bar is 2 dp narrower than its column.
     */
    private static final int ITEM_WIDTH = 30;
    private static final int BAR_WIDTH = 28;

    private float density;
    private long height;

    private GridView gridView;
    private TextView energyKey;
    private TextView energyValue;
    private Button[] buttons = new Button[3];
    private ArrayList<ArrayList<EnergyItem>> energyList = new ArrayList<>();
    /**
     * Largest summed value per period. Bar heights are scaled against it, and getList only ever
     * raises it.
     */
    private long[] max = new long[]{0, 0, 0};
    /**
     * Index of the selected bar per period, or -1 for none.
     */
    private int[] itemPosition = new int[]{-1, -1, -1};
    /**
     * isHas means the period's data has arrived and sits in energyList. isSeek means a request for
     * the period is in flight, so setViews does not send another.
     */
    private boolean[] isHas = new boolean[]{false, false, false};
    private boolean[] isSeek = new boolean[]{false, false, false};
    private int style;
    /**
     * True between onResume and onPause; reply callbacks only update the views while it holds.
     */
    private boolean isResume;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.energy);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        height = dm.heightPixels;

        ArrayList<EnergyItem> hour_list = new ArrayList<>();
        ArrayList<EnergyItem> day_list = new ArrayList<>();
        ArrayList<EnergyItem> month_list = new ArrayList<>();

        energyList.add(hour_list);
        energyList.add(day_list);
        energyList.add(month_list);

        // The daily period is shown first; onResume's setViews fetches it.
        style = DAY;

        initToolbar();
        title.setText("电量统计");

        gridView = (GridView) findViewById(R.id.grid);
        energyKey = (TextView) findViewById(R.id.energykey);
        energyValue = (TextView) findViewById(R.id.energyvalue);
        buttons[0] = (Button) findViewById(R.id.shi);
        buttons[1] = (Button) findViewById(R.id.ri);
        buttons[2] = (Button) findViewById(R.id.yue);

        buttons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                style = HOUR;
                setViews();
            }
        });
        buttons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                style = DAY;
                setViews();
            }
        });
        buttons[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                style = MONTH;
                setViews();
            }
        });
    }

    /**
     * Clears the period's selection first, so switching periods drops the highlighted bar. The
     * grid is then sized to one ITEM_WIDTH column per item in a single row. For example, 24 items
     * at density 2 give a grid 1440 px wide with 60 px columns.
     */
    private void setGridView() {
        if (itemPosition[style] != -1) {
            energyList.get(style).get(itemPosition[style]).setClick(false);
            itemPosition[style] = -1;
        }

        int w, columnWidth;

        w = energyList.get(style).size();
        w = (int) (w * ITEM_WIDTH * density);
        columnWidth = (int) (ITEM_WIDTH * density);
        LinearLayout.LayoutParams LinearParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(LinearParams);
        gridView.setColumnWidth(columnWidth);
        gridView.setHorizontalSpacing(0);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(energyList.get(style).size());

        GridViewAdapter adapter = new GridViewAdapter(getApplicationContext(), energyList.get(style));
        gridView.setAdapter(adapter);
    }

    /**
     * Picks the status line from the period's state: loaded but empty, loaded, not loaded with the
     * network flag on (fetch unless a fetch is already running), or not loaded with it off.
     * energyValue is cleared because setGridView has just dropped the selection.
     */
    private void setViews() {
        for (int i = 0; i < 3; i++)
            buttons[i].setTextColor(getResources().getColor(R.color.energy_unselect));
        buttons[style].setTextColor(Color.WHITE);

        setGridView();

        energyValue.setText("");
        if (isHas[style] && energyList.get(style).size() == 0)
            energyKey.setText("无可用数据");

        if (isHas[style] && energyList.get(style).size() != 0)
            energyKey.setText(KEYS[style]);

        if (!isHas[style] && MainAty.isNet) {
            energyKey.setText("数据加载中...");
            if (!isSeek[style])
                getList(style);
        }

        if (!isHas[style] && !MainAty.isNet)
            energyKey.setText("请检查网络");
    }

    /**
     * Posts one electricity request for all devices in the macs extra, a JSON array string, and
     * appends to energyList[sty]. sty is captured, so a reply for a period no longer shown still
     * stores its data. isSeek is set first so repeated presses send no duplicate request.
     */
    private void getList(final int sty) {
        isSeek[sty] = true;
        final String macs = getIntent().getExtras().getString("macs");
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", macs);
        params.put("type", "2");
        params.put("style", STYLE_POST[sty]);

        HttpRestClient.post(this, HttpAPI.electricity(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null && response.has("data")) {
                    try {
                        JSONArray jsonArrayMacs = new JSONArray(macs);
                        HashMap<Long, Long> hashMap = new HashMap<>();
                        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT[sty]);

                        // response.data holds one array per device id, each entry a [timestamp,
                        // value] pair. A missing device key throws and fails the whole reply.
                        for (int i = 0; i < jsonArrayMacs.length(); i++) {
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray(jsonArrayMacs.getString(i));
                            HashMap<Long, Long> mHashMap = new HashMap<>();
                            for (int j = 0; j < jsonArray.length(); j++) {
                                long x_value = jsonArray.getJSONArray(j).getLong(0);
                                long y_value = jsonArray.getJSONArray(j).getLong(1);

                                // Non-positive values are dropped. A later entry with the same
                                // timestamp replaces an earlier one for that device.
                                if (y_value > 0)
                                    mHashMap.put(x_value, y_value);

                                // After a device's last entry, its values are added into hashMap
                                // by timestamp, so devices reporting the same time are summed. For
                                // example, 300 and 200 at one timestamp give a single bar of 500.
                                // A device with no entries adds nothing.
                                if (j == jsonArray.length() - 1) {
                                    Set keys = mHashMap.keySet();
                                    for (Object aKeys : keys) {
                                        long key = (long) aKeys;
                                        if (hashMap.containsKey(key))
                                            hashMap.put(key, mHashMap.get(key) + hashMap.get(key));
                                        else
                                            hashMap.put(key, mHashMap.get(key));
                                    }
                                }
                            }

                        }

                        // Sorting the timestamps puts the bars in time order. energyList[sty] is
                        // only appended to and isHas[sty] is never reset, so a period is not
                        // fetched again after a successful reply.
                        Object[] key = hashMap.keySet().toArray();
                        Arrays.sort(key);
                        for (int i = 0; i < key.length; i++) {
                            if (max[sty] < hashMap.get(key[i]))
                                max[sty] = hashMap.get(key[i]);

                            String sDateTime = sdf.format(key[i]);

                            EnergyItem item = new EnergyItem();
                            item.setClick(false);
                            // Month labels drop the first two characters of the "y/M" text, which
                            // for a four-digit year leaves its last two digits and the month.
                            if (sty == MONTH)
                                item.setTime(sDateTime.substring(2, sDateTime.length()));
                            else
                                item.setTime(sDateTime);
                            item.setBar(hashMap.get(key[i]));

                            energyList.get(sty).add(item);
                        }
                        isHas[sty] = true;
                        isSeek[sty] = false;

                        // Redraws only if this period is still selected and the activity is
                        // resumed. Otherwise the next onResume or button press draws the stored
                        // data.
                        if (style == sty && isResume)
                            setViews();
                    } catch (JSONException e) {
                        isSeek[sty] = false;
                        if (style == sty && isResume)
                            energyKey.setText("获取数据失败");
                    }
                } else {
                    isSeek[sty] = false;
                    if (style == sty && isResume)
                        energyKey.setText("获取数据失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isSeek[sty] = false;
                // With the network flag off the message asks the user to check the network;
                // otherwise it reports that the server connection failed.
                if (style == sty && isResume && !MainAty.isNet)
                    energyKey.setText("请检查网络");
                if (style == sty && isResume && MainAty.isNet)
                    energyKey.setText("连接服务器失败");
            }

            // A reply that is no JSON object (an error page, an array) ends the request the same way,
            // so the period is not left loading and can be asked for again
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A top-level JSON array is passed on as null, which takes the missing-data branch
                // and shows the failure text.
                onSuccess(statusCode, headers, (JSONObject) null);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before setViews so replies arriving from now on may update the views.
        isResume = true;
        setViews();
    }

    /**
     * Draws one bar per EnergyItem of the list it was given. It reads max, itemPosition and
     * energyValue through the current style, so it must be built for energyList[style].
     */
    public class GridViewAdapter extends BaseAdapter {
        List<EnergyItem> list;
        Context context;

        public GridViewAdapter(Context _context, List<EnergyItem> _list) {
            list = _list;
            context = _context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Inflates a fresh view on every call instead of reusing convertView, and each cell's
            // listener captures its own position.
            convertView = LayoutInflater.from(context).inflate(R.layout.adp_energy, null);

            RelativeLayout chart = (RelativeLayout) convertView.findViewById(R.id.chart);
            // The chart area is at least half the screen height.
            chart.setMinimumHeight((int) (height / 2));
            ImageView itemBar = (ImageView) convertView.findViewById(R.id.itemBar);
            TextView itemTime = (TextView) convertView.findViewById(R.id.itemTime);

            EnergyItem energyItem = list.get(position);
            itemTime.setText(energyItem.getTime());
            // The largest value gets height/2 pixels and the others get a proportional height. For
            // example, a screen height of 1920 and a max of 500 turn a value of 250 into 480 px.
            // max is positive whenever items exist, because only positive values are stored.
            itemBar.setMinimumHeight((int) (energyItem.getBar() * height / (max[style] * 2)));
            itemBar.setMinimumWidth((int) (BAR_WIDTH * density));

            if (energyItem.getClick()) {
                // The selected bar's value divided by 1000 (1500 shows 1.5). It is written while
                // drawing, so the text follows the selection.
                energyValue.setText(energyItem.getBar() / 1000.0 + "");
                itemTime.setTextColor(getResources().getColor(R.color.colorPrimary));
                itemBar.setBackgroundColor(getResources().getColor(R.color.energy_select));
            } else {
                itemTime.setTextColor(getResources().getColor(R.color.key));
                itemBar.setBackgroundColor(getResources().getColor(R.color.energy_unselect));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected bar does nothing. Otherwise the old selection
                    // is cleared, the new one is marked and the grid is redrawn, which writes the
                    // new value.
                    if (position != itemPosition[style]) {
                        if (itemPosition[style] != -1)
                            list.get(itemPosition[style]).setClick(false);
                        itemPosition[style] = position;
                        list.get(position).setClick(true);
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * One bar: its axis label, its summed value and whether it is the selected one.
     */
    public class EnergyItem {
        private boolean click;
        private String time;
        private long bar;

        public boolean getClick() {
            return click;
        }

        public void setClick(boolean click) {
            this.click = click;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public long getBar() {
            return bar;
        }

        public void setBar(long bar) {
            this.bar = bar;
        }
    }
}
