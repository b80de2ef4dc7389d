/*
 * Starts the crash reporter plugin and passes custom info and custom errors to it from JavaScript.
 * autoInit fills an AliHaConfig from the app's package data and the options, with options taking
 * priority over manifest meta-data for the key and secret. It then adds the crash reporter plugin
 * and starts the adapter. addCustomInfo and reportCustomError go through the same AliHaAdapter
 * instance. Every method returns a success object.
 */
package com.lanlevan.uni.module.ali;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;

import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.util.Set;

public class DTAliCrashReporterModule extends UniSDKEngine.DestroyableUniModule {

    @UniJSMethod(uiThread = true)
    public JSONObject autoInit(JSONObject options) {
        AliHaConfig config = new AliHaConfig();
        Application application = (Application) ReflectUtils.getApplicationContext();
        ApplicationInfo appInfo = null;
        PackageInfo packageInfo = null;
        Bundle metaDataBundle;
        try {
            // A missing package leaves packageInfo and appInfo null; the code below then skips the
            // version and meta-data values.
            packageInfo = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), 0);
            appInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        metaDataBundle = appInfo == null ? null : appInfo.metaData;
        if (packageInfo != null) {
            config.appVersion = packageInfo.versionName;
        }
        // Options take priority: when appSecret is present in options it is used even if null or
        // empty; otherwise the com.alibaba.app.appsecret meta-data entry is read when meta-data
        // exists.
        if (options.containsKey("appSecret")) {
            config.appSecret = options.getString("appSecret");
        } else {
            if (metaDataBundle != null) {
                config.appSecret = metaDataBundle.getString("com.alibaba.app.appsecret");
            }
        }
        if (options.containsKey("appKey")) {
            config.appKey = options.getString("appKey");
        } else {
            if (metaDataBundle != null) {
                config.appKey = metaDataBundle.getString("com.alibaba.app.appkey");
            }
        }
        // channel, userNick and isAliyunos are set only when given; otherwise the config keeps its
        // defaults.
        if (options.containsKey("channel")) {
            config.channel = options.getString("channel");
        }
        if (options.containsKey("userNick")) {
            config.userNick = options.getString("userNick");
        }
        if (options.containsKey("isAliyunos")) {
            config.isAliyunos = options.getBooleanValue("isAliyunos");
        }

        config.application = application;
        config.context = application;

        // The plugin is added before start so the crash reporter is included when the adapter
        // starts.
        AliHaAdapter.getInstance().addPlugin(Plugin.crashreporter);
        AliHaAdapter.getInstance().start(config);
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject addCustomInfo(JSONObject options) {
        if (options != null) {
            Set<String> keys = options.keySet();
            // Each key of options becomes one custom info entry, with its value as a string; null
            // options adds nothing.
            for (String key : keys) {
                AliHaAdapter.getInstance().addCustomInfo(key, options.getString(key));
            }
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject reportCustomError(JSONObject options) {
        if (options != null) {
            String message = options.getString("message");
            if (message == null) {
                message = "";
            }
            String cause = options.getString("cause");
            if (cause == null) {
                cause = "";
            }

            // Example: {message:"load failed"} reports a Throwable with message load failed whose
            // cause is a Throwable with an empty message, since a missing value becomes an empty
            // string.
            Throwable t = new Throwable(message, new Throwable(cause));
            AliHaAdapter.getInstance().reportCustomError(t);
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @Override
    public void destroy() {

    }
}
