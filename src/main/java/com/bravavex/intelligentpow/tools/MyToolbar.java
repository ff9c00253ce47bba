/*
 * Wires up the shared toolbar that an AppCompat activity includes under the mytoolbar id: it looks
 * up the toolbar and its back, add and title views, installs the toolbar as the support action
 * bar, and sets up the status bar area. The activity must have set its content view before
 * constructing this, since every lookup starts from the activity's views. Callers use the getters
 * to attach handlers and set the title text.
 */
package com.bravavex.intelligentpow.tools;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;

public class MyToolbar {

    private AppCompatActivity activity;
    private Toolbar mToolbar;
    private ImageView back;
    private ImageView add;
    private View view;
    private View statusbar;
    private TextView title;

    public MyToolbar(AppCompatActivity activity) {
        this.activity = activity;
        init();
    }

    private void init() {
        view = activity.findViewById(R.id.mytoolbar);
        statusbar = view.findViewById(R.id.statusbar);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        back = (ImageView) view.findViewById(R.id.toolbar_back);
        add = (ImageView) view.findViewById(R.id.toolbar_add);
        title = (TextView) view.findViewById(R.id.toolbar_title);
        // The built-in title is blanked so only the custom toolbar_title TextView shows text.
        mToolbar.setTitle("");
        activity.setSupportActionBar(mToolbar);
        applyKitKatTranslucency();
    }

    /**
     * On KitKat and newer the status bar is made translucent and the statusbar view stays visible
     * under it; on older versions the status bar cannot be translucent, so that view is hidden.
     */
    private void applyKitKatTranslucency() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            statusbar.setVisibility(View.GONE);
        }
    }

    public ImageView getBack() {
        return back;
    }

    public ImageView getAdd() {
        return add;
    }

    public TextView getTitle() {
        return title;
    }
}
