/*
 * Shows the app name with the installed version name under a toolbar whose back button closes the
 * screen. A long press on the logo opens Head for a result. When Head answers 100, this screen
 * passes 300 up to its own caller and closes, so the caller learns of a choice made two screens
 * further down.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.MyToolbar;

/**
 * 关于我们：应用名称和版本。长按logo进入调试界面Head。
 */
public class AboutusAty extends AppCompatActivity {

    /**
     * Request code for Head; onActivityResult checks it so results from anything else are ignored.
     */
    private static final int HEAD_REQUEST = 1;
    private MyToolbar myToolbar;
    private ImageView logo;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);

        myToolbar = new MyToolbar(this);
        myToolbar.getTitle().setText("关于我们");
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        version = (TextView) findViewById(R.id.aboutus_version);
        // Starts empty so that a failed lookup still shows the app name, followed by " V" with no
        // version after it.
        String name = "";
        try {
            name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(getString(R.string.app_name) + " V" + name);

        logo = (ImageView) findViewById(R.id.aboutus_logo);
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(AboutusAty.this, Head.class);
                startActivityForResult(intent, HEAD_REQUEST);
                // Returning true marks the long press as handled, so no ordinary click follows it
                // when the finger lifts.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Head选了预设服务器地址（100）：返回300，FragmentPersonal从SplashActivity重新启动以应用它
        if (requestCode == HEAD_REQUEST && resultCode == 100) {
            setResult(300);
            finish();
        }
    }
}
