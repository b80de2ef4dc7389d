// Stand-in for zxing-lite's DecodeConfig (this fork is not served): which extra decode passes the
// analyzer tries on a frame.
package com.king.zxing;

/**
 * Setters here return nothing, while zxing-lite's DecodeConfig setters return the config so that
 * calls can be chained.
 */
public class DecodeConfig {
    private boolean multiDecode;
    private boolean supportLuminanceInvert;
    private boolean supportLuminanceInvertMultiDecode;
    private boolean supportVerticalCode;
    private boolean supportVerticalCodeMultiDecode;

    /** Also try the global histogram binarizer when the hybrid one finds nothing. */
    public void setMultiDecode(boolean multiDecode) {
        this.multiDecode = multiDecode;
    }

    public boolean isMultiDecode() {
        return multiDecode;
    }

    /** Also try the frame with light and dark swapped. */
    public void setSupportLuminanceInvert(boolean support) {
        this.supportLuminanceInvert = support;
    }

    public boolean isSupportLuminanceInvert() {
        return supportLuminanceInvert;
    }

    public void setSupportLuminanceInvertMultiDecode(boolean multiDecode) {
        this.supportLuminanceInvertMultiDecode = multiDecode;
    }

    public boolean isSupportLuminanceInvertMultiDecode() {
        return supportLuminanceInvertMultiDecode;
    }

    /** Also try the frame turned a quarter (for bar codes held upright). */
    public void setSupportVerticalCode(boolean support) {
        this.supportVerticalCode = support;
    }

    public boolean isSupportVerticalCode() {
        return supportVerticalCode;
    }

    public void setSupportVerticalCodeMultiDecode(boolean multiDecode) {
        this.supportVerticalCodeMultiDecode = multiDecode;
    }

    public boolean isSupportVerticalCodeMultiDecode() {
        return supportVerticalCodeMultiDecode;
    }
}
