// Stand-in for the Weex size helper of the uni-app host: uni units (viewport wide) to screen pixels.
package com.taobao.weex.utils;

import android.content.res.Resources;

public class WXViewUtils {
    public static float getRealPxByWidth(float value, int viewPortWidth) {
        return Math.round(getRealSubPxByWidth(value, viewPortWidth));
    }

    public static float getRealSubPxByWidth(float value, int viewPortWidth) {
        return value * Resources.getSystem().getDisplayMetrics().widthPixels / viewPortWidth;
    }
}
