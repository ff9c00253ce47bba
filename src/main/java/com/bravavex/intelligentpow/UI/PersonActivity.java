/*
 * Shows the signed-in user's profile as an eight-row list and lets the user edit each field in
 * place. getView fills every row from AppConfig, and a row click opens a bottom popup, an edit
 * dialog or another screen. An accepted edit is written to AppConfig, redrawn through
 * personadapter and then sent to the server with a PUT, and a failed reply puts the old value
 * back. A new avatar comes from the camera or the gallery and goes to the crop screen before the
 * row is redrawn. The popup helpers share one bottomPopView, which must be built before they are
 * called, along with sexflag, the year/month/day fields and captureFile.
 */
package com.bravavex.intelligentpow.UI;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.BottomPopView;
import com.bravavex.intelligentpow.tools.CircleImageView;
import com.bravavex.intelligentpow.tools.FileUtil;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.bravavex.intelligentpow.tools.PhotoPicker;
import com.bravavex.intelligentpow.views.DialogFragmentEdit;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class PersonActivity extends AppCompatActivity {
    private MyToolbar myToolbar;
    private ListView mlistview;
    /**
     * key and sel are parallel arrays read by the same index in initList. The row positions 0 to 7
     * checked in getView and in the click switch follow this order, so adding or moving an entry
     * means changing both arrays and both sets of position checks.
     */
    private static String[] key = { "头像", "姓名", "性别", "出生年月", "Email", "手机号", "账号", "修改密码" };
    /**
     * A null entry leaves the row's arrow empty. Positions 5 and 6 have null here, are disabled in
     * getView and have no case in the click switch.
     */
    private static String[] sel = { ">", ">", ">", ">", ">", null, null, ">" };
    /**
     * Scratch list and map reused by initList, getSex and getIcon. Reassigning them in the popups
     * does not affect the list object already given to personadapter, because that adapter holds
     * its own reference.
     */
    private List<Map<String, Object>> list;
    private Map<String, Object> map;
    /**
     * One popup shared by the avatar, sex and birth editors. The click handler dismisses the old
     * popup and builds a new one before it calls getIcon, getSex or getDateofBirth. Those methods
     * configure and return this field, so it must not be null when they run.
     */
    private BottomPopView bottomPopView;
    private Intent intent;
    /**
     * 0 selects the first sex option, 1 the second, and 2 means nothing is chosen. getSex sets it
     * from AppConfig, clicks in the popup list change it, and the confirm button reads it.
     */
    private int sexflag;
    private Button quit;
    /**
     * The fragment tags also tell confirm inside showEditDialog which field is being edited.
     */
    private final static String EDIT_USER_NAME = "editusernamedialog";
    private final static String EDIT_USER_EMAIL = "edituseremaildialog";//修改邮箱
    /**
     * notifyDataSetChanged on this adapter re-runs getView, which reads AppConfig again. That is
     * how each edit, and each undo, reaches the screen.
     */
    private SimpleAdapter personadapter;
    /**
     * Hold the birth date using the Calendar convention, where the month is 0-based.
     * getDateofBirth loads them, the picker listener updates them and the confirm button reads
     * them.
     */
    private int year;
    private int month;
    private int day;
    //提示及返回码定义
    public static final int FROM_GALLERY = 500;
    /**
     * Request codes passed to PhotoPicker and to the crop screen. onActivityResult tells the three
     * replies apart by these values.
     */
    public static final int FROM_CAPTURE = 501;
    public static final int FROM_CROP = 502;
    /**
     * Set just before the camera is launched and read when the FROM_CAPTURE result arrives.
     * onSaveInstanceState keeps its path so that a recreated activity can still find the photo.
     */
    protected File captureFile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person);
        // 拍照时本界面可能被系统重建，拍照文件由保存的状态找回
        if (savedInstanceState != null && savedInstanceState.getString("captureFile") != null) {
            captureFile = new File(savedInstanceState.getString("captureFile"));
        }
        // initViews must run first, because initList attaches the adapter to the ListView that
        // initViews looks up.
        initViews();
        initList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (captureFile != null) {
            // Only the path is stored, and onCreate rebuilds the File from it.
            outState.putString("captureFile", captureFile.getAbsolutePath());
        }
    }

    /**
     * Handles the reply to a profile change, which AppConfig and the row show before it is sent:
     * when the server did not store it, undo puts the old value back and the user is told.
     */
    private JsonHttpResponseHandler profileHandler(final Runnable undo) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LogUtil.v("PowApp", response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // undo runs before the redraw, so the row shows the restored value rather than the
                // rejected one.
                undo.run();
                personadapter.notifyDataSetChanged();
                Toast.makeText(PersonActivity.this, "修改失败", Toast.LENGTH_LONG).show();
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
        myToolbar.getTitle().setText("个人资料");
        myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
        myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the toolbar back arrow and the hardware back key finish with result 100.
                // Confirming logout finishes with 200, so the caller can tell the two exits apart.
                setResult(100);
                finish();
            }
        });
        mlistview = (ListView) findViewById(R.id.userlistview);
        quit = (Button) findViewById(R.id.quit);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitAlert();
            }
        });
    }
    private void initList() {
        list = new ArrayList<>();
        // Each map holds only the label and the arrow. The value text is not stored here and is
        // read from AppConfig in getView each time a row is drawn.
        for (int i = 0; i < key.length; i++) {
            map = new HashMap<>();
            map.put("key", key[i]);
            map.put("sel", sel[i]);
            list.add(map);
        }
        personadapter = new SimpleAdapter(this, list, R.layout.adp_userattr,new String[] { "key", "sel" },
                new int[] { R.id.key, R.id.sel }){
            // The base adapter binds the label and arrow. This override then fills the value text
            // and the round icon for each position from the current AppConfig.
            public View getView(final int position,View convertView,ViewGroup parent) {
                View view = super.getView(position, convertView,parent);
                TextView value = (TextView) view.findViewById(R.id.value);
                CircleImageView icon = (CircleImageView) view.findViewById(R.id.icon);
                // Clicking the round icon opens IconBig. A click elsewhere on row 0 goes to case 0
                // of the item click switch instead, which offers a new avatar.
                if(position == 0) {
                    value.setText("");
                    icon.setImageBitmap(AppConfig.getInstance().getIconBitmap());
                    icon.setVisibility(View.VISIBLE);
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            intent = new Intent(PersonActivity.this,IconBig.class);
                            startActivity(intent);
                        }
                    });
                }
                if(position == 1){

                    // Rows 1 to 4 show "未设置" when the stored string is empty. For example, with no
                    // email stored, row 4 shows that placeholder instead of a blank.
                    if(!AppConfig.getInstance().getName().isEmpty()){
                        value.setText(AppConfig.getInstance().getName());
                    }else{
                        value.setText("未设置");
                    }
                    icon.setVisibility(View.INVISIBLE);
                }
                if(position == 2){

                    if(!AppConfig.getInstance().getSex().isEmpty()){
                        value.setText(AppConfig.getInstance().getSex());
                    }else{
                        value.setText("未设置");
                    }
                    icon.setVisibility(View.INVISIBLE);
                }
                if(position == 3){

                    if(!AppConfig.getInstance().getBirth().isEmpty()){
                        value.setText(AppConfig.getInstance().getBirth());
                    }else{
                        value.setText("未设置");
                    }
                    icon.setVisibility(View.INVISIBLE);
                }
                if(position == 4){

                    if(!AppConfig.getInstance().getEmail().isEmpty()){
                        value.setText(AppConfig.getInstance().getEmail());
                    }else {
                        value.setText("未设置");
                    }
                    icon.setVisibility(View.INVISIBLE);
                }
                // Mobile and account code are shown as stored and the rows are disabled. This
                // matches the missing cases for positions 5 and 6 in the click switch.
                if(position == 5){
                    value.setText(AppConfig.getInstance().getMobile());
                    icon.setVisibility(View.INVISIBLE);
                    view.setEnabled(false);
                }
                if(position == 6){
                    value.setText(AppConfig.getInstance().getUserCode());
                    icon.setVisibility(View.INVISIBLE);
                    view.setEnabled(false);
                }
                if(position == 7) {
                    value.setText("");
                    icon.setVisibility(View.INVISIBLE);
                }
                return view;
            }
        };
        mlistview.setAdapter(personadapter);
        mlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing any open popup first keeps at most one BottomPopView on screen before
                // the field is replaced.
                if (bottomPopView != null) {
                    bottomPopView.dismiss();
                }
                switch (position) {
                    case 0:
                        // Each getIcon() call rebuilds the two-item adapter and its listener on
                        // the same popup and returns that popup. The four chained calls therefore
                        // all configure one view, with the edit field and the isok view hidden.
                        bottomPopView = new BottomPopView(PersonActivity.this);
                        getIcon().getPoptitle().setText("更改头像");
                        getIcon().getPopedit().setVisibility(View.GONE);
                        getIcon().getPopisok().setVisibility(View.GONE);
                        getIcon().show();
                        break;
                    case 1:
                        // When no name is stored, the prompt string is passed as the dialog text
                        // in place of a value.
                        if (AppConfig.getInstance().getName().isEmpty()) {
                            showEditDialog("填写姓名","请填写您的名字", EDIT_USER_NAME);
                        } else {
                            showEditDialog("填写姓名",AppConfig.getInstance().getName(), EDIT_USER_NAME);
                        }
                        break;
                    case 2:
                        // The sex popup keeps its confirm button. List clicks only move the
                        // highlight, and confirm commits the choice.
                        bottomPopView = new BottomPopView(PersonActivity.this);
                        getSex().getPoptitle().setText("选择性别");
                        getSex().getPopedit().setVisibility(View.GONE);
                        getSex().show();
                        break;
                    case 3:
                        bottomPopView = new BottomPopView(PersonActivity.this);
                        // The date picker is made visible here, and getDateofBirth then loads the
                        // stored date into it.
                        getDateofBirth().getPopdatePicker().setVisibility(View.VISIBLE);
                        getDateofBirth().getPoptitle().setText("选择出生日期");
                        getDateofBirth().getPopedit().setVisibility(View.GONE);
                        getDateofBirth().show();
                        break;
                    case 4:
                        if (AppConfig.getInstance().getEmail().isEmpty()) {
                            showEditDialog("填写Email","请填写您的Email", EDIT_USER_EMAIL);
                        } else {
                            showEditDialog("填写Email",AppConfig.getInstance().getEmail(), EDIT_USER_EMAIL);
                        }
                        break;
                    // Positions 5 and 6 have no case, so clicking them only dismisses an open
                    // popup.
                    case 7:
                        intent= new Intent(PersonActivity.this,ChangePassword.class);
                        startActivity(intent);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is handled the same way as the toolbar arrow, and returning true
        // stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(100);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void showExitAlert(){
        final AlertDialog dialog = new AlertDialog.Builder(PersonActivity.this).create();
        // The custom layout is set after show(), because AlertDialog installs its own content when
        // first shown and would replace a layout set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dailog_quit);
        TextView message = (TextView)window.findViewById(R.id.message);
        message.setText("确认退出当前账号?");
        Button confirm = (Button)window.findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming only returns result 200 and finishes; this screen itself clears no
                // account data.
                setResult(200);
                dialog.dismiss();
                finish();
            }
        });
        Button cancel = (Button)window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
    private BottomPopView getSex(){

        list = new ArrayList<>();
        map = new HashMap<>();
        map.put("key", "男");
        map.put("value","√");
        list.add(map);
        map = new HashMap<>();
        map.put("key", "女");
        map.put("value","√");
        list.add(map);
        // Starts at 2 so that a stored sex matching neither option highlights no row. For example,
        // with an empty stored sex, sexflag stays 2 and pressing confirm shows the "请选择性别" toast.
        sexflag = 2;
        if(AppConfig.getInstance().getSex().equals("男")){
            sexflag = 0;
        }
        if(AppConfig.getInstance().getSex().equals("女")){
            sexflag = 1;
        }
        final SimpleAdapter sexadapter = new SimpleAdapter(this, list, R.layout.adp_userattr, new String[] { "key", "value" },
                new int[] { R.id.key, R.id.value }){
            // Both rows carry the same "√" mark, and only its colour differs: colorPrimary for the
            // row matching sexflag and white for the other.
            public View getView(final int position,View convertView,ViewGroup parent){
                View view=super.getView(position,convertView,parent);
                TextView sexvalue = (TextView)view.findViewById(R.id.value);
                if(sexflag==0&&position==0){
                    sexvalue.setTextColor(getResources().getColor(R.color.colorPrimary));
                }else if(sexflag==1&&position==1){
                    sexvalue.setTextColor(getResources().getColor(R.color.colorPrimary));
                }else{
                    sexvalue.setTextColor(Color.WHITE);
                }
                return view;
            }
        };
        bottomPopView.getPoplist().setAdapter(sexadapter);
        bottomPopView.getPoplist().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click only records the choice and redraws the highlight. Nothing is saved
                // until the confirm button is pressed.
                if(position==0){
                    sexflag = 0;
                }
                if(position==1){
                    sexflag = 1;
                }
                sexadapter.notifyDataSetChanged();
            }
        });
        bottomPopView.getConfirm().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // oldSex is captured before AppConfig changes, so undo restores the value held
                // when confirm was pressed.
                final String oldSex = AppConfig.getInstance().getSex();
                JsonHttpResponseHandler sexHandler = profileHandler(new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.getInstance().setSex(oldSex);
                    }
                });
                // With nothing chosen, the popup stays open and nothing is saved.
                if(sexflag == 2) {
                    Toast.makeText(PersonActivity.this,"请选择性别",Toast.LENGTH_LONG).show();
                }else if(sexflag == 0) {
                    AppConfig.getInstance().setSex("男");
                    personadapter.notifyDataSetChanged();
                    // AppConfig and the row are updated before the request is sent; a failed PUT
                    // puts the old value back.
                    HttpRestClient.put(HttpAPI.userSex(AppConfig.getInstance().getMobile(),"男"),sexHandler);
                    bottomPopView.dismiss();
                }else if(sexflag == 1){
                    AppConfig.getInstance().setSex("女");
                    personadapter.notifyDataSetChanged();
                    HttpRestClient.put(HttpAPI.userSex(AppConfig.getInstance().getMobile(),"女"),sexHandler);
                    bottomPopView.dismiss();
                }
            }
        });
        return bottomPopView;
    }
    private BottomPopView getIcon() {

        list = new ArrayList<>();
        map = new HashMap<>();
        map.put("key", "手机拍照");
        list.add(map);
        map = new HashMap<>();
        map.put("key", "本地照片");
        list.add(map);
        SimpleAdapter iconadapter = new SimpleAdapter(this, list, R.layout.adp_userattr, new String[]{"key"},
                new int[]{R.id.key}) ;
        bottomPopView.getPoplist().setAdapter(iconadapter);
        bottomPopView.getPoplist().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 opens the camera and row 1 opens the gallery. Each path dismisses the
                // popup and continues in onActivityResult.
                if (position == 0) {
                    // A fresh capture file is requested each time the camera row is chosen,
                    // replacing the previous captureFile.
                    captureFile = FileUtil.getCaptureFile(PersonActivity.this);
                    PhotoPicker.launchCamera(PersonActivity.this, FROM_CAPTURE, captureFile);
                    bottomPopView.dismiss();
                }
                if (position == 1) {
                    PhotoPicker.launchGallery(PersonActivity.this, FROM_GALLERY);
                    bottomPopView.dismiss();
                }
            }
        });
        return bottomPopView;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the avatar stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == FROM_GALLERY && data != null) {
                // The gallery reply is resolved to a file path and sent to the crop screen, whose
                // own reply comes back here as FROM_CROP.
                String filePath = PhotoPicker.getPhotoPathByLocalUri(PersonActivity.this, data);
                Intent it = new Intent(PersonActivity.this, ClipSquare.class);
                it.putExtra("path", filePath);
                startActivityForResult(it, FROM_CROP);
            } else if (requestCode == FROM_CAPTURE) {
                Intent it = new Intent(PersonActivity.this, ClipSquare.class);
                // Relies on captureFile still being set, which onSaveInstanceState and onCreate
                // ensure if the activity was recreated while the camera was open.
                it.putExtra("path", captureFile.getAbsolutePath());
                startActivityForResult(it, FROM_CROP);
            } else if (requestCode == FROM_CROP) {
                // The avatar row is redrawn only when AppConfig holds a non-empty icon after the
                // crop screen returns; row 0 reads its bitmap from AppConfig.
                if (!AppConfig.getInstance().getIcon().isEmpty()) {
                    personadapter.notifyDataSetChanged();
                }
            }
        }
    }
    private BottomPopView getDateofBirth(){

        if(!AppConfig.getInstance().getBirth().isEmpty()){
            // "y-M-d" parses the form written by the confirm button below. For example, a stored
            // month of 3 and day of 5 load as month index 2 and day 5.
            SimpleDateFormat sdf = new SimpleDateFormat("y-M-d");
            try {
                Calendar c = Calendar.getInstance();
                Date date = sdf.parse(AppConfig.getInstance().getBirth());
                c.setTime(date);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }catch (ParseException e){
                e.printStackTrace();
                // A stored value that cannot be parsed falls back to the same default as an empty
                // one: year 1980, month index 0, day 1.
                year = 1980;
                month = 0;
                day = 1;
            }
        }else{
            year = 1980;
            month = 0;
            day = 1;
        }
        // init loads the starting date and registers the listener. If the user never scrolls,
        // confirm uses the values loaded above.
        bottomPopView.getPopdatePicker().init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                PersonActivity.this.year = year;
                PersonActivity.this.month = monthOfYear;
                PersonActivity.this.day = dayOfMonth;
            }
        });
        bottomPopView.getConfirm().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                final int nowyear = c.get(Calendar.YEAR);
                final int nowmonth = c.get(Calendar.MONTH);
                final int nowday = c.get(Calendar.DAY_OF_MONTH);
                // Rejects any date after today by comparing year, then month, then day; today
                // itself is allowed. For example, the same year and month index with a day one
                // past today is rejected.
                if (!(PersonActivity.this.year > nowyear || (PersonActivity.this.year == nowyear && PersonActivity.this.month > nowmonth) || (PersonActivity.this.year == nowyear && PersonActivity.this.month == nowmonth && PersonActivity.this.day > nowday))) {
                    final String oldBirth = AppConfig.getInstance().getBirth();
                    // month+1 turns the 0-based index back into the stored form. Month index 2 and
                    // day 5 become "…-3-5", which the parse at the top of this method reads back.
                    AppConfig.getInstance().setBirth(PersonActivity.this.year+"-"+(PersonActivity.this.month+1)+"-"+PersonActivity.this.day);
                    personadapter.notifyDataSetChanged();
                    bottomPopView.dismiss();
                    // The same text is sent to the server. The failure handler mirrors
                    // profileHandler, restoring oldBirth and redrawing, and also logs the status
                    // code.
                    HttpRestClient.put(HttpAPI.userBirth(AppConfig.getInstance().getMobile(),PersonActivity.this.year+"-"+(PersonActivity.this.month+1)+"-"+PersonActivity.this.day),new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            LogUtil.v("PowApp",response.toString());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            LogUtil.v("PowApp", statusCode);
                            AppConfig.getInstance().setBirth(oldBirth);
                            personadapter.notifyDataSetChanged();
                            Toast.makeText(PersonActivity.this, "修改失败", Toast.LENGTH_LONG).show();
                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }else{
                    // An invalid date leaves the popup open so the user can pick again.
                    Toast.makeText(PersonActivity.this,"出生日期无效",Toast.LENGTH_LONG).show();
                }

            }
        });
        return bottomPopView;
    }
    private void showEditDialog(String title, String text, final String tag) {
        // An existing dialog with the same tag is removed in the same transaction that show()
        // commits, so repeated taps do not stack two dialogs.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = getFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }
        DialogFragmentEdit dialogFragmentEdit = new DialogFragmentEdit() {
            @Override
            public void confirm(String txt) {
                // The two tags are distinct, so only one of the two branches runs for any dialog.
                if (tag.equals(EDIT_USER_NAME)) {
                    // Only an empty name is rejected, so a name of spaces is accepted. The dialog
                    // stays open on rejection because dismiss() is called only on success.
                    if (txt.isEmpty()) {
                        Toast.makeText(PersonActivity.this, "姓名不能为空",Toast.LENGTH_SHORT).show();
                    } else {
                        final String oldName = AppConfig.getInstance().getName();
                        AppConfig.getInstance().setName(txt);
                        personadapter.notifyDataSetChanged();
                        // HttpAPI encodes the name for the request's path.
                        HttpRestClient.put(HttpAPI.userName(AppConfig.getInstance().getMobile(), txt), profileHandler(new Runnable() {
                            @Override
                            public void run() {
                                AppConfig.getInstance().setName(oldName);
                            }
                        }));
                        dismiss();
                    }
                }
                if (tag.equals(EDIT_USER_EMAIL)) {
                    if (txt.isEmpty()) {
                        Toast.makeText(PersonActivity.this, "Email不能为空",Toast.LENGTH_LONG).show();
                    } else {
                        Pattern p;
                        Matcher m;
                        p = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                        m = p.matcher(txt);
                        if (m.matches()) {
                            // oldEmail is captured before AppConfig changes, so a failed PUT
                            // restores the address shown before this edit.
                            final String oldEmail = AppConfig.getInstance().getEmail();
                            AppConfig.getInstance().setEmail(txt);
                            personadapter.notifyDataSetChanged();
                            HttpRestClient.put(HttpAPI.userEmail(AppConfig.getInstance().getMobile(),txt), profileHandler(new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.getInstance().setEmail(oldEmail);
                                }
                            }));
                            dismiss();
                        } else {
                            Toast.makeText(PersonActivity.this, "Email无效", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };
        // The dialog receives its title and initial text through arguments under the keys "title"
        // and "txt".
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("txt",text);
        dialogFragmentEdit.setArguments(bundle);
        dialogFragmentEdit.show(ft, tag);
    }
}
