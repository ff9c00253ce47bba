/*
 * General-purpose bottom popup built from the bottomwindow layout, holding a title, a list, an
 * edit box, a date picker and a confirm/cancel row. The constructor inflates it once, and callers
 * fill the views and toggle their visibility through the getters, attach a confirm listener, then
 * call show(). Cancel always closes it. Closing by any route restores the activity window's alpha
 * from 0.5 to 1 through the dismiss listener.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;

public class BottomPopView {
    private Activity activity;
    private PopupWindow mPopupWindow;
    WindowManager.LayoutParams params ;
    private TextView poptitle;
    private ListView poplist;
    private EditText popedit;
    private LinearLayout popisok;
    private Button popconfirm;
    private Button popcancel;
    private DatePicker popdatePicker;

    public BottomPopView(Activity context) {
        activity = context;
         params =   activity.getWindow().getAttributes() ;
        init();
    }

    @SuppressWarnings("deprecation")
    public void init() {

        View popupWindow = LayoutInflater.from(activity).inflate(R.layout.bottomwindow, null);
       params.dimAmount= 0.5f;
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

         poptitle=(TextView) popupWindow.findViewById(R.id.poptitle);
         poplist=(ListView) popupWindow.findViewById(R.id.poplist);
         popedit=(EditText) popupWindow.findViewById(R.id.popedit);
         popconfirm=(Button) popupWindow.findViewById(R.id.popconfirm);
         popcancel=(Button) popupWindow.findViewById(R.id.popcancel);
         popisok =(LinearLayout) popupWindow.findViewById(R.id.popisok);
        popdatePicker=(DatePicker) popupWindow.findViewById(R.id.datePicker);
        mPopupWindow = new PopupWindow(popupWindow, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
            }

        });
        // The background drawable lets the popup handle outside touches and the back key. With
        // focus and outside touch enabled, a tap outside or a back press closes it and runs the
        // dismiss listener.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setAnimationStyle(R.style.popWindow_animation);
        // Cancel is wired here, while the confirm action is left to the caller through getConfirm.
        popcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                dismiss();
			}
		});
    }

    public TextView getPoptitle() {
        return poptitle;
    }

    public ListView getPoplist() {
        return poplist;
    }

    public EditText getPopedit() {
        return popedit;
    }

    public LinearLayout getPopisok() {
        return popisok;
    }

    public Button getConfirm() {
        return popconfirm;
    }

    public DatePicker getPopdatePicker() {
        return popdatePicker;
    }

    public void show() {
        // The keyboard is requested whenever the edit box is not GONE, so an INVISIBLE edit box
        // still counts. The mode is set before showAtLocation so that it applies to this showing.
        if (popedit.getVisibility() != View.GONE) {
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        // The popup is anchored at the bottom of the activity's content view with zero offset, so
        // that view must already be attached to a window.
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
