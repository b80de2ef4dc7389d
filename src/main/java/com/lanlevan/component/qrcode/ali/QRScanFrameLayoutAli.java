/*
 * Self-contained scan widget that inflates its own views, drives an MPScanner preview on a texture
 * view under a ScanView frame, and also accepts a typed code. The constructor runs init, which on
 * devices that IDataScan does not report creates the scanner and checks the camera permission; a
 * grant leads to startCamera. The scanner callbacks then act in turn: onConfiguration attaches the
 * preview, onStart sets the scan region and zoom, and onSuccess forwards the text to the
 * ScanCallback. Typed codes reach the same callback. The host must forward onPause, onResume and
 * onDestroy, which share the flags isPaused, isScanning, isFirstStart and isRelease with the
 * posted UI-thread work.
 */
package com.lanlevan.component.qrcode.ali;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.alipay.android.phone.scancode.export.adapter.MPRecognizeType;
import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.alipay.android.phone.scancode.export.listener.MPImageGrayListener;
import com.alipay.android.phone.scancode.export.listener.MPScanListener;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.lanlevan.component.qrcode.ScanCallback;
import com.lanlevan.component.qrcode.Utils;
import com.lanlevan.component.qrcode.core.idata.IDataScan;
import com.lanlevan.uni.component.R;

/**
 * 扫码控件类 QRScanFrameLayout
 * 纯扫码控件封装，无UI界面相关的处理，界面当Fragment和Activity相关的类去处理
 * 1.只需要将QRScanFrameLayout加入到自己的布局中
 * 2.实现Activity或者Fragment的生命周期控制
 */
public class QRScanFrameLayoutAli extends FrameLayout {

    private static final String TAG = "QRScanFrameLayout";
    private ScanView mScanView;
    private APTextureView mTextureView;
    private MPScanner mpScanner;
    /**
     * Set by onPause and cleared by onResume; while it is true, onStart skips the frame setup and
     * errors raise no toast.
     */
    private boolean isPaused;

    //相机中心焦点偏移比例 range{0~1}
    private float scanCenterPercentOffset = 0.3f;

    /**
     * Cleared by the first stopScan. Until then onResume does not start the camera, so the first
     * start comes only from the permission path.
     */
    private boolean isFirstStart = true;
    /**
     * True only after openCameraAndStartScan returned without throwing; onPause stops the scanner
     * only in that case.
     */
    private boolean isScanning;
    /**
     * Set only by onPermissionGranted and never cleared; onResume needs it before restarting the
     * camera.
     */
    private boolean isPermissionGranted;
    /**
     * Package-private so CaptureActivityAli can match the permission answer against it.
     */
    static final int REQUEST_CODE_PERMISSION = 1;
    private EditText codeInputView;
    private String hintInputText;
    private ScanCallback scanCallback;
    /**
     * Stays null until the first onStart runs initScanRect, so scanRect() returns null before the
     * preview has started.
     */
    private Rect scanRect;
    /**
     * Read through isFinishing(). onDestroy sets it, and startCamera clears it when it rebuilds
     * the scanner. Posted runnables check it so they do not touch a released scanner.
     */
    private boolean isRelease = false;
    boolean isInit = false;

    public QRScanFrameLayoutAli(@NonNull Context context) {
        this(context, null);
    }

