// Stand-in for the Weex measurement hook of the uni-app host: the layout asks a component for its size.
package com.taobao.weex.layout;

public abstract class ContentBoxMeasurement {
    protected float mMeasureWidth;
    protected float mMeasureHeight;

    /** Host side: measures with the given sizes (NaN when the style leaves one undefined). */
    public final float[] measure(float width, float height, int widthMeasureMode, int heightMeasureMode) {
        layoutBefore();
        measureInternal(width, height, widthMeasureMode, heightMeasureMode);
        layoutAfter(mMeasureWidth, mMeasureHeight);
        return new float[]{mMeasureWidth, mMeasureHeight};
    }

    public abstract void measureInternal(float width, float height, int widthMeasureMode, int heightMeasureMode);

    public abstract void layoutBefore();

    public abstract void layoutAfter(float computedWidth, float computedHeight);
}
