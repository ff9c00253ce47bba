/*
 * Process-wide store for login details, profile fields, screen size, the debug flag, the server
 * address and the version recorded by setGuided, all kept in one private SharedPreferences file.
 * getInstance builds the single instance lazily from SplashActivity's static context, so that
 * context must be set before the first call. Profile getters return "" when a key is absent.
 * goHome links the store to the server: it logs in with the saved mobile and password, refreshes
 * the profile from the reply, and routes to MainAty or LoginAty.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.UI.LoginAty;
import com.bravavex.intelligentpow.UI.MainAty;
import com.bravavex.intelligentpow.UI.SplashActivity;
import com.bravavex.intelligentpow.tool.HttpAPI;
import com.bravavex.intelligentpow.tool.HttpRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.ByteArrayInputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录软件版本，判断是否开启引导页，以及用户登录
 */
public class AppConfig {
    private static final boolean D = false;
    private static final String TAG = "AppConfig";
    private final int NORMAL = 0;
    private final int DEL_ACOUNT = 1;
    private final int COLD_ACOUNT = 2;
    private static final String PREFERENCES_FILE_NAME = "Preferences";

    private static AppConfig mySelf = null;
    private static Context context = null;

    public Context getContext() {
        return context;
    }

    private static SharedPreferences preferences = null;

    private AppConfig() {
        try {
            // A failure here is ignored and leaves preferences null, and every accessor below then
            // throws on first use.
            preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, context.MODE_PRIVATE);
        } catch (Exception e) {
        }

    }

    public static AppConfig getInstance() {

        // Only the first call reads SplashActivity.context. Later calls return the same instance
        // even if that context changes.
        if (mySelf == null) {
            context = SplashActivity.context;
            mySelf = new AppConfig();
        }
        return mySelf;
    }
