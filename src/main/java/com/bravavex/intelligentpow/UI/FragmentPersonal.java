/*
 * Builds the personal-center screen. It shows the stored avatar and the name, or the mobile
 * number, from AppConfig, and wires taps to the profile, device-management and about screens and
 * to a manual update check through the Umeng update agent. The profile and about screens are
 * started with request code 3, and onActivityResult branches on their result codes to refresh the
 * header, log out to the login screen, or restart from the splash screen. Every click handler
 * overwrites the shared intent field just before using it.
 */
package com.bravavex.intelligentpow.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.CircleImageView;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 类描述 ：fragmentpesonal(个人中心界面)
 */
public class FragmentPersonal extends Fragment {


    /**
     * The inflated layout is cached here, so later onCreateView calls return the same view tree
     * and keep its state.
     */
    private View rootView;
    private CircleImageView icon;
    private TextView name;
    private ImageView share;
    private ImageView feedback;
    private ImageView checkupdate;
    private ImageView aboutus;
    /**
     * Shared by all launch paths; each handler reassigns it before starting an activity, so it
     * never carries a value between clicks.
     */
    private Intent intent;
    /**
     * 个人资料
     */
    View.OnClickListener userListener = new View.OnClickListener() {
        public void onClick(View v) {
            //进入个人资料信息界面
            LogUtil.v("Bravavex","个人资料界面");
            // Request code 3 is shared with the about screen, so onActivityResult handles results
            // from both screens the same way.
            intent = new Intent(getActivity(),PersonActivity.class);
            startActivityForResult(intent,3);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate only on the first call and reuse the cached tree afterwards.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragmentpersonal, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached view may still be attached to a previous container, and adding a view that
        // already has a parent throws, so it is detached first.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews looks controls up through getActivity().findViewById, which finds them only
        // once this fragment's view is in the activity's hierarchy, so it runs here rather than in
        // onCreateView.
        initViews();
    }
    /**
     * 初始化相关控件
     */
    private void initViews() {
        // The toolbar belongs to the host activity, so this replaces the title, the add-button
        // icon and its listener each time the screen is set up.
        MainAty.getMyToolbar().getTitle().setText("个人中心");
        MainAty.getMyToolbar().getAdd().setBackgroundResource(R.drawable.icon_message);
        /**
         * 消息提示
         */
        MainAty.getMyToolbar().getAdd().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.v("Bravavex","消息");
            }
        });
        /**
         * 头像
         */
        icon = (CircleImageView) getActivity().findViewById(R.id.user_icon);
        icon.setImageBitmap(AppConfig.getInstance().getIconBitmap());
        /**
         * 昵称
         */
        name = (TextView) getActivity().findViewById(R.id.user_name);
        // An empty stored name falls back to the mobile number, so a user with name "" sees their
        // phone number instead.
        if (AppConfig.getInstance().getName().isEmpty()) {
            //姓名为空，显示电话号码
            name.setText(AppConfig.getInstance().getMobile());
        } else {
            //显示姓名
            name.setText(AppConfig.getInstance().getName());
        }
        /**
         * 设置监听
         */
        icon.setOnClickListener(userListener);
        // The avatar and the name share one listener, so tapping either opens the profile screen.
        name.setOnClickListener(userListener);
        /**
         * 设备管理
         */
        share = (ImageView) getActivity().findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入设备管理功能界面
                intent = new Intent(getActivity(),DeviceManagement.class);
                startActivity(intent);
            }
        });
        /**
         * 意见反馈
         */
        feedback = (ImageView) getActivity().findViewById(R.id.feedback);
        /**关于我们*/
        aboutus = (ImageView) getActivity().findViewById(R.id.aboutus);
        /**
         * 检查更新
         */
        checkupdate = (ImageView) getActivity().findViewById(R.id.checkupdate);
        aboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //进入关于我们界面
                intent = new Intent(getActivity(),AboutusAty.class);
                startActivityForResult(intent,3);
            }
        });
        /**
         * 返回结果
         */
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Only status 1 produces visible feedback; statuses 0, 2 and 3 and any other value
                // do nothing here.
                switch (updateStatus) {
                    case 0:
                        break;
                    case 1:
                        // The callback can arrive after the fragment has detached, when
                        // getActivity() returns null, so the toast is skipped then.
                        if(getActivity()!=null){
                            Toast.makeText(getActivity(), "已经是最新版本", Toast.LENGTH_SHORT).show();}
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                }
            }
        });
        /**
         * 手动检查升级
         */
        checkupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the check on request; its outcome is delivered to the listener registered
                // above.
                UmengUpdateAgent.forceUpdate(getActivity());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The update agent is static; it lets go of this fragment's listener.
        UmengUpdateAgent.setUpdateListener(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 用于用户点击退出登录后，删除本地信息时
         */
        if(requestCode==3&&resultCode==200){
            // Result 200: local data is cleared before the login screen opens, and the host
            // activity is finished, so back does not return here.
            intent = new Intent(getActivity(),LoginAty.class);
            AppConfig.getInstance().clear();
            startActivity(intent);
            getActivity().finish();
        }
        /**
         * 用于用户修改资料后，返回主界面进行刷新
         */
        if(requestCode==3&&resultCode==100){
            //重绘头像
            if (!AppConfig.getInstance().getIcon().isEmpty()) {
                // The avatar and the name are refreshed only when their stored values are
                // non-empty; otherwise the current display stays.
                icon.setImageBitmap(AppConfig.getInstance().getIconBitmap());
            }
            //重设昵称
            if (!AppConfig.getInstance().getName().isEmpty()) {
            name.setText(AppConfig.getInstance().getName());
            }
        }
        if(requestCode==3&&resultCode==300){
            // Result 300 relaunches the splash screen and finishes the host activity.
            intent = new Intent(getActivity(),SplashActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

}
