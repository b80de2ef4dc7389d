/*
 * Camera scanning view that inflates a scan layout, sends the camera preview to a multi-format
 * barcode analyzer and passes each decoded text to a registered ScanCallback. The constructor
 * inflates the layout, looks up the preview, viewfinder and flashlight views, builds the
 * CameraScan and starts the camera at once, so the view's context must be a FragmentActivity. If
 * camera permission is missing, it asks for it with request code 1. The host activity must forward
 * its permission result to onRequestPermissionsResult so the camera can start after a grant, and
 * must call onDestroy to release the camera.
 */
package com.lanlevan.component.qrcode.layout;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.lanlevan.component.qrcode.ScanCallback;
import com.lanlevan.uni.component.R;
import com.google.zxing.Result;
import com.king.zxing.CameraScan;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DefaultCameraScan;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.dt_uni_ViewfinderView;
import com.king.zxing.util.LogUtils;
import com.king.zxing.util.PermissionUtils;

import io.dcloud.common.adapter.util.Logger;

public class QRScanFrameLayout extends FrameLayout implements CameraScan.OnScanResultCallback {

    private static final int REQUEST_CODE_PERMISSION = 1;


    private static final String TAG = "QRScanFrameLayout";

    protected PreviewView previewView;

    protected dt_uni_ViewfinderView viewfinderView;

    protected View ivFlashlight;


    private CameraScan mCameraScan;

    private ScanCallback scanCallback;


    public QRScanFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public QRScanFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);


        // Inflation has to come before initUI, because initUI finds its child views by id inside
        // this inflated layout.
        inflate(context, R.layout.dt_uni_qr_scan_layout, this);

        initUI();
    }


    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * 初始化界面
     */
    public void initUI() {
        previewView = findViewById(getPreviewViewId());

        int viewfinderViewId = getViewfinderViewId();
        // An id of 0 means the view is absent, so an override that returns 0 leaves viewfinderView
        // or ivFlashlight null.
        if (viewfinderViewId != 0) {
            viewfinderView = findViewById(viewfinderViewId);
        }

        int flashlightId = getFlashlightId();
        if (flashlightId != 0) {
            ivFlashlight = findViewById(flashlightId);
            if (ivFlashlight != null) {
                ivFlashlight.setOnClickListener(v -> onClickFlashlight());
            }
        }
        // The order matters: previewView must be found before initCameraScan passes it on, and
        // startCamera does nothing until mCameraScan exists.
        initCameraScan();
        startCamera();
    }


    /**
     * 点击手电筒事件
     */
    public void onClickFlashlight() {
        toggleTorchState();
    }

    /**
     * 初始化 CameraScan
     */
    public void initCameraScan() {
        // The cast throws ClassCastException unless the context is a FragmentActivity.
        mCameraScan = new DefaultCameraScan((FragmentActivity) getContext(), previewView);


        DecodeConfig decodeConfig = new DecodeConfig();

        decodeConfig.setSupportLuminanceInvert(true);
        decodeConfig.setSupportLuminanceInvertMultiDecode(true);
        decodeConfig.setSupportVerticalCodeMultiDecode(true);
        decodeConfig.setSupportVerticalCode(true);
        decodeConfig.setMultiDecode(true);

        MultiFormatAnalyzer multiFormatAnalyzer = new MultiFormatAnalyzer();
        multiFormatAnalyzer.setDecodeConfig(decodeConfig);
        mCameraScan.setAnalyzer(multiFormatAnalyzer);

        // With this registration, each decoded Result reaches onScanResultCallback.
        mCameraScan.setOnScanResultCallback(this);
    }


    /**
     * 启动相机，未授权时请求相机权限
     */
    public void startCamera() {
        if (mCameraScan != null) {
            // Without the permission, the request goes to the hosting Activity, and the camera
            // stays off until a granted result is forwarded back here.
            if (PermissionUtils.checkPermission(getContext(), Manifest.permission.CAMERA)) {
                mCameraScan.startCamera();
            } else {
                LogUtils.d("checkPermissionResult != PERMISSION_GRANTED");
                PermissionUtils.requestPermission((Activity) getContext(), Manifest.permission.CAMERA, REQUEST_CODE_PERMISSION);
            }

        }
    }


    /**
     * 释放相机
     */
    private void releaseCamera() {
        if (mCameraScan != null) {
            mCameraScan.release();
        }
    }

    /**
     * 切换手电筒
     */
    public void toggleTorchState() {
        if (mCameraScan != null) {
            // The torch state is flipped and the flashlight view's selected state follows it: for
            // example, off becomes enableTorch(true) and setSelected(true).
            boolean isTorch = mCameraScan.isTorchEnabled();
            mCameraScan.enableTorch(!isTorch);
            if (ivFlashlight != null) {
                ivFlashlight.setSelected(!isTorch);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored, so other permission requests in the same
        // activity do not restart the camera.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            requestCameraPermissionResult(permissions, grantResults);
        }
    }

    /**
     * 处理请求权限回调
     *
     * @param permissions  权限数组
     * @param grantResults 请求权限回调结果数组
     */
    public void requestCameraPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera is started again only when CAMERA is granted. On denial nothing else happens
        // and the preview stays blank.
        if (PermissionUtils.requestPermissionsResult(Manifest.permission.CAMERA, permissions, grantResults)) {
            startCamera();
        }
    }

    /**
     * 需要在Activity中的onDestroy方法默认调用
     */
    public void onDestroy() {
        releaseCamera();
    }

    public int getLayoutId() {
        return R.layout.dt_uni_qr_scan_activity;
    }

    public boolean isContentView(int layoutId) {
        return true;
    }


    public int getViewfinderViewId() {
        return R.id.viewfinderView;
    }


    public int getPreviewViewId() {
        return R.id.previewView;
    }

    public int getFlashlightId() {
        return R.id.ivFlashlight;
    }


    public CameraScan getCameraScan() {
        return mCameraScan;
    }


    @Override
    public boolean onScanResultCallback(Result result) {

        Logger.d(TAG, "onScanResultCallback()-->" + result.toString());

        if (scanCallback != null) {
            // Only the decoded text is forwarded, not the barcode format. With no callback set,
            // the result is only logged.
            scanCallback.onScanResult(result.getText());
        }

        return true;
    }
}
