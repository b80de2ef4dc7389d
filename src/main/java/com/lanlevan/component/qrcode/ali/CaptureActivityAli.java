/*
 * Full-screen scan activity that hosts QRScanFrameLayoutAli and hands back one scanned or typed
 * code as its result. Inflating the layout already checks the camera permission and, if it is
 * missing, requests it with the layout's request code, so the answer arrives here. A grant starts
 * the camera and a refusal closes the activity. A scan, a typed code or the back icon all end in
 * sendResultThenFinish, and onDestroy releases the layout's scanner.
 */
package com.lanlevan.component.qrcode.ali;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lanlevan.component.qrcode.ScanCallback;
import com.lanlevan.uni.component.R;
import com.king.zxing.CameraScan;
import com.king.zxing.util.LogUtils;
import com.king.zxing.util.PermissionUtils;

public class CaptureActivityAli extends FragmentActivity implements ScanCallback {
    /**
     * The code QRScanFrameLayoutAli asks for the camera with while the layout inflates; its answer
     * comes back to this activity.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = QRScanFrameLayoutAli.REQUEST_CODE_PERMISSION;
    private QRScanFrameLayoutAli qrScanFrameLayoutAli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initUI();
    }

    public void initUI() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultThenFinish("");
            }
        });
        Intent intent = getIntent();
        // A null intent yields an empty hint; an intent without the extra yields null, which
        // leaves the input field without a hint.
        String hintInputText = intent != null ? intent.getStringExtra("hintInputText") : "";
        qrScanFrameLayoutAli = findViewById(R.id.scanLayout);
        qrScanFrameLayoutAli.setHintInputText(hintInputText);
        qrScanFrameLayoutAli.setScanCallback(this);
        qrScanFrameLayoutAli.updateScanView();
        // Runs after the layout's constructor, which may already have started the camera if the
        // permission was held at inflation.
        startCamera();
    }

    public void startCamera() {
        if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
            qrScanFrameLayoutAli.startCamera();
        } else {
            // The layout has asked already; a second request while one is pending is answered
            // at once with empty arrays, which would read as a refusal.
            LogUtils.d("checkPermissionResult != PERMISSION_GRANTED");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requests with any other code are left to the superclass.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            requestCameraPermissionResult(permissions, grantResults);
        }
    }

    public void requestCameraPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PermissionUtils.requestPermissionsResult(Manifest.permission.CAMERA, permissions, grantResults)) {
            startCamera();
        } else {
            // Finishing without setResult means the caller receives RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        qrScanFrameLayoutAli.onDestroy();
    }

    public int getLayoutId() {
        return R.layout.dt_uni_qr_scan_activity_ali;
    }

    @Override
    public boolean onScanResult(String result) {
        sendResultThenFinish(result);
        // The layout ignores this return value.
        return true;
    }

    private void sendResultThenFinish(String scanResult) {
        Intent intent = new Intent();
        intent.putExtra(CameraScan.SCAN_RESULT, scanResult);
        // The back icon also lands here with an empty string, so the caller then sees RESULT_OK
        // with an empty SCAN_RESULT rather than a cancel.
        setResult(RESULT_OK, intent);
        // The result is set before this guard; the guard only keeps a second trigger, such as a
        // scan arriving after the back tap, from calling finish again.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
