/*
 * Draws the dimmed overlay in onDraw around a square window. frame() recomputes that window from
 * the current view size on every call, so setters and resizes take effect at the next draw.
 * getScanRect maps the window into camera preview pixels. onStartScan and onStopScan switch the
 * moving line, which keeps itself going by scheduling its own redraws.
 */
package com.lanlevan.component.qrcode.ali;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 取景框：遮罩、取景框和扫描线，内含闪光灯按钮（R.id.torch）。
 * 取景框为正方形，宽度为 frameSize（未设置时为控件短边的 FRAME_PERCENT），水平居中，
 * 中心位于顶部 topOffset 以下高度的 centerPercentOffset 处。
 */
public class ScanView extends FrameLayout {

    private static final float FRAME_PERCENT = 0.7f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    /**
     * Fraction of the height below topOffset at which the frame's centre sits.
     */
    private float centerPercentOffset = 0.3f;
    /**
     * Zero or less means the size is taken from the view's short side instead.
     */
    private int frameSize;
    private int topOffset;
    private boolean isScanning;
    /**
     * Pixel offset of the line from the frame's top; it is kept across stop and start, so scanning
     * resumes where it left off.
     */
    private int lineOffset;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this the mask and the frame would never
        // appear.
        setWillNotDraw(false);
    }

    public void setCenterPercentOffset(float centerPercentOffset) {
        this.centerPercentOffset = centerPercentOffset;
        invalidate();
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
        invalidate();
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        invalidate();
    }

    private Rect frame() {
        // For a 360x640 view with no frameSize, topOffset 0 and the default 0.3: size is 252,
        // centreY is 192 and the frame is (54, 66, 306, 318). The same Rect is overwritten on each
        // call.
        int size = frameSize > 0 ? frameSize : (int) (Math.min(getWidth(), getHeight()) * FRAME_PERCENT);
        int centerY = topOffset + (int) ((getHeight() - topOffset) * centerPercentOffset);
        frame.set((getWidth() - size) / 2, centerY - size / 2, (getWidth() + size) / 2, centerY + size / 2);
        return frame;
    }

    public float getCropWidth() {
        return frame().width();
    }

    /**
     * 取景框在相机预览帧中的区域（预览帧铺满 previewWidth x previewHeight 的预览控件）
     */
    public Rect getScanRect(Camera camera, int previewWidth, int previewHeight) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect frame = frame();
        // Scales the view-space frame by preview size over view size on each axis. A 720x1280
        // preview in a 360x640 view gives a scale of 2, so (54, 66, 306, 318) becomes (108, 132,
        // 612, 636).
        float scaleX = (float) size.width / previewWidth;
        float scaleY = (float) size.height / previewHeight;
        return new Rect((int) (frame.left * scaleX), (int) (frame.top * scaleY),
                (int) (frame.right * scaleX), (int) (frame.bottom * scaleY));
    }

    public void onStartScan() {
        isScanning = true;
        invalidate();
    }

    public void onStopScan() {
        isScanning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = frame();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // These four rectangles cover everything outside the frame and leave the frame itself
        // undimmed.
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);
        // The height check keeps the modulo below from dividing by zero while the view has no
        // height yet.
        if (isScanning && frame.height() > 0) {
            // Moves 8 pixels per draw and wraps back to the top; the redraw every 20 ms keeps it
            // moving until onStopScan clears isScanning.
            lineOffset = (lineOffset + 8) % frame.height();
            canvas.drawLine(frame.left, frame.top + lineOffset, frame.right, frame.top + lineOffset, paint);
            postInvalidateDelayed(20);
        }
    }
}
