/*
 * Forwards to Log.v; String.valueOf turns a null message into the text "null" instead of failing.
 */
package com.bravavex.intelligentpow.tools;

import android.util.Log;

/**
 * Verbose logging for the whole app; any message is written as its string form.
 */
public class LogUtil {

    public static void v(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
