/*
 * Final step of registration: builds the password field, clear icon and finish button in code
 * inside containers from the layout, and enables the button only while the field has text. On
 * tapping the button, the whitespace-stripped password must have at least 6 characters. It is then
 * posted with the "phone" extra as mobile, both nested under "user". On success it fills the login
 * screen's static fields and closes; a single click listener dispatches every tap by view id.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.gui.layout.BasePageLayout;
import cn.smssdk.gui.layout.SizeHelper;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class Setpassword extends Activity implements TextWatcher{
    private RelativeLayout btnSecret;
    private ImageView circle;
    /**
     * True while the password is shown as plain text; flipped on each tap of showsecret.
     */
    private boolean isChecked = false;
    private LinearLayout titleLayout;
    private LinearLayout passwordLayout;
    private LinearLayout finishLayout;

    View llBack;
    EditText writePassword;
    ImageView image;
    Button nextBtn;
    /**
     * Shown while the request runs and dismissed in both the success and failure callbacks.
     */
    private ProgressDialog mProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpassword);
        initViews();

       mProgress = new ProgressDialog(Setpassword.this);
       mProgress.setMessage("请稍候。。。");

        writePassword.setText("");
        // The watcher's onTextChanged keeps the button and the clear icon in step with whether the
        // field is empty.
        writePassword.addTextChangedListener(this);
        //弹出软键盘
        writePassword.requestFocus();
        if (writePassword.getText().length() > 0) {
            nextBtn.setEnabled(true);
            image.setVisibility(View.VISIBLE);
            // getBitmapRes looks the drawable up by name, and it is applied only for a positive
            // id.
            int resId = com.mob.tools.utils.R.getBitmapRes(this, "smssdk_btn_enable");
            if (resId > 0) {
                nextBtn.setBackgroundResource(resId);
            }
        }

        // Back, finish, clear and toggle all share one listener, which tells them apart by view
        // id.
        llBack.setOnClickListener(setpasswordListener);
        nextBtn.setOnClickListener(setpasswordListener);
        image.setOnClickListener(setpasswordListener);
        btnSecret.setOnClickListener(setpasswordListener);

    }
    public void initViews(){

        titleLayout = (LinearLayout) findViewById(R.id.setpasswordtitle);
        passwordLayout = (LinearLayout) findViewById(R.id.setpasswordinput);
        btnSecret = (RelativeLayout) findViewById(R.id.showsecret);
        circle = (ImageView) findViewById(R.id.circle);
        finishLayout = (LinearLayout) findViewById(R.id.setpasswordfinish);

        // The page's content is left empty; it is built only so its title bar can be added to
        // titleLayout and its views found by id below.
        BasePageLayout page = new BasePageLayout(this,false) {
            @Override
            protected void onCreateContent(LinearLayout parent) {

            }
        };
        titleLayout.addView(page.getLayout());
        //SMSSDK标题栏中返回按钮和标题的id
        llBack = findViewById(117506049);
        TextView txtTitle = (TextView) findViewById(117506050);
        txtTitle.setText("设置密码");

        LinearLayout llPassword = new LinearLayout(this);
        LinearLayout.LayoutParams lpllPassword = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeHelper.fromPxWidth(70));
        lpllPassword.setMargins(SizeHelper.fromPxWidth(26), SizeHelper.fromPxWidth(30), SizeHelper.fromPxWidth(26), 0);
        llPassword.setLayoutParams(lpllPassword);

        LinearLayout llInput = new LinearLayout(this);
        LinearLayout.LayoutParams lpllInput = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        // A width of 0 with weight 1 makes this container take the full row width.
        lpllInput.weight = 1;
        llInput.setLayoutParams(lpllInput);
        int resid = com.mob.tools.utils.R.getBitmapRes(this, "smssdk_input_bg_focus");
        llInput.setBackgroundResource(resid);


        writePassword = new EditText(this);
        // The ids set on the field, the clear icon and the button are the values
        // setpasswordListener compares against.
        writePassword.setId(117571588);
        LinearLayout.LayoutParams lpwritePassword = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpwritePassword.gravity = Gravity.CENTER_VERTICAL;
        lpwritePassword.setMargins(SizeHelper.fromPxWidth(10), 0, SizeHelper.fromPxWidth(10), 0);
        lpwritePassword.weight = 1;
        writePassword.setLayoutParams(lpwritePassword);
        writePassword.setBackgroundDrawable(null);
        writePassword.setHint("6-16位，区分大小写");
        writePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Together with the 6-character check on submit, this keeps the password within 6 to 16
        // characters.
        writePassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        writePassword.setTextColor(0xff353535);
        writePassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeHelper.fromPxWidth(25));
        llInput.addView(writePassword);

        image = new ImageView(this);
        image.setId(117571589);
        LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(SizeHelper.fromPxWidth(24),
                SizeHelper.fromPxWidth(24));
        lpImage.gravity = Gravity.CENTER_VERTICAL;
        lpImage.rightMargin = SizeHelper.fromPxWidth(20);
        image.setLayoutParams(lpImage);
        resid = com.mob.tools.utils.R.getBitmapRes(this, "smssdk_clear_search");
        image.setBackgroundResource(resid);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Hidden until the field has text; onTextChanged shows it.
        image.setVisibility(View.GONE);
        llInput.addView(image);

        llPassword.addView(llInput);

        passwordLayout.addView(llPassword);



        //创建button
        nextBtn = new Button(this);
        nextBtn.setId(117571590);
        LinearLayout.LayoutParams lpNext = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, SizeHelper.fromPxWidth(72));
        lpNext.setMargins(SizeHelper.fromPxWidth(26), SizeHelper.fromPxWidth(36), SizeHelper.fromPxWidth(26), 0);
        nextBtn.setLayoutParams(lpNext);
        resid = com.mob.tools.utils.R.getBitmapRes(this, "smssdk_btn_disenable");
        nextBtn.setBackgroundResource(resid);
        nextBtn.setText("完成");
        nextBtn.setTextColor(0xffffffff);
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeHelper.fromPxWidth(25));
        nextBtn.setPadding(0, 0, 0, 0);
        finishLayout.addView(nextBtn);



    }

    View.OnClickListener setpasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches the back view that initViews found by this same id.
            if (v.getId()==117506049){
                finish();
            }else if (v.getId()==R.id.showsecret){
                if (!isChecked) {
                    // Switching to the visible-password variation shows the text, and the circle
                    // icon reflects the new state.
                    writePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    circle.setBackgroundResource(R.drawable.btn_secret_checked);

                } else {
                    writePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    circle.setBackgroundResource(R.drawable.btn_secret_check);
                }
                isChecked = !isChecked;
                writePassword.postInvalidate();
                //密码切换后将EditText光标置于末尾
                CharSequence charSequence = writePassword.getText();
                if (charSequence instanceof Spannable) {
                    Spannable spanText = (Spannable) charSequence;
                    Selection.setSelection(spanText, charSequence.length());
                }
            }else if (v.getId()==117571590){
                final String phone = getIntent().getExtras().getString("phone");
                // Strips all whitespace, not only the ends, e.g. " ab c12 3 " becomes "abc123",
                // which passes the length check.
                final String password = writePassword.getText().toString().trim().replaceAll("\\s*","");


                // Only the lower bound is checked here because the input filter already caps the
                // field at 16 characters.
                if (password.length() < 6){
                    Toast.makeText(Setpassword.this,"请输入6-16位密码",Toast.LENGTH_LONG).show();
                }
                else{
                    LogUtil.v("Bravavex",phone);
                    mProgress.show();
                    // The request body nests mobile and password under a single "user" key.
                    Map<String, String> ingredients = new HashMap<>();
                    ingredients.put("mobile",phone);
                    ingredients.put("password", password);
                    Map<String, Object> map = new HashMap<>();
                    map.put("user",ingredients);

                    HttpRestClient.post(Setpassword.this, HttpAPI.userPassword(), map, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            mProgress.dismiss();
                            try {
                                Toast.makeText(Setpassword.this,"注册成功",Toast.LENGTH_LONG).show();

                                //调整到登录
                                LoginAty.userName.setText(phone);
                                LoginAty.password.setText(password);
                                finish();


                            } catch (Exception e) {
                                // Any exception thrown in the block is only logged, and finish is
                                // then not reached.
                                Log.e("Json", e.toString());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            mProgress.dismiss();
                            Toast.makeText(Setpassword.this,"请求服务器失败，请您稍后再试",Toast.LENGTH_LONG).show();

                        }

                        // A reply that is not JSON (e.g. an error page) fails the same way.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    });
                }
            }else if (v.getId()==117571589){
                // Clearing the text fires onTextChanged, which hides this icon and greys out the
                // button.
                writePassword.getText().clear();
            }
        }
    };



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text enables the button and shows the clear icon; empty text reverses
        // both.
        if (s.length() > 0) {
            nextBtn.setEnabled(true);
            image.setVisibility(View.VISIBLE);
            int resId = com.mob.tools.utils.R.getBitmapRes(this, "smssdk_btn_enable");
            if (resId > 0) {
                nextBtn.setBackgroundResource(resId);
            }
        } else {
            nextBtn.setEnabled(false);
            image.setVisibility(View.GONE);
            int resId = com.mob.tools.utils.R.getBitmapRes(this,
                    "smssdk_btn_disenable");
            if (resId > 0) {
                nextBtn.setBackgroundResource(resId);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
