/*
 * Shows a pager of two plain text pages and a last, inflated page. That page's start button
 * records that the guide was seen, then hands off to AppConfig.goHome. The pages are built once
 * here and given to ViewPagerAdapter, which adds them to the pager and removes them as the user
 * swipes.
 */
package com.bravavex.intelligentpow.UI;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.adpter.ViewPagerAdapter;
import com.bravavex.intelligentpow.tools.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动（或版本更新后）的引导页，最后一页进入应用。
 */
public class GuideActivity extends AppCompatActivity {

    private ViewPager vp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);

        List<View> views = new ArrayList<>();
        views.add(page("智能插座，随时随地掌控电器"));
        views.add(page("能耗统计，用电情况一目了然"));
        // Inflated with no parent, because the pager adapter adds it to the pager when the page is
        // shown.
        View last = LayoutInflater.from(this).inflate(R.layout.guide_last, null);
        views.add(last);

        vp = (ViewPager) findViewById(R.id.viewpager);
        vp.setAdapter(new ViewPagerAdapter(views, this));

        last.findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 记录已看过引导，然后与闪屏一样自动登录
                AppConfig.getInstance().setGuided();
                AppConfig.getInstance().goHome(GuideActivity.this);
            }
        });
    }

    /**
     * Builds a plain page: centred text at size 22 in scaled pixels, the default unit of
     * setTextSize.
     */
    private View page(String text) {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(22);
        tv.setText(text);
        return tv;
    }
}
