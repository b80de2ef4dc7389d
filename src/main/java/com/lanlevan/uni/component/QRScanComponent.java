/*
 * Puts a camera QR-code scan view on a uni-app page and links it to script code. The host view is
 * created here with this component as its scan callback. Page properties and script methods are
 * passed straight to that view, and each decoded code is sent back to the page as a "marked"
 * event. Pausing or destroying the activity stops the camera through cancel(), and resuming
 * restarts it through start(). Two static helpers show a camera-permission dialog and open a
 * manufacturer-specific settings screen, falling back to the general settings screen if that
 * fails.
 */
package com.lanlevan.uni.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.component.qrcode.ScanCallback;
import com.lanlevan.component.qrcode.ali.QRScanFrameLayoutAli;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class QRScanComponent extends UniComponent<QRScanFrameLayoutAli> implements ScanCallback {
    private static final String TAG = "QRScanComponent";

    public QRScanComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Registering this component as the ScanCallback is what routes decoded results back into
     * onScanResult.
     */
    protected QRScanFrameLayoutAli initComponentHostView(Context context) {
        Log.e(TAG,"initComponentHostView-->start()-->");
        QRScanFrameLayoutAli qrScanView = new QRScanFrameLayoutAli(context);
        qrScanView.setScanCallback(this);
        return qrScanView;
    }

    /**
     * 处理申请相机权限的回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class handles the result first, then the same three arguments go to the host
        // view.
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
        getHostView().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Each property setter only forwards its value to the host view, which decides how the value
     * is applied.
     */
    @UniComponentProp(name = "centerX")
    public void setQRCenterX(float val) {
        getHostView().updateScanCenterPercentOffset(val);
    }

    @UniComponentProp(name = "size")
    public void setFrameSize(int val) {
        getHostView().updateScanFrameSize(val);
    }

    @UniComponentProp(name = "top")
    public void setTopHeight(int val) {
        getHostView().setTopOffset(val);
    }

    @UniComponentProp(name = "inputEnable")
    public void setEnableInput(boolean val) {
        getHostView().showCodeInputView(val);
    }

    @UniComponentProp(name = "placeholder")
    public void setInputHintText(String val) {
        getHostView().setHintInputText(val);
    }

    @UniComponentProp(name = "lightEnable")
    public void setEnableLight(boolean val) {
        getHostView().toggleLightViewEnable(val);
    }

    /**
     * Runs off the UI thread (uiThread = false) and returns its answer directly. With a rect of
     * left 100, top 200, right 500, bottom 600, it returns x 100, y 200, width 400, height 400,
     * always with code 0.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getScanRect(JSONObject options) {
        JSONObject result = new JSONObject();
        // The region the scanner uses; zeros until the scanner has started.
        Rect rect = getHostView().scanRect() == null ? new Rect() : getHostView().scanRect();
        result.put("code", 0);
        result.put("x", rect.left);
        result.put("y", rect.top);
        result.put("width", rect.width());
        result.put("height", rect.height());
        return result;
    }

    /**
     * The host view's onDestroy is the whole teardown, and onActivityPause uses it too, so a
     * script cancel and an activity pause stop the scanner the same way.
     */
    @UniJSMethod()
    public void cancel() {
        Log.e(TAG,"QRScanComponent-->cancel()-->");
        getHostView().onDestroy();
    }

    /**
     * onActivityResume also calls this, so the camera restarts whenever the activity comes back.
     */
    @UniJSMethod()
    public void start() {
        Log.e(TAG,"QRScanComponent-->start()-->");
        getHostView().startCamera();
    }

    @UniJSMethod()
    public void setFlash(boolean isTurnOn) {
        getHostView().flashToggle(isTurnOn);
    }

    /**
     * The raw decoded text goes under "detail", so the page receives for example { detail: "abc"
     * }. The method returns false on every call.
     */
    @Override
    public boolean onScanResult(String result) {
        Log.e(TAG,"QRScanComponent-->onScanResult():"+result);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("detail", result);
        fireEvent("marked", data);
        return false;
    }

    @Override
    public void notifyAppearStateChange(String route, String viewStatus) {
        super.notifyAppearStateChange(route, viewStatus);
        Log.e(TAG,"QRScanComponent-->notifyAppearStateChange()-->");
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Log.e(TAG,"onActivityCreate");
    }

    /**
     * Stops the camera through cancel() whenever the activity leaves the foreground.
     */
    @Override
    public void onActivityPause() {
        cancel();
        Log.e(TAG,"onActivityPause");
    }

    @Override
    public void onActivityResume() {
        start();
        Log.e(TAG,"onActivityResume");
    }

    /**
     * Destroy reuses the pause path, so teardown here is the same cancel().
     */
    @Override
    public void onActivityDestroy() {
        onActivityPause();
        Log.e(TAG,"onActivityDestroy");
    }

    /**
     * 显示缺失权限提示
     */
    private static void showMissingPermissionDialog(final Activity activity) {
        String message = activity.getString(R.string.dt_uni_permission_camera_loss_request);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.dt_uni_permission_to_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAutoStartInterface(activity);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the device manufacturer string, which startAutoStartInterface compares
     * case-sensitively with equals.
     */
    private static String getMobileType() {
        return Build.MANUFACTURER;
    }

    // 按厂商跳转到自启动管理或应用详情设置界面
    public static void startAutoStartInterface(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
        // starting an activity from a non-Activity context requires a new task.
        Intent intent = new Intent();
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("HLQ_Struggle", "******************当前手机型号为：" + getMobileType());
            ComponentName componentName = null;
            // Exact string matches on the manufacturer pick an explicit settings component. One
            // branch sets an action instead of a component. Any other value falls through to the
            // app-details screen below.
            if (getMobileType().equals("Xiaomi")) {
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (getMobileType().equals("Letv")) {
                intent.setAction("com.letv.android.permissionautoboot");
            } else if (getMobileType().equals("samsung")) {
                componentName = ComponentName.unflattenFromString("com.samsung.android.sm/.app.dashboard.SmartManagerDashBoardActivity");
            } else if (getMobileType().equals("HUAWEI")) {
                componentName = ComponentName.unflattenFromString("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity");
            } else if (getMobileType().equals("vivo")) {
                componentName = ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity");
            } else if (getMobileType().equals("Meizu")) {
                componentName = ComponentName.unflattenFromString("com.meizu.safe/.permission.SmartBGActivity");
            } else if (getMobileType().equals("OPPO")) {
                componentName = ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity");
            } else if (getMobileType().equals("ulong")) {
                componentName = new ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity");
            } else {
                // 针对SDK大于等于9的设置应用层详情页
                if (Build.VERSION.SDK_INT >= 9) {
                    Log.e("HLQ_Struggle", "APPLICATION_DETAILS_SETTINGS");
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= 8) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                }
            }
            // 跳转到指定页面
            if (componentName != null) {
                intent.setComponent(componentName);
            }
            // If the chosen component or action does not exist on the device, startActivity throws
            // ActivityNotFoundException, which the catch below handles.
            context.startActivity(intent);
            getMobileType().equals("Xiaomi");
        } catch (Exception e) {
            // Falls back to the top-level system settings screen.
            Log.e("HLQ_Struggle", e.getLocalizedMessage());
            context.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

    }

}
