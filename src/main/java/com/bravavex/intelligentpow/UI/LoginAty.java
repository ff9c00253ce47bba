/*
 * Takes a phone number and a password, checks that neither is empty, stores both in AppConfig and
 * calls goHome. The register link passes the typed number to Setpassword in the "phone" extra. The
 * two fields are static so that screen can fill them in after a sign-up.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

/**
 * 登录界面。userName和password为静态，注册（Setpassword）成功后由它填入。
 */
public class LoginAty extends AppCompatActivity {

    /**
     * Public and static so another screen can write into them; they point at the views of the
     * login screen created most recently.
     */
    public static EditText userName, password;
    private Button login;
    private TextView register;

    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are trimmed, so a field holding only spaces counts as empty, and leading
            // or trailing spaces never reach the stored password.
            String mobile = userName.getText().toString().trim();
            String pwd = password.getText().toString().trim();
            if (mobile.isEmpty()) {
                Toast.makeText(LoginAty.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else if (pwd.isEmpty()) {
                Toast.makeText(LoginAty.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            } else {
                LogUtil.v("Bravavex", "登录 " + mobile);
                AppConfig.getInstance().setMobile(mobile);
                AppConfig.getInstance().setPassword(pwd);
                // 与自动登录相同的请求和结果处理：成功进入MainAty，被拒则重新打开登录界面
                AppConfig.getInstance().goHome(LoginAty.this);
            }
        }
    };

    View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the number is checked and passed on here; the password field is not read.
            String mobile = userName.getText().toString().trim();
            if (mobile.isEmpty()) {
                Toast.makeText(LoginAty.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(LoginAty.this, Setpassword.class);
                intent.putExtra("phone", mobile);
                // Started with startActivity, not for a result, so this screen stays underneath
                // and gets its data back only through the static fields.
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userName = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        register = (TextView) findViewById(R.id.register);
        login.setOnClickListener(loginListener);
        register.setOnClickListener(registerListener);
    }
}
