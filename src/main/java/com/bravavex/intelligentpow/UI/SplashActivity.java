/*
 * Shows the splash layout, prepares shared settings, and after one second sends the user either
 * home or to the guide. onCreate saves the application context in a static field, points HttpAPI
 * at the configured address, and records the screen size if none is saved. It then posts a delayed
 * message through the base class's mHandler, and handleMessage acts on it. AppConfig.goHome is
 * used when the stored version code equals getVersion(); otherwise GuideActivity starts.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.BaseAppCompatActivity;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tools.AppConfig;

/**
 * 闪屏画面
 */
public class SplashActivity extends BaseAppCompatActivity {

    private static final int GO_HOME = 1000;
    private static final int GO_GUIDE = 1001;
    // 延迟1秒
    private static final long SPLASH_DELAY_MILLIS = 1000;
    /**
     * Static application context, set in onCreate; it stays null until the splash has run once.
     */
    public static Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        context = getApplicationContext();
        // The base URL is set here, before any request the later screens make through HttpAPI.
        HttpAPI.setBaseUrl(AppConfig.getInstance().getHttpAddress());
        // 尚未保存屏幕尺寸时读取并保存
        if (AppConfig.getInstance().getWidth() == 0
                || AppConfig.getInstance().getHeight() == 0) {
            DisplayMetrics metric = new DisplayMetrics();
            // Sizes are in pixels, from the default display's metrics.
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            AppConfig.getInstance().setScreen(metric.widthPixels,
                    metric.heightPixels);
        }

        if (AppConfig.getInstance().getVersioncode() == AppConfig.getInstance().getVersion()) {
            mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
        } else {
            mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
        }

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case GO_HOME:
                AppConfig.getInstance().goHome(this);
                break;
            case GO_GUIDE:
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                // The splash finishes after starting the guide, so Back from the guide does not
                // return here.
                finish();
                break;
            default:
                break;
        }
    }

}
