/*
 * Forwards the possible result points that ZXing reports while decoding to an OnDrawFinder, so
 * they can be marked on screen; with a null target every point is dropped.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/**
 * Simple implementation of {@link ResultPointCallback} that passes
 * the found points to the view.
 */
public final class ViewfinderResultPointCallback implements ResultPointCallback {

    private final OnDrawFinder<ResultPoint> viewfinderView;

    public ViewfinderResultPointCallback(OnDrawFinder<ResultPoint> viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        if (viewfinderView != null) {
            viewfinderView.foundPossibleResultPoint(point);
        }
    }

}
