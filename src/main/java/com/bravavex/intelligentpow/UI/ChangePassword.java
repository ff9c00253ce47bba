/*
 * Changes the signed-in user's password. The confirm listener cleans both inputs and checks them
 * against the password kept in AppConfig. It then posts the new password with the user's mobile
 * number; on success the stored copy is updated and the screen closes. A separate listener toggles
 * both fields between hidden and visible text.
 */
package com.bravavex.intelligentpow.UI;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.bravavex.intelligentpow.tools.MyToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity{
	
	private MyToolbar myToolbar;
	private TextView title;
	private ImageView back;
	private EditText oldPassword;
	private EditText newPassword;
	private Button confirm;
	private ImageView circle;
	private RelativeLayout btnSecret;
	private String oldp;
	private String newp;
    private ProgressDialog mProgress;

	/**
	 * Whether the passwords are currently shown as plain text; flipped after every toggle.
	 */
	private boolean isChecked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
        mProgress = new ProgressDialog(this);
        mProgress.setMessage("请稍候。。。");
		initViews();
	}
	
	private void initViews(){
		myToolbar = new MyToolbar(this);
		myToolbar.getTitle().setText("修改密码");
		myToolbar.getBack().setBackgroundResource(R.drawable.icon_back);
		myToolbar.getBack().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});

        confirm = (Button) findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(confirmClickListener);
		oldPassword = (EditText) findViewById(R.id.oldp);
		newPassword = (EditText) findViewById(R.id.newp);
		btnSecret = (RelativeLayout) findViewById(R.id.showsecret);
		circle = (ImageView) findViewById(R.id.circle);
        btnSecret.setOnClickListener(showClickListener);
	}

    View.OnClickListener showClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both fields always get the same input type, so they show or hide together, and the
            // circle icon reflects the current state.
            if(!isChecked){
                oldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                circle.setBackgroundResource(R.drawable.btn_secret_checked);
            }else{
                oldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                circle.setBackgroundResource(R.drawable.btn_secret_check);
            }
            isChecked = !isChecked;
        }

    };

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // replaceAll("\\s*","") deletes every whitespace character, not just those at the
            // ends, so "ab c1" becomes "abc1"; the trim before it changes nothing further.
            oldp = oldPassword.getText().toString().trim().replaceAll("\\s*","");
            newp = newPassword.getText().toString().trim().replaceAll("\\s*","");

            if(oldp.isEmpty() || newp.isEmpty()){
                Toast.makeText(ChangePassword.this, "密码不能为空", Toast.LENGTH_LONG).show();
            }else if(!oldp.equals(AppConfig.getInstance().getPassword())){
                Toast.makeText(ChangePassword.this, "原密码输入错误", Toast.LENGTH_LONG).show();
            }else if(newp.length() <6){
                Toast.makeText(ChangePassword.this, "请输入6-16位密码", Toast.LENGTH_LONG).show();
            }else {
                // The dialog stays up until one of the callbacks below dismisses it.
                mProgress.show();
                Map<String, String> ingredients = new HashMap<>();
                ingredients.put("mobile", AppConfig.getInstance().getMobile());
                ingredients.put("password", newp);
                Map<String, Object> params = new HashMap<>();
                // The body nests the fields under one key: {"user": {"mobile": ..., "password":
                // ...}}.
                params.put("user", ingredients);
                HttpRestClient.post(ChangePassword.this, HttpAPI.userPassword(), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        mProgress.dismiss();
                        LogUtil.v("Bravavex", response.toString());
                        Toast.makeText(ChangePassword.this, "修改成功", Toast.LENGTH_LONG).show();
                        // Keeps the local copy in step, so a later change is compared against the
                        // new password.
                        AppConfig.getInstance().setPassword(newp);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The stored password is left unchanged, so the user can retry with the
                        // same input.
                        mProgress.dismiss();
                        Toast.makeText(ChangePassword.this, "修改失败.", Toast.LENGTH_LONG).show();
                    }

                    // A reply that is not JSON (e.g. an error page) fails the same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
        }
    };
}
