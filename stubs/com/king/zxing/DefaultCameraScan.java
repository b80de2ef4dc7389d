// Stand-in for zxing-lite's DefaultCameraScan (this fork is not served; CameraX can't be had): opens
// android.hardware.Camera, shows its preview in the PreviewView, hands every preview frame (NV21) to
// the analyzer and each decoded result to the callback; the torch is the camera's flash mode.
package com.king.zxing;

import android.hardware.Camera;
import android.util.Log;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.Result;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import java.io.IOException;

public class DefaultCameraScan extends CameraScan {
    private static final String TAG = "DefaultCameraScan";
    private final PreviewView previewView;
    private MultiFormatAnalyzer analyzer;
    private OnScanResultCallback callback;
    private Camera camera;

    /**
     * The activity is not used here, whereas zxing-lite binds the camera to its lifecycle.
     */
    public DefaultCameraScan(FragmentActivity activity, PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public CameraScan setAnalyzer(MultiFormatAnalyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    @Override
    public CameraScan setOnScanResultCallback(OnScanResultCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void startCamera() {
        if (camera != null) return;
        try {
            camera = Camera.open();
            if (previewView != null && previewView.getSurfaceTexture() != null) {
                camera.setPreviewTexture(previewView.getSurfaceTexture());
            }
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "startCamera", e);
            release();
            return;
        }
        camera.setPreviewCallback((data, frameCamera) -> {
            Camera.Size size = frameCamera.getParameters().getPreviewSize();
            Result result = analyzer == null ? null : analyzer.analyze(data, size.width, size.height);
            // The callback's return value is ignored and later frames keep being decoded. When the
            // callback returns false, zxing-lite instead puts the text under SCAN_RESULT as the
            // activity result and finishes the activity.
            if (result != null && callback != null) callback.onScanResultCallback(result);
        });
        camera.startPreview();
    }

    @Override
    public void enableTorch(boolean torch) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public boolean isTorchEnabled() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
