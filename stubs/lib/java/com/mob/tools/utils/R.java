package com.mob.tools.utils;

import android.content.Context;

/**
 * Stand-in for the Mob tools' R helper: only the member this app calls; a drawable's resource id
 * looked up by name in the app's own resources, 0 when there is none.
 */
public class R {

    private R() {
    }

    public static int getBitmapRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
