/*
 * Bottom popup for the add-device flow, built from bottom_adddevice. It has a title, message text,
 * retry, abandon and scan images, and a popAdd area with its own label. The constructor inflates
 * the layout once and caches those views, and callers set texts and click listeners through the
 * getters before calling show(). show() fades the activity window to alpha 0.5, and the dismiss
 * listener restores it to 1, so any dismissal returns the window to normal.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;

public class AddDeviceBottom {
    private Activity activity;
    private PopupWindow mPopupWindow;
    WindowManager.LayoutParams params ;
    private TextView popTitle;
    private TextView popText;
    private ImageView popRetry;
    private ImageView popAbandon;
    private ImageView popScan;
    private RelativeLayout popAdd;
    private TextView popAddtv;

    public AddDeviceBottom(Activity context) {
        activity = context;
        // show() and the dismiss listener both change this same attributes object and push it back
        // with setAttributes.
        params =   activity.getWindow().getAttributes() ;
        init();
    }

    @SuppressWarnings("deprecation")
    public void init() {

        View popupWindow = LayoutInflater.from(activity).inflate(R.layout.bottom_adddevice, null);
        // dimAmount only takes effect together with the FLAG_DIM_BEHIND flag added next.
        params.dimAmount= 0.5f;
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        popTitle=(TextView) popupWindow.findViewById(R.id.poptitle);
        popText=(TextView) popupWindow.findViewById(R.id.poptext);
        popRetry=(ImageView) popupWindow.findViewById(R.id.popretry);
        popAbandon=(ImageView) popupWindow.findViewById(R.id.popabandon);
        popScan=(ImageView) popupWindow.findViewById(R.id.popscan);
        popAdd=(RelativeLayout) popupWindow.findViewById(R.id.popadd);
        popAddtv=(TextView) popupWindow.findViewById(R.id.popaddtv);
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
        // Unlike LoadingBottom, this popup is focusable, so key input goes to it while it is
        // shown. Outside touches still do not close it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setAnimationStyle(R.style.popWindow_animation);

    }

    /**
     * Each getter returns a view cached from bottom_adddevice. A view is null if the layout lacks
     * its id.
     */
    public TextView getPopTitle() {
        return popTitle;
    }

    public TextView getPopText() {
        return popText;
    }

    public ImageView getPopRetry() {
        return popRetry;
    }

    public ImageView getPopAbandon() {
        return popAbandon;
    }

    public ImageView getPopScan() {
        return popScan;
    }
    public RelativeLayout getPopAdd() {
        return popAdd;
    }

    public TextView getPopAddtv() {
        return popAddtv;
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
