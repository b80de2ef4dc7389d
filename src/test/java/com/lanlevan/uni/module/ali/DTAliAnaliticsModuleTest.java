/*
 * Tests that each DTAliAnaliticsModule method passes its options on to the MANAnalytics service
 * from MANServiceProvider. The test reads the service's fields and its default tracker's hits list
 * to see what was received. Options are parsed by fastjson, which accepts the unquoted keys and
 * single-quoted strings used here.
 */
package com.lanlevan.uni.module.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.man.MANAnalytics;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.lanlevan.ext.DTPandoraEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DTAliAnaliticsModuleTest {
    private DTPandoraEntryActivity act;
    private DTAliAnaliticsModule module;
    /**
     * Fetched once per test object. Only the tracker hits are cleared in setUp; other fields hold
     * whatever the calls in each test set.
     */
    private final MANAnalytics analytics = MANServiceProvider.getService().getMANAnalytics();

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        module = act.getUniSDKInstance().bindModule(new DTAliAnaliticsModule());
        analytics.getDefaultTracker().hits.clear();
    }

    @Test
    public void eachCallReachesTheAnalyticsService() {
        module.configInit(JSONObject.parseObject("{appKey:'k1',appSecret:'s1',appVersion:'2.1',channel:'store'}"));
        module.debugAble(JSONObject.parseObject("{debug:true}"));
        module.updateUserAccount(JSONObject.parseObject("{userNick:'ann',userId:'42'}"));
        module.userRegister(JSONObject.parseObject("{userNick:'ann'}"));
        module.pageEventSend(JSONObject.parseObject("{pageName:'home',pageRefer:'login',duration:1500,ext:{n:3}}"));
        module.customEventSend(JSONObject.parseObject("{eventLabel:'buy',pageName:'cart',ext:{sku:'A1'}}"));

        // configInit passes both the application and the activity itself.
        assertSame(act.getApplication(), analytics.application);
        assertSame(act, analytics.context);
        assertEquals("k1", analytics.appKey);
        assertEquals("s1", analytics.appSecret);
        assertEquals("2.1", analytics.appVersion);
        assertEquals("store", analytics.channel);
        // configInit turns automatic page tracking off.
        assertFalse(analytics.autoPageTrack);
        assertTrue(analytics.debug);
        assertEquals("ann", analytics.userNick);
        assertEquals("42", analytics.userId);
        assertEquals("ann", analytics.registeredUser);
        List<Map<String, String>> hits = analytics.getDefaultTracker().hits;
        // A page hit maps pageName, pageRefer and duration to "_page", "_refer" and "_duration",
        // all values as strings. The ext keys are merged in flat, so n:3 becomes "n" to "3".
        assertEquals(Map.of("_page", "home", "_refer", "login", "_duration", "1500", "n", "3"), hits.get(0));
        // A custom event has no duration option, so "_duration" is "0"; eventLabel becomes
        // "_event".
        assertEquals(Map.of("_event", "buy", "_page", "cart", "_duration", "0", "sku", "A1"), hits.get(1));
    }

    @Test
    public void configInitWithoutSecretInitsWithoutKeysAndSkipsMissingVersionAndChannel() {
        module.configInit(JSONObject.parseObject("{appKey:'k1',appSecret:'s1',appVersion:'2.1',channel:'store'}"));
        // An empty appSecret makes configInit init without keys. With no appVersion or channel
        // given, the "2.1" and "store" from the first call stay.
        module.configInit(JSONObject.parseObject("{appKey:'k2',appSecret:''}"));

        assertNull(analytics.appKey);
        assertNull(analytics.appSecret);
        assertEquals("2.1", analytics.appVersion);
        assertEquals("store", analytics.channel);
    }
}
