/*
 * Application class that, on create, sets up tracing from two string resources, the AMap plugin
 * and the DCloud logger, registers itself for activity lifecycle callbacks, and finally registers
 * itself as a callback on the Guard singleton through a builder chain. Leoric is initialized
 * earlier, in attachBaseContext, which runs before onCreate. Its service start is triggered later
 * from onActivityCreated, and only for the one entry activity. Each doWork callback from Guard
 * starts the location provider service with this application as context.
 */
package com.lanlevan.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.HBuilder.UniPlugin.R;
import com.lanlevan.uni.module.DTTracer;
import com.tqxd.guard.support.Guard;
import com.tqxd.guard.support.callback.GuardCallback;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.weex_amap.AMapPluginImpl;
import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;
import io.dcloud.feature.weex_amap.leoric.Leoric;

public class App extends DCloudApplication implements Application.ActivityLifecycleCallbacks, GuardCallback {
    private static final String TAG = "App";
    public void onCreate() {
        super.onCreate();
        // The endpoint and service name come from string resources, so both must be defined or
        // getString throws.
        DTTracer.init(getString(R.string.trace_end_point),getString(R.string.trace_service_name));
        AMapPluginImpl.initPlugin(this);
        Logger.initLogger(this);
        //打开日志
        Logger.setOpen(true);

        //注册生命周期接口
        registerActivityLifecycleCallbacks(this);

        Guard.getInstance()
                .isDebug(false)
                .setMusicId(R.raw.debug)
                .setBackgroundMusicEnabled(true)
                .setCrashRestartUIEnabled(false)//设置是否奔溃之后重新启动app
                .setWorkerEnabled(true)
                .addCallback(this)
                .register(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is attached first; this is the
        // earliest hook, ahead of onCreate.
        Leoric.initInAppAttachBaseContext(base);
    }

    @Override
    public void doWork(int times) {
        Log.d(TAG, "doWork():"+times );

        // The times argument is only logged; the location service is started on every call
        // whatever its value.
        AMapLocationProvider.startService(this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop():");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated():"+activity.getLocalClassName());
        // Calling equals on the literal keeps this null-tolerant; every activity is logged, but
        // only this one entry activity triggers the Leoric service start.
        if("io.dcloud.PandoraEntry".equals(activity.getLocalClassName())){
            Leoric.startServiceInMainActivityCreate(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
