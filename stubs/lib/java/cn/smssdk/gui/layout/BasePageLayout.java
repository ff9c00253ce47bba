package cn.smssdk.gui.layout;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the MobSMS UI's BasePageLayout: only the members this app calls. getLayout()
 * builds (once) a vertical LinearLayout: a title bar holding a back view (id 117506049) and a
 * title TextView (id 117506050), then a content LinearLayout handed to onCreateContent. The
 * second constructor argument is kept; the bar looks the same either way here.
 */
public abstract class BasePageLayout {

    /** The ids the app looks the bar's views up by; their values must not change. */
    private static final int ID_BACK = 117506049;
    private static final int ID_TITLE = 117506050;

    private final Context context;
    private final boolean option;
    private LinearLayout layout;

    public BasePageLayout(Context context, boolean option) {
        this.context = context;
        this.option = option;
    }

    protected abstract void onCreateContent(LinearLayout parent);

    public LinearLayout getLayout() {
        if (layout == null) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout titleBar = new LinearLayout(context);
            titleBar.setOrientation(LinearLayout.HORIZONTAL);
            titleBar.setGravity(Gravity.CENTER_VERTICAL);
            titleBar.setBackgroundColor(0xff353a3e);
            titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, SizeHelper.fromPxWidth(95)));

            TextView back = new TextView(context);
            back.setId(ID_BACK);
            back.setText("返回");
            back.setTextColor(0xffffffff);
            back.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeHelper.fromPxWidth(28));
            back.setGravity(Gravity.CENTER);
            back.setPadding(SizeHelper.fromPxWidth(26), 0, SizeHelper.fromPxWidth(26), 0);
            back.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            titleBar.addView(back);

            TextView title = new TextView(context);
            title.setId(ID_TITLE);
            title.setTextColor(0xffffffff);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeHelper.fromPxWidth(32));
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            titleBar.addView(title);
            layout.addView(titleBar);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(content);
            onCreateContent(content);
        }
        return layout;
    }
}