    public QRScanFrameLayoutAli(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Children must be inflated before init, which looks them up by id.
        View.inflate(context, R.layout.dt_uni_qr_scan_layout_ali, this);
        setBackgroundColor(Color.GREEN);
        init();
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void setHintInputText(String hintInputText) {
        this.hintInputText = hintInputText;
        codeInputView.setHint(hintInputText);
    }

    public void showCodeInputView(boolean isShow) {
        final View codeInputLayout = findViewById(R.id.codeInputLayout);
        if (isShow) {
            codeInputLayout.setVisibility(VISIBLE);
        } else {
            codeInputLayout.setVisibility(GONE);
        }
    }

    /**
     * 做最初的初始化
     */
    public void init() {
        mTextureView = findViewById(R.id.surface_view);
        mScanView = findViewById(R.id.scan_view);
        // On IData devices no MPScanner is created and no permission is requested; mpScanner stays
        // null, so the torch and flash calls do nothing and startCamera returns early.
        if (!IDataScan.isIDataDevice()) {
            initMPScanner();
            // 动态权限检测
            checkCameraPermission();
        }
        mScanView.findViewById(R.id.torch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mpScanner) {
                    mpScanner.switchTorch();
                }
            }
        });

        //确认条码
        findViewById(R.id.dt_uni_qr_btn_confirm).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the keyboard Done path, this button forwards the text even when it is
                // empty.
                String code = codeInputView.getText().toString();
                onScanSuccess(code);
            }
        });

        //设置输入条码
        codeInputView = findViewById(R.id.codeInputView);
        // hintInputText is still null during construction; the real hint arrives later through
        // setHintInputText.
        codeInputView.setHint(hintInputText);
        codeInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Context context = getContext();
                /*隐藏虚拟键盘*/
                if (null != context && context instanceof Activity) {
                    Activity activity = (Activity) context;
                    InputMethodManager imm = (InputMethodManager) codeInputView.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
                String code = codeInputView.getText().toString();
                // Empty input is ignored, but the Done action is still consumed by returning true.
                if (!TextUtils.isEmpty(code)) {
                    onScanSuccess(code);
                }
                return true;
            }
            return false;
        });
        updateScanView();
    }

    private void runOnUiThread(Runnable runnable) {
        // Posting through mScanView queues the work on the UI thread, because scanner callbacks
        // may arrive on other threads.
        mScanView.post(runnable);
    }

    private void runOnUiThread(Runnable runnable, long delay) {
        mScanView.postDelayed(runnable, delay);
    }

    private boolean isFinishing() {
        return isRelease;
    }

    /**
     * 更新取景框信息
     */
    private void updateLightView() {
        // Posts to the main looper so that scanner callbacks can call it from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateScanView();
            }
        });
    }

    public void updateScanView() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int topOffset = location[1];
        mScanView.setCenterPercentOffset(scanCenterPercentOffset);
    }

    public void toggleLightViewEnable(boolean isEnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mScanView.findViewById(R.id.torch).setVisibility(isEnable ? VISIBLE : GONE);
            }
        });
    }

    /**
     * 更新取景框焦点偏移比例
     *
     * @param scanCenterPercentOffset range {0~1}
     */
    public void updateScanCenterPercentOffset(float scanCenterPercentOffset) {
        // A zero offset is ignored and the previous value is kept (0.3 by default); any other
        // value replaces it, and the frame is then refreshed.
        if (scanCenterPercentOffset != 0) {
            this.scanCenterPercentOffset = scanCenterPercentOffset;
        }
        updateLightView();
    }

    /**
     * 更新扫描取景框的尺寸
     *
     * @param scanViewSize 取景框尺寸px像素
     */
    public void updateScanFrameSize(int scanViewSize) {
        mScanView.setFrameSize(scanViewSize);
        updateLightView();
    }

    public void setDelay(int delay) {
    }

    public void setTopOffset(int topOffset) {
        mScanView.setTopOffset(topOffset);
    }

    public Rect scanRect() {
        return scanRect;
    }

    public void flashToggle(boolean flash) {
        if (mpScanner == null) {
            return;
        }
        if (flash) {
            mpScanner.openTorch();
        } else {
            mpScanner.closeTorch();
        }
    }

    /**
     * 初始化扫码器，设置相关的监听方法
     */
    private void initMPScanner() {
        // Also called again by startCamera once onDestroy has released and nulled the previous
        // scanner.
        mpScanner = new MPScanner(getContext());
        // 可根据业务需求设置识别码类型，如果仅识别二维码，该处可以设置为仅识别二维码
        // 如果可以明确识别码类型，设置需要识别的码类型能够提升识别的速度
        mpScanner.setRecognizeType(MPRecognizeType.QR_CODE, MPRecognizeType.BAR_CODE,
                MPRecognizeType.DM_CODE, MPRecognizeType.PDF417_CODE);
        mpScanner.setMPScanListener(new MPScanListener() {
            @Override
            public void onConfiguration() {
                // The texture view becomes the preview target only once the scanner reports its
                // configuration.
                mpScanner.setDisplayView(mTextureView);
            }

            @Override
            public void onStart() {
                // Posts the setup only when not paused, and the posted work skips it if the widget
                // has been released meanwhile.
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // 此处设置识别区域，取景框的位置只在onStart之后调用才完整，否则影响截图，导致部分机型兼容不好
                            initScanRect();
                            // 此处展示取景框动画
                            mScanView.onStartScan();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final MPScanResult mpScanResult) {
                //根据业务需求决定扫码结果处理流程，有需要的时候也可以不暂定扫码，获取需要的结果后停止扫码
                Log.d(TAG, "mpScanner-->onSuccess(MPScanResult):" + mpScanResult
                        .getText());
                // Handles the result on the UI thread. The text is forwarded unless the widget was
                // released, and scanning restarts 1000 ms later. If the host finished and called
                // onDestroy in the meantime, mpScanner is null and no restart happens.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //判断是否有用户主动关闭扫码
                        if (isFinishing()) {
                            return;
                        }
                        onScanSuccess(mpScanResult);

                        //继续扫码
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (null != mpScanner) {
                                    try {
                                        // Exceptions from the restart are swallowed, so the
                                        // scanner simply stays stopped.
                                        mpScanner.startScan();
                                    } catch (Exception e) {

                                    }
                                }

                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void onError(MPScanError mpScanError) {
                //根据业务需求决定扫码错误处理流程
                if (!isPaused) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.toast(getContext(), getContext().getString(R.string.dt_uni_qr_camera_open_error));
                        }
                    });
                }
            }
        });

        mpScanner.setMPImageGrayListener(new MPImageGrayListener() {
            @Override
            public void onGetImageGray(int imageGray) {
                //图像灰度值，可以根据灰度值来判断当前环境光线是否需要打开闪光灯(越黑越小) 半暗
                if (imageGray < 50) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });

    }

    /**
     * 切换闪光灯开关，注意有些机型可能没有闪光灯，需要在onConfiguration回调中判断
     */
    public void toggleTorchState() {
        if (mpScanner == null) {
            return;
        }
        mpScanner.switchTorch();
    }

    public void onPause() {
        // The flag is set before stopping so that scanner callbacks arriving during shutdown are
        // ignored.
        isPaused = true;
        if (isScanning) {
            stopScan();
        }
    }

    public void onResume() {
        isPaused = false;
        //不是第一次启动扫码，且有权限时，在进入界面时启动
        if (!isFirstStart && isPermissionGranted) {
            startCamera();
        }
    }

    public void onDestroy() {
        // Set first so that already posted onStart and onSuccess runnables return without touching
        // the scanner.
        isRelease = true;
        if (mpScanner != null) {
            // The torch is closed before the camera is shut, and the reference is nulled so that
            // later callbacks and the delayed restart skip the scanner.
            mpScanner.closeTorch();
            mpScanner.closeCameraAndStopScan();
            mpScanner.release();
            mpScanner = null;
        }
    }

    /**
     * 动态检测相机权限
     */
    private void checkCameraPermission() {
        int checkPermissionResult =
                PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
            // Requires the context to be an Activity; the answer goes to that activity's
            // onRequestPermissionsResult with code 1.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.CAMERA},
                    REQUEST_CODE_PERMISSION);
        } else {
            onPermissionGranted();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Only indices present in both arrays are read, so arrays of unequal length cannot
            // overflow, and empty arrays do nothing.
            int min = Math.min(permissions.length, grantResults.length);
            for (int i = 0; i < min; i++) {
                if (TextUtils.equals(Manifest.permission.CAMERA, permissions[i])) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Utils.toast(getContext(), getContext().getString(R.string.dt_uni_qr_camera_no_permission));
                    } else {
                        onPermissionGranted();
                    }
                    // Only the first CAMERA entry decides the outcome; a refusal only shows a
                    // toast and leaves the camera stopped.
                    return;
                }
            }
        }
    }

    private void onPermissionGranted() {
        isPermissionGranted = true;
        startCamera();
    }

    private void onScanSuccess(MPScanResult result) {
        onScanSuccess(result.getText());
    }

    private void onScanSuccess(String result) {
        // Without a callback the result is dropped.
        if (null != scanCallback) {
            scanCallback.onScanResult(result);
        }
    }

    public void startCamera() {
        // A scanner released by onDestroy (cancel, pause) is made again; an IData device has none.
        if (mpScanner == null) {
            if (IDataScan.isIDataDevice()) {
                return;
            }
            // Clearing the flag lets the new scanner's posted callbacks run again.
            isRelease = false;
            initMPScanner();
        }
        try {
            //开启扫码
            mpScanner.openCameraAndStartScan();
            // On failure the flag stays false and the exception is only logged, so onPause will
            // not try to stop the scanner.
            isScanning = true;
        } catch (final Exception exception) {
            //startScan接口调用时机较早，可能抛出初始化异常，起预览失败，相机权限被拒绝时，可在此处捕捉并做相应提示动作
            isScanning = false;
            LoggerFactory.getTraceLogger()
                    .error(TAG, "startScan: Exception " + exception.getMessage());
        }
    }

    private void stopScan() {
        if (mpScanner == null) {
            return;
        }
        mpScanner.closeCameraAndStopScan();
        // Stops the frame animation started by onStartScan.
        mScanView.onStopScan();
        isScanning = false;
        if (isFirstStart) {
            isFirstStart = false;
        }
    }

    private void initScanRect() {
        if (mpScanner == null || mScanView == null) {
            return;
        }
        //根据取景框大小获取扫码区域，取景框内区域为扫描区域
        scanRect = mScanView.getScanRect(mpScanner.getCamera(),
                mTextureView.getWidth(), mTextureView.getHeight());
        float cropWidth = mScanView.getCropWidth();
        LoggerFactory.getTraceLogger().debug(TAG, "cropWidth: " + cropWidth);

        //按屏幕宽度与取景框宽度之比放大预览，范围1~1.5倍
        if (cropWidth > 0) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            float screenWidth = wm.getDefaultDisplay().getWidth();  //屏幕宽度
            float screenHeight = wm.getDefaultDisplay().getHeight();//屏幕高度
            // The ratio is clamped to 1 to 1.5. Example: a screen width of 1080 with cropWidth 900
            // gives 1.2; cropWidth 600 gives 1.8, stored as 1.5; cropWidth 1200 gives 0.9, raised
            // to 1.
            float previewScale = screenWidth / cropWidth;
            if (previewScale < 1) {
                previewScale = 1;
            }
            if (previewScale > 1.5) {
                previewScale = 1.5f;
            }
            LoggerFactory.getTraceLogger().debug(TAG, "previewScale: " + previewScale);
            Matrix matrix = new Matrix();
            //此处锁定中央点放大预览
            matrix.setScale(previewScale, previewScale, screenWidth/2, screenHeight/2);
            mTextureView.setTransform(matrix);
        }
        updateLightView();
        LoggerFactory.getTraceLogger().debug(TAG, "scanRect: " + scanRect.toString());
        // The scanner then recognises codes only inside this region.
        mpScanner.setScanRegion(scanRect);
    }
}
