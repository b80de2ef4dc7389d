// Stand-in for the mPaaS scanner (the mPaaS scan SDK is not served): opens android.hardware.Camera,
// shows its preview in the display view and decodes each preview frame (NV21) inside the scan region
// with ZXing; a decoded frame stops scanning and goes to onSuccess until startScan is called again.
package com.alipay.android.phone.scancode.export.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.TextureView;

import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MPScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private MPScanListener scanListener;
    private MPImageGrayListener grayListener;
    private TextureView displayView;
    private Camera camera;
    private Rect scanRegion;
    private boolean scanning;

    public MPScanner(Context context) {
    }

    public void setRecognizeType(MPRecognizeType... types) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (MPRecognizeType type : types) {
            Collections.addAll(formats, type.formats);
        }
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
    }

    public void setMPScanListener(MPScanListener listener) {
        this.scanListener = listener;
    }

    public void setMPImageGrayListener(MPImageGrayListener listener) {
        this.grayListener = listener;
    }

    public void setDisplayView(TextureView view) {
        this.displayView = view;
    }

    /** The region of the preview frame (in its pixels) that is decoded. */
    public void setScanRegion(Rect region) {
        this.scanRegion = region;
    }

    public Camera getCamera() {
        return camera;
    }

    public void openCameraAndStartScan() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                if (scanListener != null) scanListener.onError(new MPScanError(e.getMessage()));
                return;
            }
            if (scanListener != null) scanListener.onConfiguration();
            if (displayView != null && displayView.getSurfaceTexture() != null) {
                try {
                    camera.setPreviewTexture(displayView.getSurfaceTexture());
                } catch (IOException e) {
                    if (scanListener != null) scanListener.onError(new MPScanError(e.getMessage()));
                }
            }
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        }
        startScan();
    }

    public void startScan() {
        scanning = true;
        if (scanListener != null) scanListener.onStart();
    }

    public void closeCameraAndStopScan() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        closeCameraAndStopScan();
        scanListener = null;
        grayListener = null;
    }

    public void openTorch() {
        setTorch(true);
    }

    public void closeTorch() {
        setTorch(false);
    }

    public void switchTorch() {
        if (camera != null) {
            setTorch(!Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));
        }
    }

    private void setTorch(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        if (grayListener != null) {
            long sum = 0;
            for (int i = 0; i < size.width * size.height; i++) sum += data[i] & 0xff;
            grayListener.onGetImageGray((int) (sum / ((long) size.width * size.height)));
        }
        if (!scanning) return;
        Rect crop = new Rect(0, 0, size.width, size.height);
        if (scanRegion != null && !crop.intersect(scanRegion)) return;
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, crop.left, crop.top, crop.width(), crop.height(), false))));
            scanning = false;
            if (scanListener != null) scanListener.onSuccess(new MPScanResult(result.getText()));
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }
}
