/*
 * Builds the host activity, binds a new AppInfoModule to its UniSDKInstance and listens for the
 * onInfoResult event. It then calls info twice: once taking the returned value and once through a
 * callback.
 */
package com.lanlevan.uni.module;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host's part (README): creates the host Activity and its instance, hands the instance to
 * AppInfoModule and calls info with JSON options as JS would, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void callAppInfo() {
        DTPandoraEntryActivity host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        UniSDKInstance instance = host.getUniSDKInstance();
        AppInfoModule module = instance.bindModule(new AppInfoModule());
        // Registered before the calls, so any onInfoResult event sent during them is printed.
        instance.addEventListener("onInfoResult", new JSFunction(data -> System.out.println("JS event onInfoResult: " + data)));

        JSONObject options = JSONObject.parseObject("{\"from\":\"example\"}");
        System.out.println("JS info(options) returned: " + module.info(options));
        // The callback form prints whatever the module hands to the JSFunction rather than a
        // return value.
        module.info(options, new JSFunction(data -> System.out.println("JS callback got: " + data)));
    }
}
