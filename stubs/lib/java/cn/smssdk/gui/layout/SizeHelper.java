package cn.smssdk.gui.layout;

import android.content.res.Resources;

/**
 * Stand-in for the MobSMS UI's SizeHelper: only the member this app calls; turns a size in pixels
 * of a 720 px wide design into pixels of this screen's width (at least 1 for a positive size).
 */
public class SizeHelper {

    private static final float DESIGN_WIDTH = 720f;

    private SizeHelper() {
    }

    public static int fromPxWidth(int px) {
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int scaled = Math.round(px * screenWidth / DESIGN_WIDTH);
        return px > 0 ? Math.max(1, scaled) : scaled;
    }
}
