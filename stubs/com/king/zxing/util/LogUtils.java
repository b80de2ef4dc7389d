// Stand-in for zxing-lite's LogUtils (this fork is not served): debug lines to Android's log.
package com.king.zxing.util;

import android.util.Log;

public class LogUtils {
    public static void d(String msg) {
        Log.d("zxing-lite", msg);
    }
}
