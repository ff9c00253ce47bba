/*
 * Base activity that gives subclasses a shared toolbar setup and a message handler tied to the
 * activity. mHandler passes each message to handleMessage only while the activity is alive and not
 * finishing, so subclasses override handleMessage instead of writing their own handler.
 * initToolbar must be called after a content view that contains the toolbar is set. It wires the
 * back button to run backAction and then finish.
 */
package com.bravavex.intelligentpow.tool;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;

import java.lang.ref.WeakReference;

public class BaseAppCompatActivity extends AppCompatActivity {
	
	public ImageView add;
	public ImageView back;
	public TextView title;
	public Handler mHandler = new MyHandler(this);
    /**
     * The class is static and holds the activity only through a weak reference, so queued messages
     * do not keep a finished activity reachable.
     */
    private static class MyHandler extends Handler{
        private final WeakReference<BaseAppCompatActivity> mRefActivity;
        private MyHandler(BaseAppCompatActivity activity){
            this.mRefActivity = new WeakReference<BaseAppCompatActivity>(activity);

        }
        @Override
        public void handleMessage(Message msg) {
			BaseAppCompatActivity theActivity = mRefActivity.get();
            // A message that arrives after the activity has been collected, or while it is
            // finishing, is dropped without any callback.
            if (theActivity == null || theActivity.isFinishing()){
                return;
            }
            theActivity.handleMessage(msg);
        }
    }


	public void handleMessage(Message msg) {

	}


	/**
	 * Every id looked up here must exist in the current layout. A missing one yields null, and the
	 * first call made on it throws.
	 */
	public void initToolbar(){
		View toolbarcompat = findViewById(R.id.mytoolbar);
		View statusbar=toolbarcompat.findViewById(R.id.statusbar);
		Toolbar mToolbar = (Toolbar) toolbarcompat.findViewById(R.id.toolbar);
		back= (ImageView) toolbarcompat.findViewById(R.id.toolbar_back);
		add			= (ImageView) toolbarcompat.findViewById(R.id.toolbar_add);
		title= (TextView) toolbarcompat.findViewById(R.id.toolbar_title);

		back.setBackgroundResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
				finish();
			}
		});

		//设置固定toolbar标题为空
		mToolbar.setTitle("");
		//把 toolbar 设置到Activity 中
		setSupportActionBar(mToolbar);
		// From KitKat on, the status bar is made translucent and the statusbar view stays in the
		// layout. On older versions the flag is not applied, so that view is removed from the
		// layout instead.
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
			//需要设置statusbar背景
			Window window=getWindow();

			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}else {
			statusbar.setVisibility(View.GONE);
		}
	}

	public void backAction(){}

}