/*//////////////////////////////////////////////////////////////////////////////////////
*设置个人中心的个人信息
* */
    private static final String ICON = "icon";//头像
    private static final String EMAIL = "email";//邮箱
    private static final String USER_NAME = "userName";//名称
    private static final String BIRTH = "birth";//生日
    private static final String SEX = "sex";//性别
    private static final String USER_CODE = "userCode";//用户标示码
    private static final String PASSWORD = "password";//密码
    private static final String MOBILE = "mobile";//手机号

    /**
     * 头像
     *
     * @return icon 头像String
     */
    public String getIcon() {
        return preferencesGetString(ICON, "");
    }

    public void setIcon(String icon) {
        preferencesSetString(ICON, icon);
    }

    /**
     * 头像
     *
     * @return bitmap 头像
     */
    public Bitmap getIconBitmap() {
        // 获取数据
        String imageString = getIcon();

        Bitmap bitmap;
        if (imageString.isEmpty()) {
            // An absent or cleared icon reads as "", which selects the bundled logoinner drawable.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logoinner); //设置成默认的头像
        } else {
            // The stored string holds Base64 image bytes as written by setIcon. Text that is not
            // valid Base64 makes decode throw IllegalArgumentException, and bytes that are not an
            // image make decodeStream return null.
            byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);//将字符串转换成Bitmap类型
            ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
            bitmap = BitmapFactory.decodeStream(bais);
        }
        return bitmap;
    }

    /**
     * 邮箱
     *
     * @return email 邮箱String
     */
    public String getEmail() {
        return preferencesGetString(EMAIL, "");
    }

    public void setEmail(String email) {
        preferencesSetString(EMAIL, email);
    }

    /**
     * 名称
     *
     * @return userName 名称String
     */
    public String getName() {
        return preferencesGetString(USER_NAME, "");
    }

    public void setName(String userName) {
        preferencesSetString(USER_NAME, userName);
    }

    /**
     * 生日
     *
     * @return birth 生日String
     */
    public String getBirth() {
        return preferencesGetString(BIRTH, "");
    }

    public void setBirth(String birth) {
        preferencesSetString(BIRTH, birth);
    }

    /**
     * 性别
     *
     * @return sex
     */
    public String getSex() {
        return preferencesGetString(SEX, "");
    }

    public void setSex(String sex) {
        preferencesSetString(SEX, sex);
    }

    /**
     * 用户标示码
     *
     * @return userCode
     */
    public String getUserCode() {
        return preferencesGetString(USER_CODE, "");
    }

    public void setUserCode(String userCode) {
        preferencesSetString(USER_CODE, userCode);
    }

    /**
     * 密码
     *
     * @return password
     */
    public String getPassword() {
        return preferencesGetString(PASSWORD, "");
    }

    public void setPassword(String password) {
        preferencesSetString(PASSWORD, password);
    }

    /**
     * 手机号
     *
     * @return mobile
     */
    public String getMobile() {
        return preferencesGetString(MOBILE, "");
    }

    public void setMobile(String mobile) {
        preferencesSetString(MOBILE, mobile);
    }

    public int getWidth() {
        LogUtil.v("aaaaaa", preferences.getInt("width", 0));
        return preferences.getInt("width", 0);
    }

    public int getHeight() {

        return preferences.getInt("height", 0);
    }

    /**
     * Width and height are written together in one commit. Both read back as 0 until this is first
     * called.
     */
    public void setScreen(int width, int height) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("width", width);
        editor.putInt("height", height);
        editor.commit();
    }

    public boolean getDebug() {
        return preferences.getBoolean("debug", false);
    }

    /**
     * Flips the stored flag, so false becomes true and true becomes false, and commits the change
     * at once.
     */
    public void setDebug() {
        SharedPreferences.Editor editor = preferences.edit();
        if (getDebug())
            editor.putBoolean("debug", false);
        else
            editor.putBoolean("debug", true);
        editor.commit();
    }

    public String getHttpAddress() {//读取地址
        // Returns a fixed default until setHttpAddress stores a value.
        return preferences.getString("httpaddress", "203.0.113.10");
    }

    public void setHttpAddress(String httpAddress) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("httpaddress", httpAddress);
        editor.commit();
    }

    public int getVersioncode() {
        return preferences.getInt("versioncode", 0);
    }

    public String getVersionname() {
        return preferences.getString("versionname", "");
    }

    /**
     * Reads the installed versionCode from PackageManager. A result of 0 means the package lookup
     * failed.
     */
    public int getVersion() {

        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    /**
     * Returns null if the package lookup fails. setGuided then passes null to putString, which
     * removes the key, so getVersionname reads "".
     */
    private String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo != null ? packInfo.versionName : null;
    }

    /**
     * Records the installed version code and name, so getVersioncode and getVersionname report the
     * version that was installed at the last call. Before the first call they read 0 and "".
     */
    public void setGuided() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("versioncode", getVersion());
        editor.putString("versionname", getVersionName());
        editor.commit();
    }

    /**
     * Passing null to putString removes each key, so these getters return "" afterwards, and
     * goHome goes to login because the password is empty. The mobile number is not cleared.
     */
    public void clear() {
        setUserCode(null);
        setPassword(null);
        setBirth(null);
        setIcon(null);
        setEmail(null);
        setSex(null);
        setName(null);
    }

    /**
     * commit writes synchronously and returns only after the file is saved.
     */
    private void preferencesSetString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String preferencesGetString(String key, String defValues) {
        return preferences.getString(key, defValues);

    }

    /**
     * @param activity
     * @function APP通过保存的帐号密码进行自动登录，
     */
    public void goHome(final Activity activity) {
        // Automatic login is tried only when both values are non-empty. If either one is missing
        // or empty, the user goes straight to the login screen.
        if (getInstance().getMobile() == null || getInstance().getPassword() == null
                || getInstance().getMobile().equals("") || getInstance().getPassword().equals("")) {
            goLogin(activity);
        } else {
            // The login URL is built from HttpAPI's base URL, so setBaseUrl must have run before
            // this call.
            HttpRestClient.post(HttpAPI.login(getInstance().getMobile(), getInstance().getPassword()), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                    try {
                        int status = response.getInt("status");
                        LogUtil.v("Bravavex", response.toString());
                        // Only status 201 counts as a successful login. Any other status,
                        // including other 2xx values, returns the user to login.
                        if (status != 201) {
                            goLogin(activity);
                        } else {
                            // If "user" or "userCode" is missing, the resulting JSONException
                            // skips everything below. Nothing more is stored, and the activity
                            // neither navigates nor finishes.
                            AppConfig.getInstance().setUserCode(
                                    response.getJSONObject("user").getString(
                                            "userCode"));
                            // An absent nickname, birthday or email is stored as "", replacing any
                            // earlier value rather than keeping it.
                            if (response.getJSONObject("user").has("nickname")) {
                                AppConfig.getInstance().setName(response.getJSONObject("user").getString(
                                        "nickname"));
                            } else {

                                AppConfig.getInstance().setName("");
                            }
                            if (response.getJSONObject("user")
                                    .has("birthday")) {
                                AppConfig.getInstance().setBirth(response.getJSONObject("user").getString(
                                        "birthday"));
                            } else {
                                AppConfig.getInstance().setBirth("");

                            }
                            if (response.getJSONObject("user")
                                    .has("email")) {
                                AppConfig.getInstance().setEmail(response.getJSONObject("user").getString(
                                        "email"));
                            } else {
                                AppConfig.getInstance().setEmail("");

                            }
                            // Finishing the current activity takes it off the back stack, so
                            // pressing back from MainAty does not return here.
                            Intent intent = new Intent(
                                    activity,
                                    MainAty.class);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    // A network or server error shows a toast and then always falls back to the
                    // login screen.
                    Toast.makeText(activity.getApplicationContext(),
                            "请求服务器失败，请您稍后再试", Toast.LENGTH_LONG).show();
                    goLogin(activity);
                }

                // A reply that is not JSON (e.g. an error page) fails the same way.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

    }

    /**
     * Opens LoginAty and finishes the calling activity, as the success path does for MainAty.
     */
    private void goLogin(Activity activity) {
        Intent intentAty = new Intent(activity, LoginAty.class);
        activity.startActivity(intentAty);
        activity.finish();
    }

}
