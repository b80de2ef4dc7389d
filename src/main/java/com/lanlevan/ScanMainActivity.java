/*
 * Runs a scan screen. onCreate calls EBPermissionCheck, builds a ScanFactor over the surface view
 * and viewfinder, sizes and offsets its scan frame, then shows the layout pieces that match the
 * resulting scan type. Lifecycle calls are forwarded to scanFactor. Each scan result is toasted,
 * and scanning resumes one second later. Permission results go to the PermissionsUtils singleton,
 * and cropped preview bitmaps are shown in cropImageView.
 */
package com.lanlevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.HBuilder.UniPlugin.R;
import com.lanlevan.app.EBPermissionCheck;
import com.lanlevan.component.qrcode.ScanFactor;
import com.lanlevan.component.qrcode.core.camera.zxing.decoding.IQRMessageCallback;
import com.lanlevan.component.qrcode.core.camera.zxing.view.ScanView;
import com.lanlevan.component.util.DisplayUtil;

/**
 * 扫码demo
 */
public class ScanMainActivity extends Activity implements IQRMessageCallback, View.OnClickListener {
    private static final String TAG = "MainActivity";
    private static final int SCAN_FRAME_SIZE = 210;//扫描框大小，单位dp
    private static final float SCAN_OFF_SET = 0.3f;//扫描框中心点距离相机中心点的偏移百分比，如果值等于0，则表示视觉中心点和相机中心点在同一点,负数表示上偏移，正数表示下偏移
    private ScanFactor scanFactor;
    private EditText codeInputView;
    private ImageView cropImageView;//原生扫码包含的功能，预览截图画面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uni_activity_main);

        EBPermissionCheck.checkPermissions(this);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        ScanView scanView = findViewById(R.id.viewfinderView);

        scanFactor = new ScanFactor()
                .initWithCamera(surfaceView.getHolder(), this, scanView, this);
        scanFactor.onInit();

        // SCAN_FRAME_SIZE is in dp, so it is converted to pixels for this screen's density before
        // ScanFactor gets it.
        scanFactor.updateScanFrameSize(DisplayUtil.dip2px(this, SCAN_FRAME_SIZE));
        scanFactor.updateScanCenterPercentOffset(SCAN_OFF_SET);

        cropImageView = findViewById(R.id.cropImageView);

        // The camera type gets the flash toggle and a translucent input bar, where #99000000 is
        // black at alpha 0x99. Any other type gets the description and its own scan view on opaque
        // white.
        if (scanFactor.scanType == ScanFactor.ScanType.TypeCamera) {
            findViewById(R.id.iDataDesc).setVisibility(View.GONE);
            findViewById(R.id.lightLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.iDataScanView).setVisibility(View.GONE);
            findViewById(R.id.codeInputLayout).setBackgroundColor(Color.parseColor("#99000000"));
        } else {
            findViewById(R.id.iDataDesc).setVisibility(View.VISIBLE);
            findViewById(R.id.lightLayout).setVisibility(View.GONE);
            findViewById(R.id.iDataScanView).setVisibility(View.VISIBLE);
            findViewById(R.id.codeInputLayout).setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }

        // This is registered whatever the scan type, but a GONE view receives no clicks.
        findViewById(R.id.lightLayout).setOnClickListener(this);

    }

    /*获取状态栏高度*/
    public int getStateBarHeight(Context context) {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when no such resource exists, so the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        Log.d(TAG, "状态栏高度:" + statusBarHeight);
        return statusBarHeight;
    }

    /*获取标题栏高度*/
    public int getTitleBarHeight(Context context) {
        int topViewTop = 0;

        Rect outRect1 = new Rect();
        // The cast needs an Activity as the context; any other Context throws ClassCastException.
        Window window = ((Activity) context).getWindow();
        // This gives the visible window area in screen coordinates, so its top sits below the
        // status bar.
        window.getDecorView().getWindowVisibleDisplayFrame(outRect1);
        int height = outRect1.height();//应用区高度
        topViewTop = outRect1.top;//应用区顶部
        Log.d(TAG, "应用区顶部" + topViewTop);
        Log.d(TAG, "应用区高" + height);

        Rect outRect2 = new Rect();
        // getDrawingRect uses the view's own coordinates, so its top follows the scroll offset,
        // not the view's position.
        window.findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(outRect2);
        int height2 = outRect2.height();   //错误方法
        int topViewTop2 = outRect2.top;    //错误方法
        Log.d(TAG, "View绘制区域顶部-错误方法：" + topViewTop2);

        // getTop is relative to the parent, so this is where the content view starts inside the
        // decor.
        int top = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();//window.findViewById(Window.ID_ANDROID_CONTENT)阐明可以通过这个main_ID找到主视图
        Log.d(TAG, "View绘制区域顶部-正确方法：" + top);// 状态栏+标题栏高度
        Log.d(TAG, "View绘制区域高度：" + height2);// 绘制区域高度

        return top;
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanFactor.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanFactor.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flash is switched off while scanFactor still holds the camera, before onDestroy
        // releases it.
        scanFactor.flashToggle(false);
        scanFactor.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionsUtils acts only on request code 100 and ignores other codes.
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNoCameraPermission() {

    }

    @Override
    public void onReturn(Intent intent) {

    }

    @Override
    public void onLaunchProduct(Uri uri) {

    }

    @Override
    public void onScanResult(String str) {
        Log.i(TAG, "onScanResult()" + str);

        // new Handler() binds to the calling thread's looper, so scanContinue runs 1000 ms later
        // on that same thread.
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();

        //扫码继续
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanFactor.scanContinue();
            }
        }, 1000);
    }

    @Override
    public void onReadBitmap(Bitmap bitmap) {
        // Views may only be touched on the UI thread, so the bitmap is handed there whatever
        // thread delivered it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cropImageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // lightLayout is the only view given this listener, so other ids do nothing.
        if (id == R.id.lightLayout) {
            scanFactor.toggleFlashLight();
        }
    }
}
