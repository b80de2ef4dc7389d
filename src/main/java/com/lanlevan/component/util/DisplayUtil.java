/*
 * Scales dp values by the display density.
 */
package com.lanlevan.component.util;

import android.content.Context;

/**
 * Converts between dp and pixels with the screen's density.
 */
public class DisplayUtil {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values: 5 dp at density 1.5 is 7.5, which
        // becomes 8 rather than 7.
        return (int) (dpValue * scale + 0.5f);
    }
}
