/*
 * Hosts three tab labels and three fragments that are created once in onCreate. A tap finds the
 * index of the tapped label, and showTab swaps that fragment into the container and recolours the
 * labels. The toolbar is built here and exposed through a static getter so the fragments can reset
 * it. A receiver for connectivity changes keeps the static isNet flag current from onCreate until
 * onDestroy unregisters it.
 */
package com.bravavex.intelligentpow.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;

/**
 * 主界面：设备、场景、我的三个标签，共用一个toolbar。
 */
public class MainAty extends AppCompatActivity {

    /** 手机当前是否有网络连接，由网络广播保持更新 */
    public static boolean isNet;
    /**
     * Static so the getter needs no activity reference; it holds the toolbar of the MainAty
     * created most recently.
     */
    private static MyToolbar myToolbar;

    /**
     * Text colours of an unselected tab and of the selected tab, as opaque ARGB values.
     */
    private static final int TAB_COLOR = 0xff888888;
    private static final int TAB_COLOR_SELECTED = 0xff1e88e5;

    private TextView[] tabs;
    private Fragment[] fragments;
    private Fragment current;

    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNet = checkNet(context);
            LogUtil.v("Bravavex", "网络连接：" + isNet);
        }
    };

    View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compares by identity against the three labels; a view that is none of them does
            // nothing.
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] == v) {
                    showTab(i);
                }
            }
        }
    };

    public static MyToolbar getMyToolbar() {
        return myToolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myToolbar = new MyToolbar(this);

        // Read once here so isNet is correct before the first connectivity broadcast arrives.
        isNet = checkNet(this);
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        tabs = new TextView[]{(TextView) findViewById(R.id.tab_device),
                (TextView) findViewById(R.id.tab_scene), (TextView) findViewById(R.id.tab_personal)};
        fragments = new Fragment[]{new FragmentDevice(), new FragmentScene(), new FragmentPersonal()};
        for (TextView tab : tabs) {
            tab.setOnClickListener(tabListener);
        }
        // Opens on the first tab; current is still null, so the guard in showTab lets this call
        // through.
        showTab(0);
    }

    /**
     * 用replace切换fragment：各fragment缓存自己的根视图，并在onActivityCreated里重设toolbar。
     */
    private void showTab(int index) {
        // Tapping the tab already shown does nothing, so the fragment is never replaced with
        // itself.
        if (current == fragments[index]) {
            return;
        }
        current = fragments[index];
        getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            tabs[i].setTextColor(i == index ? TAB_COLOR_SELECTED : TAB_COLOR);
        }
    }

    /**
     * A missing ConnectivityManager and no active network both count as offline, and so does a
     * network that is still connecting.
     */
    private static boolean checkNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before calling super, pairing the registration made in onCreate.
        unregisterReceiver(netReceiver);
        super.onDestroy();
    }
}
