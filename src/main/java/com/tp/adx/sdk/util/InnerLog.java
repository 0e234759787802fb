/*
 * Thin wrappers over android.util.Log; v() always logs under the fixed tag and turns a null
 * message into "null".
 */
package com.tp.adx.sdk.util;

import android.util.Log;

public class InnerLog {
    private static final String TAG = "InnerLog";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }
}
