/*
 * Downloads an APK from a network URL with OkHttp into the app's external Downloads folder and
 * opens the system installer for it. It also lets JavaScript ask whether a package name is
 * installed. Progress goes out as onInstallCallback module events: a "start" event once the
 * request is queued, and a "done" event from the OkHttp callback that carries an "error" text on
 * failure. On Android 8.0 and later, when installs are not yet allowed, the path is kept in
 * pendingApkFile until onActivityResult resumes the install.
 */
package com.lanlevan.uni.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UniApp 实现app安装
 *
 */
public class AppInstallModule extends UniSDKEngine.DestroyableUniModule {
    private static final String TAG = "AppInstallModule";

    /**
     * 回调事件名称
     */
    public static  String EVENT_NAME_ONINSTALLCALLBACK = "onInstallCallback";
    /**
     * When left empty, startInstallN fills this on first use with the package name plus
     * ".dc.fileprovider" and keeps that value for later installs. A value set beforehand overrides
     * the derived authority.
     */
    public static  String FILE_PROVIDER_AUTHORITY = "";
    /**
     * Request code for the unknown-sources settings screen. onActivityResult resumes an install
     * only when the returned request code equals this value.
     */
    public static  int UNKNOWN_CODE = 2018;
    // The downloaded package that waits for the unknown-sources permission (see onActivityResult).
    private String pendingApkFile;

