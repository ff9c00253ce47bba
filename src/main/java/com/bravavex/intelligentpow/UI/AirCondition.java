/*
 * Shows one air-conditioner device from the shared FragmentDevice.devices list and lets the user
 * change its power, mode, temperature, wind and swing, share it, and open its power and energy
 * screens. Each tap first changes the local AC model and the views. Then upload() counts a pending
 * request in threads and posts a debounced runnable that sends only the last tap of a burst.
 * Control responses release that count through afterThreads(). Once no upload or GET is pending,
 * refreshAC() schedules a GET one second later; its reply updates the model and views and
 * schedules the next poll. The counters are shared by the click listeners, handler runnables and
 * HTTP callbacks, and onPause stops the polling loop that onResume restarts.
 */
package com.bravavex.intelligentpow.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.model.AC;
import com.bravavex.intelligentpow.model.Device;
import com.bravavex.intelligentpow.model.Devices;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.BottomPopView;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.ogaclejapan.arclayout.AnimatorUtils;
import com.ogaclejapan.arclayout.ArcLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCondition extends AppCompatActivity {
    /**
     * Debounce delay in milliseconds before a control upload is sent; taps of the same kind within
     * this window collapse into one request.
     */
    private final static int UPLOAD_TIME = 300;
    /**
     * Operation codes passed to upload() to choose which request, if any, is sent.
     */
    private final static int ONOFF = 0;
    private final static int MODE = 1;
    private final static int TEMP = 2;
    private final static int WIND = 3;
    private final static int UPDOWN = 4;
    /**
     * Delay in milliseconds between the moment nothing is pending and the next status GET.
     */
    private final static int FLASH_TIME = 1000;
    private final static String EDIT_SHARE_NUM = "editsharedialog";//分享编辑dialog识别码

    /**
     * Receives the parsed GET reply; a count of 0 means the server no longer lists this device.
     */
    private Devices devices = new Devices();

    /** Runs the delayed uploads and polls on the main thread, where the counters are kept. */
    private Handler handler = new Handler();
    /**
     * Holds only the latest scheduled runnable; earlier ones still run from the handler queue and
     * skip themselves through their own flag check.
     */
    private Runnable task;
    /**
     * False between onPause and onResume; while false, refreshAC schedules nothing and a queued
     * poll does not fire, which ends the polling loop.
     */
    private Boolean isResume;
    /**
     * Generation counter for polls: each refreshAC bumps it, only the runnable holding the latest
     * value sends the GET, and that runnable resets it to 0.
     */
    private int refreshflag;
    /**
     * Control requests not yet answered, counted per tap and corrected when a debounced runnable
     * fires; a GET reply is applied and a poll scheduled only when it is 0.
     */
    private int threads;
    /**
     * GETs sent but not yet answered.
     */
    private int getflag;
    /**
     * Per-kind tap counters for the debounce in the upload_ methods; each holds how many taps of
     * that kind wait since the last send of that kind.
     */
    private int socket_flag;
    private int temp_flag;
    private int wind_flag;
    private int mode_flag;
    private int switch_flag;
    /**
     * Power and wind values saved before a GET reply (and, for acwind, a mode change) is applied,
     * so the new values can be compared with them.
     */
    private int aconOff;
    private int acwind;
    /**
     * True means power did not change, so setOnView and setOffView show or hide the menu at once;
     * false runs the arc animation.
     */
    private Boolean onoffflag;

    private Device device;
    private AC ac;
    private Intent intent;
    private MyToolbar myToolbar;
    private JsonHttpResponseHandler jsonHttpResponseHandler;
    private JsonHttpResponseHandler modsigHttpResponseHandler;
    private TextView offline;
    private RelativeLayout indoor;
    private TextView temp_indoor;
    private TextView humidity_indoor;
    private LinearLayout ac_view;
    private RelativeLayout ac_temp_view;
    private RelativeLayout ac_wind_view;
    private ImageView mode;
    private TextView temp;
    private TextView degree;
    private ImageView wind;
    private TextView fan;
    private TextView updown;
    private View acswitch;
    private View menuLayout;
    private ArcLayout arcLayout;
    private Button moshi;
    private Button fengsu;
    private Button baifeng;
    private ImageView tempjia;
    private ImageView tempjian;
    /**
     * True makes setWindView restart the fan animation; false keeps the one already running.
     */
    private Boolean windflag;
    private RelativeLayout ac_chart_view;
    private Button gonglv;
    private Button dianliang;

    private BottomPopView bottomPopView;//专用弹出底部选择框//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.aircondition);
        // The "position" extra is 1-based: position 3 reads index 2, so the list needs at least 3
        // devices; otherwise the screen closes with result 200. On success, state is reset before
        // the views are built, and refreshAC starts the polling loop.
        if (FragmentDevice.devices == null || FragmentDevice.devices.getCount() <= getIntent().getExtras().getInt("position") - 1) {
            Toast.makeText(this, R.string.device_non_existent, Toast.LENGTH_SHORT).show();
            this.setResult(200);
            finish();
        } else {
            device = FragmentDevice.devices.getDevice(getIntent().getExtras().getInt("position") - 1);
            ac = device.getAc();
            initDate();
            initViews();
            refreshAC();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes with result 100, the same as the toolbar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(100);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing isResume stops the poll loop, because refreshAC and any queued poll runnable
        // both check it.
        isResume = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initDate sets isResume true, so the first resume after onCreate does nothing. A return
        // from pause fetches at once only when nothing is pending; otherwise the pending reply or
        // afterThreads calls refreshAC.
        if (isResume == false) {
            isResume = true;
            if (threads == 0 && getflag == 0) {
                getAC();
            }
        }
    }

    private void initDate() {
        // Must run before initViews, since setViews reads onoffflag and windflag.
        isResume = true;
        refreshflag = 0;
        threads = 0;
        getflag = 0;
        socket_flag = 0;
        temp_flag = 0;
        wind_flag = 0;
        mode_flag = 0;
        switch_flag = 0;
        windflag = true;
        onoffflag = true;
        jsonHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The count is dropped first so every reply releases its GET, even one that is
                // then ignored.
                getflag--;
                // A reply is applied only when no other GET and no upload is pending. A tap made
                // meanwhile may be newer than the server state and would be undone, so the reply
                // is dropped and polling resumes when the last pending request ends.
                if (getflag == 0 && threads == 0) {
                    devices.setDevices(response);
                    if (devices.getCount() == 0) {
                        // The device is removed from the shared list at the same 0-based index
                        // this screen read it from, and the screen closes with result 100.
                        FragmentDevice.devices.getDevices().remove(getIntent().getExtras().getInt("position") - 1);
                        Toast.makeText(AirCondition.this, R.string.device_non_existent, Toast.LENGTH_SHORT).show();
                        AirCondition.this.setResult(100);
                        finish();
                    } else {
                        LogUtil.v("Bravavex", response.toString());
                        // Read before setDevice so the old power and wind can be compared with the
                        // updated model.
                        aconOff = ac.getOnoff();
                        acwind = ac.getWind();
                        device.setDevice(devices.getJsonDevice());
                        // The fan animation keeps running only if the AC was on before and after
                        // and the wind did not change; e.g. ON both times with wind 2 both times
                        // gives windflag false.
                        if (ac.getOnoff() == Device.ON && aconOff == Device.ON && ac.getWind() == acwind) {
                            windflag = false;
                        } else {
                            windflag = true;
                        }
                        if (ac.getOnoff() == aconOff) {
                            onoffflag = true;
                        } else {
                            onoffflag = false;
                        }
                        setViews();
                        // Schedules the next poll.
                        refreshAC();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                getflag--;
                // Same gate as onSuccess. A failed GET marks the device with its net-fail status,
                // which setViews shows, and polling continues.
                if (getflag == 0 && threads == 0) {
                    LogUtil.v("Bravavex", "get AC fail!!!!!!");
                    device.setNetFailStatus();
                    setViews();
                    refreshAC();
                }
            }

            // A reply that is not JSON (e.g. an error page) fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
        // Every control response, successful or not, releases one count of threads; any mismatch
        // between the views and the device is corrected by the next poll.
        modsigHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.v("Bravavex", response.toString());
                afterThreads();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LogUtil.v("Bravavex", "control fail!!!");
                afterThreads();
            }

            // A reply that is not JSON (e.g. an error page) fails the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
    }

    private void initViews() {
        myToolbar = new MyToolbar(this);
        myToolbar.getTitle().setText(device.getName());
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AirCondition.this.setResult(100);
                finish();
            }
        });
        // The share button is wired only when the user's ownership is ADMIN.
        if (device.getOwner() == Device.ADMIN) {
            myToolbar.getAdd().setBackgroundResource(R.drawable.ic_action_share);
            myToolbar.getAdd().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //打开Dialog分享
                    showEditDialog();
                }
            });
        }

        offline = (TextView) findViewById(R.id.offline);
        indoor = (RelativeLayout) findViewById(R.id.indoor);
        temp_indoor = (TextView) this.findViewById(R.id.temp_indoor);
        humidity_indoor = (TextView) this.findViewById(R.id.humidity_indoor);
        ac_view = (LinearLayout) this.findViewById(R.id.ac);
        ac_temp_view = (RelativeLayout) this.findViewById(R.id.ac_temp_view);
        ac_wind_view = (RelativeLayout) this.findViewById(R.id.ac_wind_view);
        mode = (ImageView) this.findViewById(R.id.ac_mode);
        temp = (TextView) this.findViewById(R.id.ac_temp);
        degree = (TextView) this.findViewById(R.id.ac_degree);
        wind = (ImageView) findViewById(R.id.ac_wind);
        fan = (TextView) findViewById(R.id.fan);
        updown = (TextView) findViewById(R.id.updown);
        acswitch = findViewById(R.id.fab);
        menuLayout = findViewById(R.id.menu_layout);
        arcLayout = (ArcLayout) findViewById(R.id.arc_layout);
        // Arc radius is 45% of the width from AppConfig, e.g. 1080 px gives 486.
        arcLayout.setAxisRadius((int) (AppConfig.getInstance().getWidth() * 0.45));
        moshi = (Button) this.findViewById(R.id.moshi);
        fengsu = (Button) this.findViewById(R.id.fengsu);
        baifeng = (Button) this.findViewById(R.id.baifeng);
        tempjia = (ImageView) this.findViewById(R.id.tempjia);
        tempjian = (ImageView) this.findViewById(R.id.tempjian);
        acswitch.setOnClickListener(switchListener);
        moshi.setOnClickListener(modeListener);
        fengsu.setOnClickListener(windListener);
        baifeng.setOnClickListener(updownListener);
        tempjia.setOnClickListener(tempIncreaseListener);
        tempjian.setOnClickListener(tempDecreaseListener);


        ac_chart_view = (RelativeLayout) this.findViewById(R.id.ac_chart_view);
        gonglv = (Button) this.findViewById(R.id.gonglv);
        dianliang = (Button) this.findViewById(R.id.dianliang);
        // Both chart buttons pass the device MAC as a one-element JSON array string under "macs".
        gonglv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(AirCondition.this, PowerAty.class);
                JSONArray jsonArrayMacs = new JSONArray();
                jsonArrayMacs.put(device.getMac());
                intent.putExtra("macs", jsonArrayMacs.toString());
                startActivity(intent);
            }
        });
        dianliang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(AirCondition.this, EnergyAty.class);
                JSONArray jsonArrayMacs = new JSONArray();
                jsonArrayMacs.put(device.getMac());
                intent.putExtra("macs", jsonArrayMacs.toString());
                startActivity(intent);
            }
        });
        // Central AC devices hide the chart buttons.
        if (device.getType() == Device.Central_AC) {
            ac_chart_view.setVisibility(View.GONE);
        }

        // Sizes the temperature text once, after the first layout gives the view a height: 250/300
        // of it in pixels with integer math, e.g. 120 px high gives 100 px text. The listener
        // removes itself first so later layouts do not resize it again.
        final ViewTreeObserver vto = temp.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                temp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (temp.getHeight() * 250 / 300));
            }
        });
        setViews();
    }

    View.OnClickListener switchListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Setting onoffflag false makes the menu animate. In the NORMAL power range the views
            // follow the new power state; in any other range they stay as they are and only the
            // upload is sent. windflag is set so the fan spins up on power-on.
            onoffflag = false;
            ac.setOnoff();
            if (ac.getOnoff() == Device.ON && ac.getOnoffRange() == AC.NORMAL) {
                windflag = true;
                setOnView();
            } else {
                if (ac.getOnoffRange() == AC.NORMAL) {
                    setOffView();
                }
            }
            upload(ONOFF);
        }
    };
    View.OnClickListener modeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Wind and its validity are saved before setMode. If the mode change leaves the wind
            // the same and it was already valid, the running fan animation is kept. Mode can
            // change temperature and wind, so all three views are redrawn.
            Boolean hadCorrectWind = ac.hasCorrectWind();
            acwind = ac.getWind();
            ac.setMode();
            if (ac.getWind() == acwind && hadCorrectWind) {
                windflag = false;
            } else {
                windflag = true;
            }
            setModeView();
            setTempView();
            setWindView();
            upload(MODE);
        }
    };
    View.OnClickListener windListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A wind tap always reloads the fan animation for the new wind value.
            windflag = true;
            ac.setWind();
            setWindView();
            upload(WIND);
        }
    };
    View.OnClickListener updownListener = new View.OnClickListener() {
        public void onClick(View v) {
            // For AC and Central AC devices upload(UPDOWN) sends nothing; only Plug AC devices
            // carry the swing value.
            ac.setUpdown();
            setUpdownView();
            upload(UPDOWN);
        }
    };
    View.OnClickListener tempIncreaseListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The temperature buttons are clickable only while setTempView allows, so these
            // handlers run only when the model reports room to move.
            ac.setTempIncrease();
            setTempView();
            upload(TEMP);
        }
    };
    View.OnClickListener tempDecreaseListener = new View.OnClickListener() {
        public void onClick(View v) {
            ac.setTempDecrease();
            setTempView();
            upload(TEMP);
        }
    };

    /**
     * Animators of the latest show or hide, rebuilt on each call.
     */
    private List<Animator> animList = null;

    private void showMenu() {
        if (animList != null) {
            animList.clear();
        }
        // The menu is made visible before the animation so the items can be seen flying out of the
        // switch; all items play together for 400 ms with overshoot.
        menuLayout.setVisibility(View.VISIBLE);
        animList = new ArrayList<Animator>();
        for (int i = 0, len = arcLayout.getChildCount(); i < len; i++) {
            animList.add(createShowItemAnimator(arcLayout.getChildAt(i)));
        }
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.playTogether(animList);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                menuLayout.setVisibility(View.VISIBLE);
            }
        });
        animSet.start();
    }

    private void hideMenu() {
        if (animList != null) {
            animList.clear();
        }
        animList = new ArrayList<Animator>();
        // Items are collected last-first and pulled into the switch with anticipation; the menu
        // becomes invisible only when the whole set ends, so the items stay visible while moving.
        for (int i = arcLayout.getChildCount() - 1; i >= 0; i--) {
            animList.add(createHideItemAnimator(arcLayout.getChildAt(i)));
        }
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new AnticipateInterpolator());
        animSet.playTogether(animList);
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                menuLayout.setVisibility(View.INVISIBLE);
            }
        });
        animSet.start();
    }

    private Animator createShowItemAnimator(View item) {
        // dx and dy are the offset from the item to the switch. The item is first placed on the
        // switch and then spins two turns (720 degrees) back to its layout place; e.g. switch x
        // 500 and item x 200 give dx 300, animated from 300 to 0.
        float dx = acswitch.getX() - item.getX();
        float dy = acswitch.getY() - item.getY();
        item.setRotation(0f);
        item.setTranslationX(dx);
        item.setTranslationY(dy);
        return ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(0f, 720f),
                AnimatorUtils.translationX(dx, 0f),
                AnimatorUtils.translationY(dy, 0f)
        );
    }

    private Animator createHideItemAnimator(final View item) {
        // Reverse of the show animation, from the layout place into the switch.
        final float dx = acswitch.getX() - item.getX();
        final float dy = acswitch.getY() - item.getY();
        Animator anim = ObjectAnimator.ofPropertyValuesHolder(
                item,
                AnimatorUtils.rotation(720f, 0f),
                AnimatorUtils.translationX(0f, dx),
                AnimatorUtils.translationY(0f, dy)
        );
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Resetting the translation makes getX() return the layout position again, which
                // the next show needs to compute its offset.
                item.setTranslationX(0f);
                item.setTranslationY(0f);
            }
        });
        return anim;
    }

    private void setViews() {
        LogUtil.v("Bravavex", "AC setViews");
        // Controls are shown only for an online device whose power is ON or OFF; anything else
        // shows the offline panel with a status text, whose default covers every status other than
        // OFFLINE and EXCEPTION.
        if (device.getStatus() == Device.ONLINE && (device.getOnoff() == Device.ON || device.getOnoff() == Device.OFF)) {
            offline.setVisibility(View.GONE);

            //室内温湿度
            temp_indoor.setText(ac.getIntemp());
            humidity_indoor.setText(ac.getInhumidity());
            indoor.setVisibility(View.VISIBLE);

            ac_view.setVisibility(View.VISIBLE);
            // For a power range other than NORMAL the on view is used whatever the power value.
            if (ac.getOnoffRange() == AC.NORMAL) {
                if (ac.getOnoff() == Device.ON) {
                    setOnView();
                } else {
                    setOffView();
                }
            } else {
                setOnView();
            }
        } else {
            offline.setVisibility(View.VISIBLE);
            indoor.setVisibility(View.INVISIBLE);

            ac_view.setVisibility(View.INVISIBLE);
            switch (device.getStatus()) {
                case Device.OFFLINE:
                    offline.setText(R.string.device_offline_text);
                    break;
                case Device.EXCEPTION:
                    offline.setText(R.string.device_exception_text);
                    break;
                default:
                    offline.setText(R.string.device_getfail_text);
            }
        }
    }

    private void setOnView() {
        setModeView();
        setTempView();
        setWindView();
        setUpdownView();
        // The menu appears at once when power did not change or the range is SPECIAL; otherwise it
        // animates out of the switch.
        if (onoffflag || ac.getOnoffRange() == AC.SPECIAL) {
            menuLayout.setVisibility(View.VISIBLE);
        } else {
            showMenu();
        }
        mode.setVisibility(View.VISIBLE);
        ac_temp_view.setVisibility(View.VISIBLE);
        // A wind of 0 means there is nothing to show, so the wind panel is hidden.
        if (ac.getWind() == 0) {
            ac_wind_view.setVisibility(View.INVISIBLE);
        } else {
            ac_wind_view.setVisibility(View.VISIBLE);
        }
        ac_view.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        acswitch.setBackgroundResource(R.drawable.control_open);
    }

    private void setOffView() {
        // windanim is null until a fan animation has been loaded once, so there is nothing to
        // clear before that.
        if (windanim != null) {
            wind.clearAnimation();
        }
        if (onoffflag) {
            menuLayout.setVisibility(View.INVISIBLE);
        } else {
            hideMenu();
        }
        mode.setVisibility(View.INVISIBLE);
        ac_temp_view.setVisibility(View.INVISIBLE);
        ac_wind_view.setVisibility(View.INVISIBLE);
        ac_view.setBackgroundColor(getResources().getColor(R.color.device_close));
        acswitch.setBackgroundResource(R.drawable.control_close);
    }

    private void setModeView() {
        // The moshi button is greyed out and made unclickable when the model reports no mode.
        if (ac.hasMode()) {
            moshi.setBackgroundResource(R.drawable.bg_control);
            moshi.setClickable(true);
        } else {
            moshi.setBackgroundResource(R.drawable.bg_control_disable);
            moshi.setClickable(false);
        }
        mode.setImageResource(ac.getModeIcon());
    }

    private void setTempView() {
        // The plus and minus buttons are enabled by hasMaxTemp and hasMinTemp respectively.
        if (ac.hasMaxTemp()) {
            tempjia.setBackgroundResource(R.drawable.bg_control);
            tempjia.setClickable(true);
        } else {
            tempjia.setBackgroundResource(R.drawable.bg_control_disable);
            tempjia.setClickable(false);
        }
        if (ac.hasMinTemp()) {
            tempjian.setBackgroundResource(R.drawable.bg_control);
            tempjian.setClickable(true);
        } else {
            tempjian.setBackgroundResource(R.drawable.bg_control_disable);
            tempjian.setClickable(false);
        }
        // The number and degree sign show only when tempText() returns TEMPTEXT; MODETEXT and any
        // other value leave them blank.
        switch (ac.tempText()) {
            case AC.TEMPTEXT:
                temp.setText("" + ac.getTemp());
                degree.setVisibility(View.VISIBLE);
                break;
            case AC.MODETEXT:
                temp.setText("");
                degree.setVisibility(View.INVISIBLE);
                break;
            default:
                temp.setText("");
                degree.setVisibility(View.INVISIBLE);
        }

        // Overrides the switch above: TEMPTEXT with a temperature of 0 still shows nothing.
        if (ac.getTemp() == 0) {
            temp.setText("");
            degree.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Last loaded fan animation; null until the first load, which the clearAnimation calls check.
     */
    private Animation windanim = null;

    private void setWindView() {
        // A wind of 0 hides the whole wind panel. Otherwise the text is set; a valid wind reloads
        // and restarts the animation only when windflag is set, so a poll that changes nothing
        // does not restart the spin. An invalid wind stops and hides the icon.
        if (ac.getWind() == 0) {
            ac_wind_view.setVisibility(View.INVISIBLE);
        } else {
            ac_wind_view.setVisibility(View.VISIBLE);
            fan.setText(ac.getWindText());
            if (ac.hasCorrectWind()) {
                if (windflag) {
                    windanim = AnimationUtils.loadAnimation(this, ac.getWindAnim());
                    windanim.setInterpolator(new LinearInterpolator());
                    if (windanim != null) {
                        wind.startAnimation(windanim);
                    }
                }
                wind.setVisibility(View.VISIBLE);
            } else {
                if (windanim != null) {
                    wind.clearAnimation();
                }
                wind.setVisibility(View.INVISIBLE);
            }
        }
        // The fengsu button follows hasWind whatever the current wind value is.
        if (ac.hasWind()) {
            fengsu.setBackgroundResource(R.drawable.bg_control);
            fengsu.setClickable(true);
        } else {
            fengsu.setBackgroundResource(R.drawable.bg_control_disable);
            fengsu.setClickable(false);
        }
    }

    private void setUpdownView() {
        // The baifeng button is enabled only when the model reports swing; the swing text is
        // updated either way.
        if (ac.hasUpdown()) {
            baifeng.setBackgroundResource(R.drawable.bg_control);
            baifeng.setClickable(true);
        } else {
            baifeng.setBackgroundResource(R.drawable.bg_control_disable);
            baifeng.setClickable(false);
        }
        updown.setText(ac.getUpdownText());
    }

    private void upload(int operation) {
        // This tap is counted before anything is sent. Each branch either posts a debounced send
        // whose reply calls afterThreads, or calls afterThreads at once, so every count is either
        // released or folded into a later send.
        threads++;
        switch (device.getType()) {
            case Device.Plug_AC:
                // Plug AC devices send the whole state in one request. Swing is reset to closed
                // unless swing itself was tapped; in the SPECIAL range the power value becomes
                // closed for a power tap and open for any other tap.
                ac.set_Plug_AC_values();
                if (operation != UPDOWN) {
                    ac.setUpdownClose();
                }
                if (ac.getOnoffRange() == AC.SPECIAL) {
                    if (operation == ONOFF) {
                        ac.setOnoffClose();
                    } else {
                        ac.setOnoffOpen();
                    }
                }
                upload_Plug_AC();
                break;
            default:
                // AC and Central AC send one request per setting. Swing, unknown operations and
                // other device types send nothing and release the count at once.
                if (device.getType() == Device.AC || device.getType() == Device.Central_AC) {
                    switch (operation) {
                        case ONOFF:
                            upload_onoff();
                            break;
                        case MODE:
                            upload_mode();
                            break;
                        case TEMP:
                            upload_temp();
                            break;
                        case WIND:
                            upload_wind();
                            break;
                        case UPDOWN:
                            afterThreads();
                            break;
                        default:
                            afterThreads();
                    }
                } else {
                    afterThreads();
                }
        }
    }

    private void upload_Plug_AC() {
        // Debounce: each call bumps socket_flag and captures it, and when a runnable fires only
        // the one still equal to socket_flag sends. It folds the burst into one pending count: 3
        // quick taps leave threads 3 and socket_flag 3, and the last runnable sets threads to
        // 3-3+1 = 1 before sending the current model values. Resetting the flag to 0 makes the
        // next burst start at 1.
        socket_flag++;
        final int flag = socket_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if (flag == socket_flag) {
                    threads = threads - flag + 1;
                    socket_flag = 0;
                    LogUtil.v("Bravavex", "Plug_AC thread of " + threads);
                    HttpRestClient.put(HttpAPI.putPlug_AC(device.getMac(), ac.getModDeviceType(), ac.getMode(), ac.getTemp(), ac.getUpdown(), ac.getWind(), ac.getOnoff()), modsigHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }

    private void upload_onoff() {
        // Same debounce as upload_Plug_AC, keyed on switch_flag; it sends only the power value.
        switch_flag++;
        final int flag = switch_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if (flag == switch_flag) {
                    threads = threads - flag + 1;
                    switch_flag = 0;
                    LogUtil.v("Bravavex", "AC_ONOFF thread of " + threads);
                    HttpRestClient.put(HttpAPI.putOnoff(device.getMac(), ac.getOnoff(), device.getType()), modsigHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }

    private void upload_mode() {
        // Same debounce keyed on mode_flag, but three requests follow, each releasing one count
        // when answered. The burst is folded into 3 counts: 2 mode taps with threads 2 give 2-2+3
        // = 3.
        mode_flag++;
        final int flag = mode_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if (flag == mode_flag) {
                    threads = threads - flag + 3;
                    mode_flag = 0;
                    LogUtil.v("Bravavex", "AC_MODE thread of " + threads);
                    HttpRestClient.put(HttpAPI.putAcMode(device.getMac(), ac.getMode(), device.getType()), modsigHttpResponseHandler);
                    HttpRestClient.put(HttpAPI.putAcTemp(device.getMac(), ac.getTemp(), device.getType()), modsigHttpResponseHandler);
                    HttpRestClient.put(HttpAPI.putAcWind(device.getMac(), ac.getWind(), device.getType()), modsigHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }

    private void upload_temp() {
        // Same debounce keyed on temp_flag; the current model temperature is sent once per burst.
        temp_flag++;
        final int flag = temp_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if (flag == temp_flag) {
                    threads = threads - flag + 1;
                    temp_flag = 0;
                    LogUtil.v("Bravavex", "AC_TEMP thread of " + threads);
                    HttpRestClient.put(HttpAPI.putAcTemp(device.getMac(), ac.getTemp(), device.getType()), modsigHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }

    private void upload_wind() {
        // Same debounce keyed on wind_flag; the current model wind is sent once per burst.
        wind_flag++;
        final int flag = wind_flag;
        task = new Runnable() {
            @Override
            public void run() {
                if (flag == wind_flag) {
                    threads = threads - flag + 1;
                    wind_flag = 0;
                    LogUtil.v("Bravavex", "AC_WIND thread of " + threads);
                    HttpRestClient.put(HttpAPI.putAcWind(device.getMac(), ac.getWind(), device.getType()), modsigHttpResponseHandler);
                }
            }
        };
        handler.postDelayed(task, UPLOAD_TIME);
    }

    private void getAC() {
        // The GET is counted before sending so the reply handlers can tell when none remain.
        getflag++;
        HttpRestClient.get(HttpAPI.getDevice(device.getMac(), device.getType()), jsonHttpResponseHandler);
    }

    private void afterThreads() {
        // Releases one control count; when nothing at all is pending, polling resumes.
        threads--;
        if (threads == 0 && getflag == 0) {
            refreshAC();
        }
    }

    private void refreshAC() {
        // A poll is scheduled FLASH_TIME later only while resumed and idle. Each call bumps
        // refreshflag, so of several calls within the delay only the last runnable sends. The
        // runnable checks resumed and idle again, because a pause or tap may arrive during the
        // wait.
        if (isResume && threads == 0 && getflag == 0) {
            LogUtil.v("Bravavex", "AC refresh");
            refreshflag++;
            final int flag = refreshflag;
            task = new Runnable() {
                @Override
                public void run() {
                    if (flag == refreshflag) {
                        if (isResume) {
                            if (threads == 0 && getflag == 0) {
                                refreshflag = 0;
                                LogUtil.v("Bravavex", "AC refresh do!!!!!!");
                                getAC();
                            }
                        }
                    }
                }
            };
            handler.postDelayed(task, FLASH_TIME);
        }
    }

    private void showEditDialog() {
        // Any share dialog already shown under the same tag is removed in the same transaction, so
        // a second tap replaces it instead of stacking another.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag(EDIT_SHARE_NUM);
        if (null != fragment) {
            ft.remove(fragment);
        }
        DialogFragmentEdit dialogFragmentEdit = new DialogFragmentEdit() {
            @Override
            public void confirm(String txt) {
                String num = "";
                String regEx = "[^0-9]";
                Pattern p = Pattern.compile(regEx);
                // Keep digits only, then take the last 11 if the first of them is 1. E.g. "(86)
                // 123-4567-8901" gives "8612345678901", then "12345678901". Shorter input, or
                // another leading digit, leaves num empty and asks for re-entry.
                // A picked contact's name, shown after the number as " (name)", is no part of it.
                String numstr = p.matcher(txt.replaceAll(" \\(.*\\)$", "")).replaceAll("").trim();
                if (numstr.length() >= 11 && Integer.parseInt(String.valueOf(numstr.charAt(numstr.length() - 11))) == 1) {
                    num = numstr.substring(numstr.length() - 11, numstr.length());
                }
                // An empty result asks for re-entry, and the user's own mobile number is refused;
                // in both cases the dialog stays open.
                if (num.equals("")) {
                    Toast.makeText(AirCondition.this, R.string.share_re_input, Toast.LENGTH_SHORT).show();
                } else if (num.equals(AppConfig.getInstance().getMobile())) {
                    Toast.makeText(AirCondition.this, R.string.share_myself, Toast.LENGTH_SHORT).show();
                } else {
                    // The request carries the user's mobile, the device MAC and the target number;
                    // the server's "description" text, when present, is shown as is.
                    HttpRestClient.post(HttpAPI.share_device(AppConfig.getInstance().getMobile(), device.getMac(), num), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            LogUtil.v("Bravavex", response.toString());
                            try {
                                if (response.has("description")) {
                                    Toast.makeText(AirCondition.this, response.getString("description"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Toast.makeText(AirCondition.this, R.string.share_fail, Toast.LENGTH_SHORT).show();
                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                    // The dialog closes as soon as the request is sent, before any reply arrives.
                    dismiss();
                }
            }
        };
        // The dialog opens with the share title and an empty text field.
        Bundle bundle = new Bundle();
        bundle.putString("title", AppConfig.getInstance().getContext().getString(R.string.share_title));
        bundle.putString("txt", "");
        dialogFragmentEdit.setArguments(bundle);
        dialogFragmentEdit.show(ft, EDIT_SHARE_NUM);
    }
}
