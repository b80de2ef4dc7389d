/*
 * Checks that DTAliCrashReporterModule passes its settings, custom info and custom errors to the
 * AliHaAdapter singleton. The test reads the adapter's plugins, config, customInfo and errors
 * directly.
 */
package com.lanlevan.uni.module.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ha.adapter.AliHaAdapter;
import com.alibaba.ha.adapter.AliHaConfig;
import com.alibaba.ha.adapter.Plugin;
import com.lanlevan.ext.DTPandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DTAliCrashReporterModuleTest {

    @Test
    public void configCustomInfoAndErrorsReachTheCrashReporter() {
        DTPandoraEntryActivity act = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        DTAliCrashReporterModule module = act.getUniSDKInstance().bindModule(new DTAliCrashReporterModule());
        AliHaAdapter reporter = AliHaAdapter.getInstance();

        // autoInit passes the key, secret, channel, nick and isAliyunos flag on, and enables the
        // crash reporter plugin.
        module.autoInit(JSONObject.parseObject("{appKey:'k1',appSecret:'s1',channel:'store',userNick:'ann',isAliyunos:true}"));
        // Values are stored as strings, so the number 7 is read back as "7".
        module.addCustomInfo(JSONObject.parseObject("{build:7,branch:'main'}"));
        // The message and cause become one Throwable whose cause carries the second text.
        module.reportCustomError(JSONObject.parseObject("{message:'boom',cause:'disk full'}"));

        AliHaConfig config = reporter.config;
        assertTrue(reporter.plugins.contains(Plugin.crashreporter));
        assertEquals("k1", config.appKey);
        assertEquals("s1", config.appSecret);
        assertEquals("store", config.channel);
        assertEquals("ann", config.userNick);
        assertTrue(config.isAliyunos);
        // The config holds the running application instance.
        assertSame(RuntimeEnvironment.getApplication(), config.application);
        assertEquals("7", reporter.customInfo.get("build"));
        assertEquals("main", reporter.customInfo.get("branch"));
        // The error most recently reported is the last in the list.
        Throwable reported = reporter.errors.get(reporter.errors.size() - 1);
        assertEquals("boom", reported.getMessage());
        assertEquals("disk full", reported.getCause().getMessage());
    }
}