    /**
     * 安装检查 异步回调
     */
    @UniJSMethod(uiThread = false)
    public JSONObject installCheck(JSONObject options, UniJSCallback callback) {
        String packageName = options.getString("packageName");
        // The overload below needs the instance context to be an Activity, or the cast fails.
        boolean ret = installCheck((Activity) mWXSDKInstance.getContext(),packageName);
        Map<String, Object> objectMap = new HashMap<>();
        // The answer goes to the callback as "install" or "uninstall". The returned object only
        // says the call itself ran.
        objectMap.put("detail", ret?"install":"uninstall");
        callback.invoke(objectMap);
        JSONObject result = new JSONObject();
        result.put("code", "success");
        return result;
    }
    /**
     * 安装 包括了下载和安装
     *
     * @param options 请求参数
     * @return 成功填success
     */
    @UniJSMethod(uiThread = false)
    public JSONObject install(JSONObject options) {
        String url = options.getString("url");
        // isNetworkUrl accepts only http and https addresses, so anything else gets an error
        // result without touching the network.
        if (!URLUtil.isNetworkUrl(url)) {
            // Nothing to download, so no start event: its done event would never follow.
            JSONObject result = new JSONObject();
            result.put("code", "error");
            result.put("message", "url is not a network address");
            return result;
        }
        final long startTime = System.currentTimeMillis();
        Log.i(TAG,"startTime="+startTime);
        Request request = new Request.Builder()
                .url(url)
                .build();
       //定义OkHttpClient联网框架
        OkHttpClient okHttpClient = new OkHttpClient();
        //使用okHttpClient 创建一个call对象（创建一个联网类）
        Call call = okHttpClient.newCall(request);
        //将请求推入队列异步执行
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread for connection errors, and through onResponse for
                // non-success statuses. Both cases end in a "done" event marked as a download
                // failure.
                e.printStackTrace();
                Log.i(TAG,"download failed");
                Map<String, Object> objectMap = new HashMap<>();
                Map<String, String> stateMap =new HashMap<>();
                stateMap.put("state","done");
                stateMap.put("error","下载失败");
                objectMap.put("detail", stateMap);
                mWXSDKInstance.fireModuleEvent(EVENT_NAME_ONINSTALLCALLBACK,AppInstallModule.this,objectMap);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // An error status's body is no package: report the download as failed.
                    response.body().close();
                    // Reusing onFailure gives JavaScript the same download-failure event for a 404
                    // as for a dropped connection.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    Context context = mWXSDKInstance.getContext();
                    if (null != context) {
                        File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(fileDir, url.substring(url.lastIndexOf("/") + 1));
                        Log.i(TAG,"download start file Path:"+file.getAbsolutePath());
                        //定义拿到的底层（字节）数据
                        byte[] buffer = new byte[2048];
                        //定义读到的长度
                        int length = 0;
                        //写入
                        FileOutputStream outputStream = new FileOutputStream(file);
                        //获取那条输入流
                        InputStream inputStream = response.body().byteStream();
                        //获取总长度 在onResponse(）中通过response对象获取从而取出contentLength
                        long total = response.body().contentLength();
                        //已读取的长度
                        long sum = 0;
                        //读取
                        try {
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                                sum += length;
                                //计算当前进度
                                int progress = (int) ((sum * 1.0f / total) * 100);
                                // Logs bytes read over the declared length as a percentage, e.g.
                                // 1024 of 4096 gives 25. Progress is never sent to JavaScript.
                                Log.d(TAG, "download progress:"+progress);
                            }
                            //后清缓存
                            outputStream.flush();
                        } finally {
                            // Closing both streams in finally releases the file and the body even
                            // when a read fails. The exception then reaches the outer catch.
                            inputStream.close();
                            outputStream.close();
                        }
                        Log.i(TAG,"download end file Path:"+file.getAbsolutePath());
                        Log.i(TAG,"totalTime="+(System.currentTimeMillis()-startTime));
                        Activity activity = (Activity)mWXSDKInstance.getContext();
                        if (null != activity) {
                            // install only opens the installer or the permission dialog. The
                            // "done" event that follows means the hand-off happened, not that the
                            // package is installed.
                            install(activity,file.getAbsolutePath());
                        }
                        Map<String, Object> objectMap = new HashMap<>();
                        Map<String, String> stateMap =new HashMap<>();
                        stateMap.put("state","done");
                        objectMap.put("detail", stateMap);
                        mWXSDKInstance.fireModuleEvent(EVENT_NAME_ONINSTALLCALLBACK,AppInstallModule.this,objectMap);
                    }
                } catch (Exception e) {
                    // A failure while writing the file or starting the installer is reported as a
                    // "done" event with an install-failure error. This includes a context that is
                    // not an Activity.
                    e.printStackTrace();
                    Log.i(TAG,"download failed");
                    Map<String, Object> objectMap = new HashMap<>();
                    Map<String, String> stateMap =new HashMap<>();
                    stateMap.put("state","done");
                    stateMap.put("error","安装失败");
                    objectMap.put("detail", stateMap);
                    mWXSDKInstance.fireModuleEvent(EVENT_NAME_ONINSTALLCALLBACK,AppInstallModule.this,objectMap);
                }
            }
        });
        Map<String, Object> objectMap = new HashMap<>();
        Map<String, String> stateMap =new HashMap<>();
        stateMap.put("state","start");
        objectMap.put("detail", stateMap);
        // Fired on the calling thread right after the request is queued, while the download
        // proceeds on OkHttp's threads.
        mWXSDKInstance.fireModuleEvent(EVENT_NAME_ONINSTALLCALLBACK,this,objectMap);
        JSONObject result = new JSONObject();
        result.put("code", "success");
        return result;
    }

    /**
     * 安装检测
     * @param context 界面上下文
     * @param appPkgName 需要检测的应用包名
     * @return 已安装返回true
     */
    public boolean installCheck(Activity context,String appPkgName) {
        // Returns false for a null or empty name. Otherwise it scans the installed package list
        // and stops at the first exact package-name match.
        boolean ret = false;
        if ((null != appPkgName) && !appPkgName.isEmpty()) {
            List<PackageInfo> pInfo = context.getPackageManager().getInstalledPackages(0);
            if ((null != pInfo) && !pInfo.isEmpty()) {
                for (int i = 0; i < pInfo.size(); i++) {
                    if (appPkgName.equals(pInfo.get(i).packageName)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 安装apk
     *
     * @param context 界面上下文
     * @param apkFile 需要安装进APK文件的路径
     */
    public void install(Activity context,String apkFile) {
        // 检测设备（8.0以上 ）是否拥有应用内安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later need the per-app permission to install unknown apps, so this
            // branch checks it before opening the installer.
            startInstallO(context, apkFile);

        } else {// 低版本设备不需要检测设备的安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0
                startInstallN(context, apkFile);
            } else {// 7.0以下直接开启安装界面即可
                startInstall(context, apkFile);
            }
        }
    }


    /**
     * 开启安装页面
     *
     * @param context 界面上下文
     * @param apkFile 需要安装进APK文件的路径
     */
    private void startInstall(Activity context, String apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 7.0 开启安装页面
     *
     * @param context 界面上下文
     * @param apkFile 需要安装进APK文件的路径
     */
    public void startInstallN(Activity context, String apkFile) {
        boolean canRequestPackageInstall;
        // The permission is checked again here because onActivityResult calls this method
        // directly. If it is still denied, nothing opens and no event fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canRequestPackageInstall = context.getPackageManager().canRequestPackageInstalls();
        } else {
            canRequestPackageInstall = true;
        }

        if (canRequestPackageInstall) {
            final String packageName = context.getPackageName();
            final String authority = packageName +".dc.fileprovider";
            if (TextUtils.isEmpty(AppInstallModule.FILE_PROVIDER_AUTHORITY)) {
                AppInstallModule.FILE_PROVIDER_AUTHORITY=authority;
            }
            // getUriForFile needs a FileProvider declared under this authority whose paths include
            // the Downloads folder, or it throws. When this runs from the download callback, that
            // throw is reported as an install failure.
            Uri uriForFile = FileProvider.getUriForFile(context, AppInstallModule.FILE_PROVIDER_AUTHORITY, new File(apkFile));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI, which points into this app's
            // own external files directory.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }

    }

    /**
     * 8.0 开启安装页面
     *
     * @param context 界面上下文
     * @param apkFile 需要安装进APK文件的路径
     */
    private void startInstallO(Activity context,String apkFile) {
        boolean canRequestPackageInstall = context.getPackageManager().canRequestPackageInstalls();
        if (canRequestPackageInstall) {
            startInstallN(context,apkFile);
        } else {
            // Stored before the dialog appears so onActivityResult can resume with this file. A
            // later download that also lacks the permission replaces it.
            pendingApkFile = apkFile;
            //提示用户去设置中开启安装未知应用来源的权限
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper because this method runs on OkHttp's callback thread,
            // where a dialog cannot be built.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog cannot be cancelled, so its button is the only way out. The
                    // button opens the unknown-sources setting through the Activity with
                    // UNKNOWN_CODE as request code.
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle("安装应用需要打开未知来源权限，请去设置中开启权限")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                    context.startActivityForResult(intent, AppInstallModule.UNKNOWN_CODE);
                                }
                            })
                            .show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the unknown-sources setting: install the waiting package if it is allowed now.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // The result code is not consulted. startInstallN rechecks the permission itself, so
        // returning without granting it opens nothing.
        if (requestCode == AppInstallModule.UNKNOWN_CODE && pendingApkFile != null && null != activity) {
            startInstallN(activity, pendingApkFile);
        }
    }

    @Override
    public void destroy() {

    }
}
