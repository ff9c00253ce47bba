/*
 * Lists the devices from FragmentDevice.devices on two swipeable pages: rows whose owner is
 * Device.ADMIN, and rows shared to the user. Each row's sharing line is filled in from the server.
 * onCreate builds the toolbar, then the pager whose inflated pages supply both ListViews, then the
 * adapters bound to them. The order matters because initDate uses the list views that
 * initViewPager finds. Each onResume rebuilds both lists and sends one HTTP request per row, and
 * that request's callback rewrites the row's "share" text. Tapping an administered row opens
 * ShareUsers with the row's name, mac, users and mobiles.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.adpter.ViewPagerAdapter;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManagement extends AppCompatActivity{
    private Toolbar mToolbar;
    private View statusbar;
    private ImageView back;

    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;
    private List<View> views;

    private TextView owner;
    private TextView sharer;
    /**
     * Page index whose tab is currently styled as selected; setCurrentDot compares against it to
     * skip restyling the same page.
     */
    private int currentIndex;

    private ListView ownerlistview;
    private ListView sharerlistview;
    /**
     * Each row map holds the keys icon, name, mac and share. Owner rows also hold users and
     * mobiles ArrayLists, which the reply callbacks fill.
     */
    private List<Map<String,Object>> ownerlist;
    private List<Map<String,Object>> sharerlist;
    private SimpleAdapter owneradapter;
    private SimpleAdapter shareradapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicemanagement);
        initMyToolbar();
        initViewPager();
        initDate();
    }

    @Override
    public void onResume() {
        super.onResume();
        initList();
    }

    /**
     * Creates the backing lists and adapters once. initList later clears and refills these same
     * list objects, so the adapters never need rebinding.
     */
    private void initDate(){
        ownerlist=new ArrayList<>();
        sharerlist=new ArrayList<>();
        owneradapter=new SimpleAdapter(
                this,
                ownerlist,
                R.layout.adp_device_owner,
                new String[]{"icon","name","share"},
                new int[]{R.id.device_icon,R.id.device_name,R.id.device_share}){
            @Override
            public boolean isEnabled(int position) {
                // A row stays unclickable while its share text is still the fetching placeholder
                // set in initList, so ShareUsers is not opened before the row's reply arrives.
                // Once the text becomes a result or the failure text, the row can be clicked.
                String status=(String)ownerlist.get(position).get("share");
                if(status.equals("获取中..."))return false;
                return true;
            }
        };
        shareradapter=new SimpleAdapter(
                this,
                sharerlist,
                R.layout.adp_device_share,
                new String[]{"icon","name","share"},
                new int[]{R.id.device_icon,R.id.device_name,R.id.device_share}){
            // Shared-to-me rows are display only and have no click action. The rows are disabled,
            // not the list, so the list still scrolls.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };

        ownerlistview.setAdapter(owneradapter);
        sharerlistview.setAdapter(shareradapter);
        // Values come from the row map. users and mobiles are the lists put there by initList and
        // appended to by the share_user reply, so they are empty when that reply listed no one.
        ownerlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(DeviceManagement.this,ShareUsers.class);
                intent.putExtra("name",(String)ownerlist.get(position).get("name"));
                intent.putExtra("mac",(String) ownerlist.get(position).get("mac"));
                intent.putExtra("users",(ArrayList)ownerlist.get(position).get("users"));
                intent.putExtra("mobiles",(ArrayList)ownerlist.get(position).get("mobiles"));
                startActivity(intent);
            }
        });
    }


    /**
     * Runs on every resume so the rows follow the current FragmentDevice.devices; clearing and
     * refilling keeps the adapters' list objects. Every row starts with the fetching placeholder,
     * then each of the two loops below sends one request per row.
     */
    private void initList(){
        ownerlist.clear();
        sharerlist.clear();

        for(int i=0;i<FragmentDevice.devices.getCount();i++){
            Device device=FragmentDevice.devices.getDevice(i);
            final Map<String, Object> map = new HashMap<>();
            map.put("icon",device.getIcon());
            map.put("name",device.getName());
            map.put("mac",device.getMac());
            map.put("share","获取中...");
            // Administered devices go to the first page and get empty users and mobiles lists
            // here, so the click handler finds both keys even before a reply.
            if(device.getOwner()==Device.ADMIN) {
                final ArrayList<String> users=new ArrayList<>();
                final ArrayList<String> mobiles=new ArrayList<>();
                map.put("users",users);
                map.put("mobiles",mobiles);
                ownerlist.add(map);
            }
            else
                sharerlist.add(map);

        }
        // Shows the rows with the placeholder at once, before any request returns.
        owneradapter.notifyDataSetChanged();
        shareradapter.notifyDataSetChanged();

        for(int i=0;i<sharerlist.size();i++) {
            // Each callback captures its own row map, so replies may arrive in any order. A reply
            // belonging to an earlier resume writes to a map no longer in the list and only
            // triggers a redraw.
            final Map<String,Object> map=sharerlist.get(i);
            HttpRestClient.get(HttpAPI.getOwner(AppConfig.getInstance().getMobile(),
                            (String) map.get("mac")),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            LogUtil.v("bravavex", response.toString());
                            try{
                                // Only the first entry of userDevices is read: its nickname if
                                // present, else its mobile, after the "from" label. An empty array
                                // makes getJSONObject(0) throw, which lands in the catch and shows
                                // the failure text.
                                if(response.getJSONArray("userDevices").getJSONObject(0).has("nickname"))
                                    map.put("share","来自  "+response.getJSONArray("userDevices").getJSONObject(0).getString("nickname"));
                                else
                                    map.put("share","来自  "+response.getJSONArray("userDevices").getJSONObject(0).getString("mobile"));
                                shareradapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                map.put("share","获取失败");
                                shareradapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            map.put("share","获取失败");
                            shareradapter.notifyDataSetChanged();
                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
        }

        for(int i=0;i<ownerlist.size();i++) {
            final Map<String,Object> map=ownerlist.get(i);
            // Administered devices ask share_user for everyone the device is shared with.
            HttpRestClient.get(HttpAPI.share_user(AppConfig.getInstance().getMobile(),
                            (String) map.get("mac")),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            LogUtil.v("bravavex", response.toString());
                            try{
                                JSONArray jsonArray=response.getJSONArray("userDevices");
                                // An empty userDevices array means no one shares the device, shown
                                // as the "not shared" text.
                                if(jsonArray.length()==0)
                                    map.put("share","未共享");
                                else{
                                    StringBuffer share=new StringBuffer();
                                    ArrayList<String>users=(ArrayList<String>)map.get("users");
                                    ArrayList<String>mobiles=(ArrayList<String>)map.get("mobiles");
                                    // Builds the "shared to" label followed by names joined by
                                    // commas. For example, entries {nickname A, mobile m1} and
                                    // {mobile m2} give 共享至A,m2, users [A, m2] and mobiles [m1,
                                    // m2]. The nickname wins for display, but mobiles holds the
                                    // mobile.
                                    for(int i=0;i<jsonArray.length();i++){
                                        String name;
                                        if(jsonArray.getJSONObject(i).has("nickname"))
                                            name=jsonArray.getJSONObject(i).getString("nickname");
                                        else
                                            name=jsonArray.getJSONObject(i).getString("mobile");
                                        if(i==0)
                                            share.append("共享至"+name);
                                        else
                                            share.append(","+name);
                                        users.add(name);
                                        mobiles.add(jsonArray.getJSONObject(i).getString("mobile"));
                                    }
                                    map.put("share",share.toString());
                                    // users and mobiles are the same list objects already in the
                                    // map, so these puts leave the map's contents as they were.
                                    map.put("users",users);
                                    map.put("mobiles",mobiles);
                                }
                                // Redraws for both the "not shared" case and the filled label.
                                owneradapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                map.put("share","获取失败");
                                owneradapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            map.put("share","获取失败");
                            owneradapter.notifyDataSetChanged();
                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
        }

    }

    private void initMyToolbar(){
        statusbar = findViewById(R.id.statusbar);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        back = (ImageView) findViewById(R.id.toolbar_back);
        owner = (TextView) findViewById(R.id.toolbar_owner);
        sharer = (TextView) findViewById(R.id.toolbar_sharer);

        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The status bar is made translucent from KitKat up. Below that, the statusbar view is set
        // to GONE so it takes no space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            statusbar.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates both pages here so their ListViews can be found before they are attached. Page 0
     * holds administered devices and page 1 shared ones, matching the owner and sharer tabs, which
     * switch pages on click.
     */
    private void initViewPager(){
        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList<View>();
        views.add(inflater.inflate(R.layout.devicemanagement_owner, null));
        views.add(inflater.inflate(R.layout.devicemanagement_sharer, null));
        ownerlistview=(ListView) views.get(0).findViewById(R.id.ownerlistview);
        sharerlistview=(ListView) views.get(1).findViewById(R.id.sharerlistview);
        vpAdapter = new ViewPagerAdapter(views,this);
        vp = (ViewPager)findViewById(R.id.viewpager);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            public void onPageSelected(int position){
                setCurrentDot(position);
            }
            public void onPageScrollStateChanged(int state){
            }
        });
        owner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp.setCurrentItem(0);
            }
        });
        sharer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vp.setCurrentItem(1);
            }
        });
        // Starts on page 0 with the owner tab styled selected and disabled, so tapping it again
        // does nothing. This must agree with currentIndex for setCurrentDot's early return to be
        // right.
        currentIndex=0;
        owner.setTextColor(getResources().getColor(R.color.devicemanagement_select));
        sharer.setTextColor(getResources().getColor(R.color.devicemanagement_unselect));
        owner.setEnabled(false);
        sharer.setEnabled(true);
    }

    /**
     * Restyles the tabs for the page just selected: the selected tab gets the select colour and is
     * disabled, the other gets the unselect colour and is enabled. Out-of-range positions and the
     * page already marked current return unchanged.
     */
    private void setCurrentDot(int position) {
        if (position < 0 || position > views.size() - 1 || currentIndex == position) {
            return;
        }
        if(position==0){
            owner.setTextColor(getResources().getColor(R.color.devicemanagement_select));
            sharer.setTextColor(getResources().getColor(R.color.devicemanagement_unselect));
            owner.setEnabled(false);
            sharer.setEnabled(true);
        }
        if(position==1){
            owner.setTextColor(getResources().getColor(R.color.devicemanagement_unselect));
            sharer.setTextColor(getResources().getColor(R.color.devicemanagement_select));
            owner.setEnabled(true);
            sharer.setEnabled(false);
        }
        currentIndex = position;
    }
}
