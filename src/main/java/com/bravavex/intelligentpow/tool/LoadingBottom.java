/*
 * Shows the bottom_loading layout as a full-width popup anchored to the bottom of an activity,
 * while fading the activity's window. The constructor keeps the window's attributes object and
 * builds the popup once. show() lowers the window alpha to 0.5, and the dismiss listener sets it
 * back to 1, so the window returns to full opacity however the popup closes.
 */
package com.bravavex.intelligentpow.tool;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bravavex.intelligentpow.R;

public class LoadingBottom {
    private Activity activity;
    private PopupWindow mPopupWindow;
    WindowManager.LayoutParams params ;
    public LoadingBottom(Activity context) {
        activity = context;
         params =   activity.getWindow().getAttributes() ;
        init();
    }

    @SuppressWarnings("deprecation")
    public void init() {

        View popupWindow = LayoutInflater.from(activity).inflate(R.layout.bottom_loading, null);
       params.dimAmount= 0.5f;
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mPopupWindow = new PopupWindow(popupWindow, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
            }

        });

    mPopupWindow.setTouchable(true);
    // The popup is not focusable, so key input stays with the activity, and outside touches do not
    // close it. Callers close it with dismiss().
    mPopupWindow.setFocusable(false);
    mPopupWindow.setOutsideTouchable(false);

    mPopupWindow.setAnimationStyle(R.style.popWindow_animation);


    }


public void show() {
    mPopupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
    params.alpha = 0.5f;
    activity.getWindow().setAttributes(params);
}

public void dismiss(){
    if (mPopupWindow != null && mPopupWindow.isShowing()) {
        mPopupWindow.dismiss();
    }
}
}
