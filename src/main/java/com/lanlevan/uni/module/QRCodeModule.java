/*
 * Bridges a JavaScript call to a QR scanning screen. scanStart stores the caller's callback and
 * launches the capture activity for a result. onActivityResult later hands the scanned text back
 * through that stored callback. The uniJSCallback field is the only state linking the two calls,
 * so only the most recent scanStart caller receives a result; destroy clears it.
 */
package com.lanlevan.uni.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.component.qrcode.ali.CaptureActivityAli;
import com.king.zxing.CameraScan;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class QRCodeModule extends UniSDKEngine.DestroyableUniModule {
    /**
     * Request code that ties the launched capture activity to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN = 0X00000100;


    private static final String TAG = "QRCodeModule";
    private UniJSCallback uniJSCallback;

    @UniJSMethod(uiThread = false)
    public JSONObject scanStart(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "scan()options:-->" + options.toString());
        // Stored before launching so the result reaches this caller; a second call made before the
        // first result arrives replaces it.
        uniJSCallback = callback;
        Context mContext = mUniSDKInstance.getContext();
        if (mContext instanceof Activity) {
            // 打开扫码页面
            Intent intent = new Intent(mContext, CaptureActivityAli.class);
            intent.putExtra("hintInputText", options.getString("hintInputText"));
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
        // The immediate return only confirms the call; the scanned text arrives later through the
        // callback.
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SCAN && uniJSCallback != null) {
            // 取消扫码时 data 为 null
            String resultValue = data == null ? null : data.getStringExtra(CameraScan.SCAN_RESULT);
            JSONObject object = new JSONObject();
            object.put("detail", resultValue);
            object.put("code", "success");
            uniJSCallback.invoke(object);
        }
    }

    @Override
    public void destroy() {
        if (uniJSCallback != null) {
            uniJSCallback = null;
        }
    }
}
