package com.lanlevan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding one pending callback; each checkPermissions call replaces it, so overlapping
 * requests report only to the latest caller.
 */
public class PermissionsUtils {
    private static PermissionsUtils permissionsUtils;

    public interface IPermissionCheckResult {
        //通过了所有权限
        void passPermissons();

        //禁用了部分权限
        void forbitPermissons();
    }

    /**
     * Only results carrying this code reach the callback logic, so checkPermissionCallback's
     * runnable runs after the system dialog only when its req is this code.
     */
    private final int mRequestCode = 100;

    private IPermissionCheckResult mPermissionsResult;

    // checkPermissionCallback 的动作与请求码，授权后在 onRequestPermissionsResult 中执行
    private Runnable mRunnable;
    private int mRunnableCode;

    AlertDialog mPermissionDialog;

    /**
     * Static, so it applies to every caller: true shows the settings dialog on denial, false
     * reports forbitPermissons at once.
     */
    public static boolean showSystemSetting = true;//是否支持显示系统设置权限设置对话框

    public static String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.READ_PHONE_STATE,

    };

    public static PermissionsUtils getInstance() {
        if (permissionsUtils == null)
            permissionsUtils = new PermissionsUtils();
        return permissionsUtils;
    }

    private PermissionsUtils() {

    }


    public void checkPermissions(Activity activity, IPermissionCheckResult iPermissionsResult) {
        // Routes through the singleton with the default permission list.
        getInstance().checkPermissions(activity, permissions, iPermissionsResult);
    }

    /**
     * The callback is stored before anything else so onRequestPermissionsResult can reach it;
     * below API 23 permissions are granted at install, so it passes at once.
     */
    public void checkPermissions(Activity activity, String[] permissions, IPermissionCheckResult iPermissionsResult) {
        //当前权限处理的回调方法
        this.mPermissionsResult = iPermissionsResult;

        //如果是6.0以下的那么就直接运行
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (iPermissionsResult != null) iPermissionsResult.passPermissons();
            return;
        }

        //创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
        List<String> mPermissionlist = new ArrayList<>();

        //逐个判断你要的权限是否已经通过
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionlist.add(permissions[i]);
            }
        }

        //有权限没有通过，需要申请
        if (mPermissionlist.size() > 0) {
            // Requests the whole array, not only mPermissionlist, so the result array also covers
            // entries that were already granted.
            ActivityCompat.requestPermissions(activity, permissions, mRequestCode);
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            if (iPermissionsResult != null) iPermissionsResult.passPermissons();
        }
    }

    /**
     * 权限请求
     *
     * @param activity
     * @param perms    请求的权限
     * @param req      请求码
     * @return true 已经全部授权 false 还存在未授权的权限
     * <p>
     * 使用方法:
     * PermissionsUtils.checkPermissionCallback(activity, perms, 100, () -> {
     * //权限请求通过后执行 这是回调方法
     * <p>
     * });
     * <p>
     * onRequestPermissionsResult 中写入:
     * PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
     */
    public static boolean checkPermissionCallback(Activity activity, String perms[], int req, Runnable runnable) {
        // Stops at the first ungranted entry; an empty array counts as granted. Otherwise the
        // runnable is kept and run by onRequestPermissionsResult once the request is granted.
        boolean isGranted = true;//记录权限都已经通过
        for (String perm : perms) {//遍历需要请求的权限 逐个判断权限是否通过
            int permissionResult = ContextCompat.checkSelfPermission(activity, perm);
            if (PackageManager.PERMISSION_GRANTED != permissionResult) {
                isGranted = false;
                break;
            }
        }
        if (isGranted) {//如果都已经允许授权了 就翻出一个回调了
            runnable.run();//运行自定义动作
        } else {
            getInstance().mRunnable = runnable;
            getInstance().mRunnableCode = req;
            ActivityCompat.requestPermissions(activity, perms, req);//在这里向系统请求权限
        }
        return isGranted;
    }

    /**
     * 权限申请结果回调
     *
     * @param activity
     * @param requestCode
     * @param permission
     * @param grantResults
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permission, int[] grantResults) {
        // Other request codes are ignored and leave the stored callback in place.
        if (mRequestCode == requestCode) {
            // An empty result array, as sent when the request is interrupted, grants nothing.
            boolean isAllGranted = grantResults.length > 0;

            //判断是否所有的权限都已经授予了
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                }
            }

            // The pending runnable is taken now, so a denial cannot leave it for a later grant.
            Runnable runnable = mRunnableCode == requestCode ? mRunnable : null;
            mRunnable = null;
            if (isAllGranted) {
                IPermissionCheckResult permissionCheckResult = mPermissionsResult;
                if (permissionCheckResult != null) permissionCheckResult.passPermissons();
                if (runnable != null) runnable.run();
            } else {
                // Returns before clearing mPermissionsResult so the Cancel button can still report
                // it.
                if (showSystemSetting) {
                    //弹出对话框引导用户去设置，使用对话框，是因为当被禁用权限时，可能没有返回键
                    showSystemPermissionsSettingDialog(activity);
                    //保留回调，供对话框的取消按钮使用
                    return;
                } else {
                    IPermissionCheckResult permissionCheckResult = mPermissionsResult;
                    if (permissionCheckResult != null) permissionCheckResult.forbitPermissons();
                }
            }

            // Cleared so a later result with the same code cannot call the old callback again.
            mPermissionsResult = null;
        }
    }


    /**
     * 不再提示权限时的展示对话框。
     */
    private void showSystemPermissionsSettingDialog(final Activity context) {
        final String mPackName = context.getPackageName();

        // Built with the activity passed in at that time and reused while it is open; a button, back
        // or an outside touch drops it, so the next denial builds it for its own activity.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(context)
                    .setMessage("已禁用权限，请手动授予")
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (mPermissionDialog == dialog) mPermissionDialog = null;
                        }
                    })
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings and finishes the
                            // activity; the stored callback is neither called nor cleared.
                            cancelPermissionDialog();

                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            context.startActivity(intent);
                            context.finish();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reports denial but leaves mPermissionsResult set until the next
                            // check or result with this code.
                            cancelPermissionDialog();
                            if (mPermissionsResult != null) {
                                mPermissionsResult.forbitPermissons();
                            }
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }

    //关闭对话框
    private void cancelPermissionDialog() {
        // The null check makes repeated calls harmless.
        if (mPermissionDialog != null) {
            mPermissionDialog.cancel();
            mPermissionDialog = null;
        }
    }
}
