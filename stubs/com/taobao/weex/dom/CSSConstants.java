// Stand-in for the Weex layout constants of the uni-app host: an undefined size is NaN.
package com.taobao.weex.dom;

public class CSSConstants {
    public static final float UNDEFINED = Float.NaN;

    public static boolean isUndefined(float value) {
        return Float.isNaN(value);
    }
}
