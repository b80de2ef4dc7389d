/*
 * Exposes text-to-speech to JavaScript through the DTTextSpeech helper. speechInit builds the
 * engine with Chinese as its language and toasts enabled, and speech reads a message aloud through
 * DTTextSpeech.getInstance(). Both calls post their work to the main thread with
 * HandlerUtil.runOnMain and return a success object at once, so the result does not show whether
 * speaking worked.
 */
package com.lanlevan.uni.module;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.HandlerUtil;
import com.lanlevan.module.DTTextSpeech;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.util.Locale;

public class TextSpeechModule extends UniSDKEngine.DestroyableUniModule {

    private static final String TAG = "TextSpeechModule";

    @UniJSMethod(uiThread = false)
    public JSONObject speechInit(JSONObject options) {
        Log.d(TAG, "speechInit()" + options.toString());
        // The context is cast to Activity to reach its Application, so a non-Activity context
        // throws ClassCastException here.
        final Activity activity = (Activity) mWXSDKInstance.getContext();
        HandlerUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                new DTTextSpeech.Builder()
                        .speechToastEnable(true)
                        .language(Locale.CHINESE)
                        .build(activity.getApplication(), null);
            }
        });
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject speech(JSONObject options) {
        Log.d(TAG, "speech()" + options);
        // Nothing is spoken when options is null, lacks msg, or msg is empty; the call still
        // reports success.
        if (options != null) {
            if (options.containsKey("msg")) {
                String msg = options.getString("msg");
                if (!TextUtils.isEmpty(msg)) {
                    HandlerUtil.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            DTTextSpeech.getInstance().speakFlush(msg, mWXSDKInstance.getContext());
                        }
                    });
                }
            }

        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @Override
    public void destroy() {

    }
}
