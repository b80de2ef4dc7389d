/*
 * Wraps the Pgyer update SDK for JavaScript. pgyInit sets the app id, autoCheck registers a plain
 * update check, check reports a forced check's outcome to a callback, and install starts an APK
 * download through the SDK. Every SDK call is handed to HandlerUtil.runOnMain, so the returned
 * "success" codes only mean the work was scheduled. The exception is pgyInit, which returns "fail"
 * when appId is missing.
 */
package com.lanlevan.uni.module;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.HandlerUtil;
import com.pgyersdk.Pgyer;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

import dc.squareup.okhttp3.Call;
import dc.squareup.okhttp3.Callback;
import dc.squareup.okhttp3.OkHttpClient;
import dc.squareup.okhttp3.Request;
import dc.squareup.okhttp3.Response;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;

public class PgyModule extends UniSDKEngine.DestroyableUniModule {
    private static final String TAG = "PgyModule";

    @UniJSMethod(uiThread = false)
    public JSONObject pgyInit(JSONObject options ) {
        Log.d(TAG, "pgyInit()options:-->"+options.toString());
        JSONObject result = new JSONObject();

        final String appId = options.getString("appId");
        // A null or empty appId skips Pgyer.setAppId entirely, so this call sets no id.
        if (!TextUtils.isEmpty(appId)) {
            HandlerUtil.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Pgyer.setAppId(appId);
                }
            });
            result.put("code","success");
        } else {
            result.put("code","fail");
        }
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject autoCheck(JSONObject options ) {
        Log.d(TAG, "autoCheck()options:-->"+options.toString());
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // No listener or options are set on the builder, so JavaScript receives no result
                // from this check.
                new PgyUpdateManager.Builder()
                        .register();
            }
        });
        JSONObject result = new JSONObject();
        result.put("code","success");
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject check(JSONObject options , UniJSCallback callback ) {
        Log.d(TAG, "check()options:-->"+options.toString());
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Each listener method below invokes the callback with hasNew and code, adding
                // version details or an error message.
                new PgyUpdateManager.Builder()
                        .setForced(true)                //设置是否强制提示更新
                        .setUserCanRetry(true)         //失败后是否提示重新下载
                        .setDeleteHistroyApk(true)     // 检查更新前是否删除本地历史 Apk
                        .setUpdateManagerListener(new UpdateManagerListener() {
                            @Override
                            public void onNoUpdateAvailable() {
                                //没有更新是回调此方法
                                Log.d("pgyer", "there is no new version");
                                JSONObject data = new JSONObject();
                                data.put("hasNew",false);
                                data.put("code","success");
                                callback.invoke(data);
                            }
                            @Override
                            public void onUpdateAvailable(AppBean appBean) {
                                //发现新版本时回调此方法，参数 appBean 是最新版本的信息
                                Log.d("pgyer", "there is new version can update"
                                        + "new versionCode is " + appBean.getVersionCode());

                                JSONObject data = new JSONObject();
                                data.put("hasNew",true);
                                data.put("code","success");
                                // build carries the version code and version the version name of
                                // the newest release, as reported in appBean.
                                data.put("build",appBean.getVersionCode());
                                data.put("version",appBean.getVersionName());
                                data.put("downloadURL",appBean.getDownloadURL());
                                data.put("needForceUpdate",appBean.isShouldForceToUpdate());

                                callback.invoke(data);
                            }
                            @Override
                            public void checkUpdateFailed(Exception e) {
                                //检查更新失败回调
                                Log.e("pgyer", "check update failed ", e);
                                JSONObject data = new JSONObject();
                                data.put("hasNew",false);
                                data.put("error",e.getMessage());
                                // code becomes "error" while hasNew stays false, so JavaScript
                                // must read code to tell "no update" from a failed check.
                                data.put("code","error");
                                callback.invoke(data);
                            }
                        })
                        //注册检查更新
                        .register();
            }
        });
        JSONObject result = new JSONObject();
        result.put("code","success");
        return result;
    }

    @UniJSMethod(uiThread = false)
    public void install(JSONObject options , UniJSCallback callback ) {
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (options.containsKey("url")) {
                    String url = options.getString("url");
                    Log.d(TAG, "apk下载地址:"+url);
                    // downloadFile only fetches the URL to log its Content-Type and closes the
                    // body unsaved. The actual download is left to PgyUpdateManager.downLoadApk
                    // one second later.
                    downloadFile(url);
                    // new Handler() binds to the looper of the thread running this Runnable, so
                    // the delayed download is posted back to that thread.
                    new Handler().postDelayed(() -> PgyUpdateManager.downLoadApk(url), 1000);
                    JSONObject result = new JSONObject();
                    result.put("code","success");
                    // Success is reported as soon as the download is scheduled, before it starts
                    // or finishes.
                    callback.invoke(result);
                } else {
                    // Only the absence of the url key leads here; the value itself is not checked.
                    JSONObject result = new JSONObject();
                    result.put("message","url is null");
                    result.put("code","error");
                    callback.invoke(result);
                }
            }
        });
    }

    public void downloadFile(String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        // Connection: close asks the server to drop the connection after this one response.
        Request request = new Request.Builder().url(url).addHeader("Connection", "close").build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only this header is read. Failures are printed and never reported to JavaScript.
                String type = response.headers().get("Content-Type");//获得文件的类型
                Log.d(TAG, "文件类型:"+type);
                response.body().close();
            }
        });
    }

    @Override
    public void destroy() {

    }
}
