/*
 * Builds a bottom popup menu for an activity from the editbottom layout, with edit, discard and
 * debug rows that callers reach through the getters to attach their own click handlers. The
 * constructor inflates and configures everything once, and show() and dismiss() can then be called
 * repeatedly. The activity's window attributes object is shared state: show() halves the window
 * alpha while the popup is up, and the dismiss listener sets it back to 1, so any way of closing
 * the popup undims the activity.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bravavex.intelligentpow.R;

public class EditBottom {

    private PopupWindow mPopupWindow;
    private RelativeLayout edit;
    private RelativeLayout discard;
    private RelativeLayout debug;
    private Activity activity;
    /**
     * Holds the activity window's own attributes object, so changes made here only take effect
     * once passed back through setAttributes.
     */
    WindowManager.LayoutParams params;

    public EditBottom(Activity activity) {
        this.activity = activity;
        params = activity.getWindow().getAttributes();
        init();
    }


    /**
     * Runs once from the constructor; calling it again would inflate a new view and replace the
     * popup and all three row references.
     */
    public void init() {
        View view = LayoutInflater.from(activity).inflate(R.layout.editbottom, null);
        params.dimAmount = 0.5f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        edit = (RelativeLayout) view.findViewById(R.id.edit);
        discard = (RelativeLayout) view.findViewById(R.id.discard);
        debug = (RelativeLayout) view.findViewById(R.id.debug);

        // The debug row's container appears only when the app config reports debug mode; otherwise
        // GONE removes it from the popup layout entirely.
        if(AppConfig.getInstance().getDebug()){
            (view.findViewById(R.id.debug_layout)).setVisibility(View.VISIBLE);
        }else{
            (view.findViewById(R.id.debug_layout)).setVisibility(View.GONE);
        }
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
            }
        });

        // A non-null background is what lets a PopupWindow close on outside touches and the back
        // key on older platform versions, so removing it can leave the popup impossible to
        // dismiss.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchable(true);

        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(R.style.popWindow_animation);
    }

    public RelativeLayout getEdit() {
        return edit;
    }

    public RelativeLayout getDiscard() {
        return discard;
    }

    public RelativeLayout getDebug() {
        return debug;
    }

    public void show() {
        // Anchored to the activity's content view with BOTTOM gravity and zero offsets, so the
        // popup spans the screen width along the bottom edge.
        mPopupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.BOTTOM, 0, 0);
        params.alpha = 0.5f;
        activity.getWindow().setAttributes(params);
    }

    public void dismiss() {
        // Guarded so that calling dismiss() while the popup is already hidden does nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

}
