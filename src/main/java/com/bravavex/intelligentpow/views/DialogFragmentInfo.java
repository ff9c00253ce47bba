/*
 * Shows two strings from the fragment's arguments in a dialog anchored to the bottom. onCreate
 * drops the title bar, and onCreateView fills the two TextViews from the keys "title" and "info".
 * onResume sizes and places the window each time the dialog comes back to the front.
 */
package com.bravavex.intelligentpow.views;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravavex.intelligentpow.R;

/**
 * Bottom dialog for debugging: shows the arguments "title" (a device's name) and "info" (its raw
 * JSON). Back or a touch outside closes it.
 */
public class DialogFragmentInfo extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_info, container);
        TextView title = (TextView) view.findViewById(R.id.info_title);
        TextView info = (TextView) view.findViewById(R.id.info_text);
        // The arguments must be set before the dialog is shown; without them getArguments returns
        // null and this line throws.
        title.setText(getArguments().getString("title"));
        info.setText(getArguments().getString("info"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Placed like the other bottom dialogs: full width at the bottom on black.
        Window window = getDialog().getWindow();
        // The changed width and gravity take effect once they are passed back through
        // setAttributes. This is done in onResume, when the dialog's window exists.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        window.setWindowAnimations(R.style.popWindow_animation);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }
}
