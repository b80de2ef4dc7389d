package com.lanlevan.component.qrcode.core.camera.zxing.view;

/**
 * 扫描线条的绘制接口
 */

public interface OnDrawFinder<R> {
    /**
     * a possible result point was found
     */
    void foundPossibleResultPoint(R resultPoint);

    /**
     * scan rect
     */
    void onRedraw();
}
