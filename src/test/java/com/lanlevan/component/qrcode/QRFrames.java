/*
 * Builds the frame at the camera's current preview size and pushes it through the Robolectric
 * shadow's preview callback. Whatever scanner registered that callback receives the frame during
 * this call.
 */
package com.lanlevan.component.qrcode;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Camera frames for the scan tests: a QR code drawn into an NV21 preview frame. */
public final class QRFrames {
    private QRFrames() {
    }

    /** Hands the camera a white preview frame with a QR code of text filling region (null: the middle). */
    public static void showQRCode(Camera camera, String text, Rect region) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (region == null) {
            // The default region is a centred square three quarters of the shorter side; for a
            // 640×480 preview the side is 360 and the region runs 140..500 across and 60..420
            // down.
            int side = Math.min(size.width, size.height) * 3 / 4;
            region = new Rect((size.width - side) / 2, (size.height - side) / 2, (size.width + side) / 2,
                    (size.height + side) / 2);
        }
        int side = Math.min(region.width(), region.height());
        // The matrix is square at the region's shorter side and is drawn from the region's
        // top-left corner, so the region must lie inside the preview or the writes run into the
        // next row or past the array.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // In the NV21 layout, width×height luma bytes are followed by half as many interleaved
        // chroma bytes; luma 0xff is white and chroma 128 is neutral, so the frame is plain white
        // until the code is drawn.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Dark modules set luma to 0 at row top + y and column left + x.
                if (matrix.get(x, y)) frame[(region.top + y) * size.width + region.left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
