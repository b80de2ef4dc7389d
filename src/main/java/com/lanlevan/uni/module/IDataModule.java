/*
 * Connects an IData barcode scanner to JavaScript. start initializes the scanner with this module
 * as its result receiver, pause and stop pause or release it, and each scan arrives in
 * onIDataScanResult. A result goes out both as an onIDataResult module event and to every callback
 * registered through onResult. Those callbacks stay registered until removeCallback or destroy.
 */
package com.lanlevan.uni.module;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.HandlerUtil;
import com.lanlevan.component.qrcode.core.idata.IDataScan;
import com.lanlevan.component.qrcode.core.idata.IDataScanResultCallback;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IData 扫描模块 android 版
 */
public class IDataModule extends UniSDKEngine.DestroyableUniModule implements IDataScanResultCallback {
    private static final String TAG = "IDataModule";

    /**
     * Copy-on-write lets JavaScript add or remove callbacks while a scan result is being delivered
     * without disturbing the delivery loop.
     */
    private final CopyOnWriteArrayList<UniJSCallback> onResultCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set in start and cleared by stop or destroy. pause and stop do nothing while it is null.
     */
    private IDataScan iDataScan;


    /**
     * 启动扫描
     * @param options any 参数
     * @return {"code":"success"}
     */
    @UniJSMethod(uiThread = false)
    public JSONObject start(JSONObject options ) {

        Log.d(TAG, "start:--"+options+" IDataModule.class hash:"+getClass().hashCode());
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                iDataScan = IDataScan.getInstance();
                Activity context = (Activity)(mWXSDKInstance.getContext());
                // Passing this module makes onIDataScanResult the receiver of scan results. The
                // instance context must be an Activity.
                iDataScan.initScanner(context,IDataModule.this);
                iDataScan.start();
            }
        });
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject pause(JSONObject options ) {
        Log.d(TAG, "pause:--"+options);
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (iDataScan != null) {
                    iDataScan.pause();
                }
            }
        });
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    /**
     * The callback is only logged, never invoked. The scanner is released, so start must be called
     * again before scanning.
     */
    @UniJSMethod(uiThread = true)
    public void stop( UniJSCallback callback ) {

        //此处上传的应用中的callback 不需要回掉
        Log.d(TAG, "stop() UniJSCallback hash:"+callback.hashCode());
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (iDataScan != null) {
                    iDataScan.onDestroy();
                    iDataScan = null;
                }
            }
        });
    }

    /**
     * Accepts key events from JavaScript but only logs them. The scanner is not told about them.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject onKeyDown(JSONObject options ) {
        Log.d(TAG, "onKeyDown:--"+options);
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject onKeyUp(JSONObject options ) {
        Log.d(TAG, "onKeyUp:--"+options);
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public void onResult(UniJSCallback callback ) {
        Log.d(TAG, "onResult() UniJSCallback hash:"+callback.hashCode());
        // A callback added twice receives each result twice, since the list keeps duplicates.
        onResultCallbacks.add(callback);
    }

    @UniJSMethod(uiThread = false)
    public void removeCallback(UniJSCallback callback ) {
        Log.d(TAG, "removeCallback() UniJSCallback hash:"+callback.hashCode());
        if (onResultCallbacks.remove(callback)) {
            Log.d(TAG, "removeCallback(Contained) UniJSCallback hash:"+callback.hashCode());
        } else {
            Log.d(TAG, "removeCallback(Not Contained) UniJSCallback hash:"+callback.hashCode());
        }
    }

    @Override
    public void onIDataScanResult(String code) {
        Log.d(TAG, "onIDataScanResult:--"+code);
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("detail",code);
        mWXSDKInstance.fireModuleEvent("onIDataResult",this,objectMap);
        //通知所有已注册的回调，并保持回调可再次使用
        for (UniJSCallback cb : onResultCallbacks) {
            // invokeAndKeepAlive lets each callback fire on every scan rather than once.
            cb.invokeAndKeepAlive(objectMap);
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destroy:--");
        // Callbacks are dropped at once, so no further result reaches JavaScript. The scanner
        // release is handed to HandlerUtil.runOnMain like the other scanner calls.
        onResultCallbacks.clear();
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (iDataScan != null) {
                    iDataScan.onDestroy();
                    iDataScan = null;
                }
            }
        });
    }

}
