/*
 * Checks that a point reported through ViewfinderResultPointCallback is drawn by ScanView as a
 * single circle, shifted by the listener's slide offset. The listener maps a ResultPoint to
 * coordinates and supplies the offset, and the canvas shadow records each circle drawn.
 */
package com.lanlevan.component.qrcode.core.camera.zxing.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.ResultPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {

    @Test
    public void aPossibleResultPointIsDrawnInTheFrame() {
        ScanView<ResultPoint> view = new ScanView<>(RuntimeEnvironment.getApplication());
        view.setListener(new ScanView.IonScan<ResultPoint>() {
            public Rect getSlideOffset() { return new Rect(10, 10, 210, 210); }
            public float getX(ResultPoint point) { return point.getX(); }
            public float getY(ResultPoint point) { return point.getY(); }
        });
        view.onRedraw();
        // The point (20, 30) plus the offset's left of 10 and top of 10 gives the expected centre
        // (30, 40).
        new ViewfinderResultPointCallback(view).foundPossibleResultPoint(new ResultPoint(20, 30));

        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);

        ShadowCanvas shadow = Shadow.extract(canvas);
        // There is exactly one circle because exactly one point was reported.
        assertEquals(1, shadow.getCirclePaintHistoryCount());
        assertEquals(30f, shadow.getDrawnCircle(0).centerX, 0f);
        assertEquals(40f, shadow.getDrawnCircle(0).centerY, 0f);
    }
}
