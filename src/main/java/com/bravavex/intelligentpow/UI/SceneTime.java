/*
 * Screen for creating a timed scene: a toolbar with back and save buttons above a TimePicker whose
 * changes are stored in hour and minute and echoed in a toast; the save button only writes a log
 * line.
 */
package com.bravavex.intelligentpow.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;

import java.util.Calendar;

public class SceneTime extends AppCompatActivity{
    private MyToolbar myToolbar;
    private TimePicker timePicker;
    /**
     * Written only by the picker listener, so both stay 0 until the user changes the time.
     */
    private int hour;
    private int minute;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenetime);
        // The toolbar wraps this activity, and its back and add buttons are configured through
        // getters.
        myToolbar = new MyToolbar(this);
        myToolbar.getTitle().setText("新建定时场景");
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });
        myToolbar.getAdd().setBackgroundResource(R.drawable.icon_save);
        myToolbar.getAdd().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.v("Bravavex","保存场景");
            }
        });

        Calendar.getInstance();
        timePicker = (TimePicker)findViewById(R.id.timePicker);
        // Fires only when the time changes, so the picker's initial time is never copied into hour
        // and minute.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                SceneTime.this.hour = hourOfDay;
                SceneTime.this.minute = minute;
                Toast.makeText(SceneTime.this,"您选择的时间：" + hourOfDay + "时  " + minute + "分", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
