/*
 * Gives JavaScript the host app's own package details. appInfoData reads the package name, label,
 * version name and version code from the PackageManager into a JSON object tagged with platform
 * "android". Both info overloads return that object with a "code" of "success". The callback
 * overload also hands the data to the callback and fires an onInfoResult module event with the
 * same payload.
 */
package com.lanlevan.uni.module;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * UniApp 获取APP信息
 */
public class AppInfoModule extends UniSDKEngine.DestroyableUniModule {
    private static final String TAG = "AppInfoModule";

    private JSONObject appInfoData() {
        Context context = mWXSDKInstance.getContext();
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        JSONObject appInfoData = new JSONObject();
        try {
            // Looking up the app's own package normally succeeds. If it throws, the catch leaves
            // the object empty, and callers still add "code" and report success.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appInfoData.put("appid",  applicationInfo.packageName);//应用包名
            appInfoData.put("name",String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo())) );
            appInfoData.put("versionName",packageInfo.versionName );
            appInfoData.put("versionCode", packageInfo.versionCode);
            appInfoData.put("platform", "android");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appInfoData;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject info(JSONObject options ) {
        JSONObject result;
        Log.d(TAG, "info()options:-->"+options.toString());
        result = appInfoData();
        result.put("code", "success");
        return result;
    }
    /**
     * 异步
     */
    @UniJSMethod(uiThread = false)
    public JSONObject info(JSONObject options , UniJSCallback callback) {
        JSONObject result;
        Log.d(TAG, "info()options:-->"+options.toString());

        result = appInfoData();
        Map<String, Object> objectMap = new HashMap<>();
        // The callback map and the module event share this same result object, so the "code" entry
        // added below is present in the event's detail.
        objectMap.put("detail", result);
        callback.invoke(objectMap);
        //fire event 多次回调
        result.put("code", "success");
        mWXSDKInstance.fireModuleEvent("onInfoResult",this,objectMap);
        return result;
    }


    @Override
    public void destroy() {

    }
}
