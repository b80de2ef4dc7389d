/*
 * Forwards JavaScript analytics calls to the mobile analytics service from MANServiceProvider.
 * autoInit and configInit start the service for the app's Application. configInit also turns off
 * automatic page tracking and optionally takes a key pair, version and channel. The other methods
 * set debug mode or the signed-in user, or send page and custom event hits through the default
 * tracker. Each method returns code success without passing back any result from the service. The
 * init calls cast the instance context to Activity, so they need a page hosted in an Activity.
 */
package com.lanlevan.uni.module.ali;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.man.MANHitBuilders;
import com.alibaba.sdk.android.man.MANPageHitBuilder;
import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;

import java.util.Set;

public class DTAliAnaliticsModule extends UniSDKEngine.DestroyableUniModule {


    /**
     * 初始化
     */
    @UniJSMethod(uiThread = false)
    public JSONObject autoInit(JSONObject options) {
        MANService manService = MANServiceProvider.getService();
        manService.getMANAnalytics().init(((Activity) mWXSDKInstance.getContext()).getApplication(),mWXSDKInstance.getContext());
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }
    /**
     * 初始化，options 可含 appKey、appSecret、appVersion、channel
     */
    @UniJSMethod(uiThread = false)
    public JSONObject configInit(JSONObject options) {
        MANService manService = MANServiceProvider.getService();
        // Automatic page tracking is switched off before init, leaving page hits to pageEventSend.
        manService.getMANAnalytics().turnOffAutoPageTrack();
        String appKey = options.getString("appKey");
        String appSecret = options.getString("appSecret");

        // Key and secret are used only when both are present; if either is missing or empty, the
        // call falls back to the same two-argument init as autoInit.
        if(TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)){
            manService.getMANAnalytics().init(((Activity) mWXSDKInstance.getContext()).getApplication(),mWXSDKInstance.getContext());
        }else {
            manService.getMANAnalytics().init(((Activity) mWXSDKInstance.getContext()).getApplication(),mWXSDKInstance.getContext(),appKey,appSecret);
        }
        String appVersion = options.getString("appVersion");
        if(!TextUtils.isEmpty(appVersion)){
            manService.getMANAnalytics().setAppVersion(appVersion);
        }
        String channel = options.getString("channel");
        if(!TextUtils.isEmpty(channel)){
            manService.getMANAnalytics().setChannel(channel);
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    /**
     * debug 为 true 时开启日志调试模式
     */
    @UniJSMethod(uiThread = false)
    public JSONObject debugAble(JSONObject options) {
        MANService manService = MANServiceProvider.getService();
        //日志调试模式开关
        boolean debug = options.getBooleanValue("debug");
        // A false or missing debug flag leaves the current mode alone; this method never turns
        // debug off.
        if(debug){
            manService.getMANAnalytics().turnOnDebug();
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject updateUserAccount(JSONObject options) {
        MANService manService = MANServiceProvider.getService();
        String userNick = options.getString("userNick");
        String userId = options.getString("userId");
        // When either field is missing or empty, both are sent as empty strings, so a partial
        // account is never passed on.
        if(TextUtils.isEmpty(userNick) || TextUtils.isEmpty(userId)){
            manService.getMANAnalytics().updateUserAccount("","");
        }else{
            manService.getMANAnalytics().updateUserAccount(userNick,userId);
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject userRegister(JSONObject options) {
        MANService manService = MANServiceProvider.getService();
        String userNick = options.getString("userNick");
        if(TextUtils.isEmpty(userNick)){
            manService.getMANAnalytics().userRegister("");
        }else{
            manService.getMANAnalytics().userRegister(userNick);
        }
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject pageEventSend(JSONObject options) {
        String pageName = options.getString("pageName");
        // Example: {pageName:"home", pageRefer:"list", duration:3000, ext:{a:1}} builds a hit for
        // home with refer page list, duration 3000 and property a set to the string "1"; a missing
        // duration becomes 0 through getLongValue.
        MANPageHitBuilder builder = new MANPageHitBuilder(pageName);
        builder.setReferPage(options.getString("pageRefer"));
        builder.setDurationOnPage(options.getLongValue("duration"));
        JSONObject extObject = options.getJSONObject("ext");
        if(extObject != null){
            Set<String> keySet = extObject.keySet();
            // Every ext value is sent as a string, so numbers and nested objects are converted by
            // getString.
            for (String s : keySet) {
                builder.setProperty(s,extObject.getString(s));
            }
        }
        MANService manService = MANServiceProvider.getService();
        manService.getMANAnalytics().getDefaultTracker().send(builder.build());
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject customEventSend(JSONObject options) {
        String eventLabel = options.getString("eventLabel");
        MANHitBuilders.MANCustomHitBuilder hitBuilder = new MANHitBuilders.MANCustomHitBuilder(eventLabel);
        // A missing duration is read as 0.
        hitBuilder.setDurationOnEvent(options.getLongValue("duration"));
        hitBuilder.setEventPage(options.getString("pageName"));
        // ext works as in pageEventSend: each key becomes a string property of the hit.
        JSONObject extObject = options.getJSONObject("ext");
        if(extObject != null){
            Set<String> keySet = extObject.keySet();
            for (String s : keySet) {
                hitBuilder.setProperty(s,extObject.getString(s));
            }
        }
        MANService manService = MANServiceProvider.getService();
        manService.getMANAnalytics().getDefaultTracker().send(hitBuilder.build());
        JSONObject object = new JSONObject();
        object.put("code", "success");
        return object;
    }

    @Override
    public void destroy() {

    }
}
