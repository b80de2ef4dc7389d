/*
 * Checks AppInfoModule.info in both its synchronous and callback forms, once bound to the instance
 * of a DTPandoraEntryActivity. The synchronous form returns the app's id, name, version, platform
 * and a success code. The callback form also returns its JSON, passes that same object as the
 * detail of a single callback payload, and fires the same payloads as onInfoResult events.
 */
package com.lanlevan.uni.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {

    @Test
    public void infoAnswersThisAppThroughTheHost() {
        DTPandoraEntryActivity activity = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        UniSDKInstance instance = activity.getUniSDKInstance();
        AppInfoModule module = instance.bindModule(new AppInfoModule());
        List<Object> events = new ArrayList<>();
        instance.addEventListener("onInfoResult", new JSFunction(events::add));
        List<Object> answers = new ArrayList<>();

        JSONObject sync = module.info(new JSONObject());
        JSONObject async = module.info(new JSONObject(), new JSFunction(answers::add));

        assertEquals("com.HBuilder.UniPlugin", sync.getString("appid"));
        assertEquals("UniPlugin", sync.getString("name"));
        assertEquals("1.0.0", sync.getString("versionName"));
        assertEquals(1, sync.getIntValue("versionCode"));
        assertEquals("android", sync.getString("platform"));
        assertEquals("success", sync.getString("code"));
        assertEquals(1, answers.size());
        // The callback's detail is the same object that info returned, not a copy.
        assertSame(async, ((Map<?, ?>) answers.get(0)).get("detail"));
        // The event listener saw exactly the payloads the callback saw.
        assertEquals(answers, events);
    }
}
