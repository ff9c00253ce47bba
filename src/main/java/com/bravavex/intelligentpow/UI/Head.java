/*
 * Provides a debug screen. Here the debug flag in AppConfig can be switched, one of two preset
 * server hosts can be chosen, or a typed address can be set as the HTTP base URL. Choosing a
 * preset stores it in AppConfig and closes the screen, while confirming a typed address sets it
 * through HttpAPI and moves on to login.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.tools.ToggleButton;

public class Head extends AppCompatActivity {
    ToggleButton debug;
    EditText ip;
    RelativeLayout cloud;
    RelativeLayout local;
    Button confirm;

    private MyToolbar myToolbar;
    /**
     * Each preset button writes its host to AppConfig, sets result code 100 and closes the screen;
     * no data Intent is returned.
     */
    View.OnClickListener cloudListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //设置
            AppConfig.getInstance().setHttpAddress("203.0.113.10");
            setResult(100);
            finish();
        }
    };
    View.OnClickListener localListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //设置
            AppConfig.getInstance().setHttpAddress("192.168.2.201");
            setResult(100);
            finish();
        }
    };
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The regex removes every whitespace character, not just those at the ends, so input
            // made only of spaces becomes empty and is rejected.
            String ipp=ip.getText().toString().trim().replaceAll("\\s*", "");
            if (ipp.isEmpty()){
                Toast.makeText(getApplicationContext(),"IP不能为空",Toast.LENGTH_SHORT).show();
            }else {
                // The typed text goes to HttpAPI rather than AppConfig. Login then opens and this
                // screen is finished, so Back does not return to it.
                HttpAPI.setBaseUrl(ipp);
                Intent intent = new Intent(Head.this, LoginAty.class);
                startActivity(intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.head);

        myToolbar = new MyToolbar(this);
        myToolbar.getTitle().setText("Debug");
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Head.this.finish();
            }
        });

        debug=(ToggleButton)findViewById(R.id.debug_switch);
        // The switch starts at the stored debug flag.
        if (AppConfig.getInstance().getDebug()) {
            debug.setToggleOn(false);
        } else {
            debug.setToggleOff(false);
        }
        debug.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // setDebug takes no argument and is called on every change without on, so
                // AppConfig decides the new value.
                AppConfig.getInstance().setDebug();
            }
        });
        ip=(EditText)findViewById(R.id.ip);
        cloud=(RelativeLayout)findViewById(R.id.btn_cloud);
        local=(RelativeLayout)findViewById(R.id.btn_local);
        confirm=(Button)findViewById(R.id.btn_confirm);
        cloud.setOnClickListener(cloudListener);
        local.setOnClickListener(localListener);
        confirm.setOnClickListener(confirmListener);



    }





}
