/*
 * Starts two loopback HTTP listeners. The first sits at the port and path of the trace_end_point
 * string, decodes each Thrift binary Batch and keeps its spans by operation name; the second sits
 * on a free port and only counts requests. A DTTracer bound to a DTPandoraEntryActivity's instance
 * then starts and ends spans, and the tests wait for those spans to arrive before comparing their
 * tags and parent links.
 */
package com.lanlevan.uni.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.HBuilder.UniPlugin.R;
import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.sun.net.httpserver.HttpServer;

import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Span;
import io.jaegertracing.thriftjava.Tag;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App registers its tracer from the trace_end_point setting at start, so spans go to the collector that
 * setting names (a listener on its port here); traceInit's own endpoint is used only when no tracer is
 * registered yet.
 */
@RunWith(RobolectricTestRunner.class)
public class DTTracerTest {
    /**
     * A concurrent map is used because the server's handler threads write to it while the test
     * thread polls it in await; a later span with the same name replaces an earlier one.
     */
    private final Map<String, Span> spans = new ConcurrentHashMap<>();
    /**
     * Counts requests to the endpoint given to traceInit; the first test expects it to stay at 0.
     */
    private final AtomicInteger initEndpointHits = new AtomicInteger();
    private HttpServer collector, initCollector;
    private DTTracer tracer;

    @Before
    public void setUp() throws Exception {
        URI setting = URI.create(RuntimeEnvironment.getApplication().getString(R.string.trace_end_point));
        // Backlog 0 takes the system default, and binding fails if the setting's port is already
        // in use.
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", setting.getPort()), 0);
        collector.createContext(setting.getPath(), exchange -> {
            Batch batch = new Batch();
            try {
                new TDeserializer(new TBinaryProtocol.Factory()).deserialize(batch, exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            for (Span span : batch.getSpans()) spans.put(span.getOperationName(), span);
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        // Port 0 lets the system choose a free port, whose number is read back to build
        // traceInit's endpoint.
        initCollector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        initCollector.createContext("/", exchange -> {
            initEndpointHits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        initCollector.start();
        DTPandoraEntryActivity act = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        tracer = act.getUniSDKInstance().bindModule(new DTTracer());
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 closes both listeners immediately so the next test can bind the
        // setting's port again.
        collector.stop(0);
        initCollector.stop(0);
    }

    private Span await(String name) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds in all, because the span arrives on a
        // server thread after traceEnd returns.
        for (int i = 0; i < 100 && !spans.containsKey(name); i++) Thread.sleep(100);
        assertTrue(name + " reached the collector", spans.containsKey(name));
        return spans.get(name);
    }

    private static Map<String, String> tags(Span span) {
        Map<String, String> tags = new HashMap<>();
        // Only string values are read, so numeric tags such as cart 3 are expected to arrive as
        // the string 3.
        for (Tag tag : span.getTags()) tags.put(tag.getKey(), tag.getVStr());
        return tags;
    }

    @Test
    public void spanWithTagsAndResultsReachesTheRegisteredCollector() throws Exception {
        String endpoint = "http://127.0.0.1:" + initCollector.getAddress().getPort() + "/api/traces";
        assertEquals("success", tracer.traceInit(JSONObject.parseObject(
                "{endpoint:'" + endpoint + "',serviceName:'page'}")).getString("code"));
        tracer.traceStart(JSONObject.parseObject("{name:'checkout',tags:{cart:3,user:'ann'}}"));
        // traceEnd takes no name; its results become tags on the span it ends.
        tracer.traceEnd(JSONObject.parseObject("{results:{status:'ok'}}"));

        Map<String, String> tags = tags(await("checkout"));
        assertEquals("3", tags.get("cart"));
        assertEquals("ann", tags.get("user"));
        assertEquals("ok", tags.get("status"));
        // No request reached the traceInit endpoint, because a tracer was already registered.
        assertEquals(0, initEndpointHits.get());
    }

    @Test
    public void nestedSpansEndInnerFirstAndBothArrive() throws Exception {
        tracer.traceStart(JSONObject.parseObject("{name:'outer'}"));
        tracer.traceStart(JSONObject.parseObject("{name:'inner'}"));
        // Each traceEnd ends the most recently started open span, so the first call ends inner and
        // the second ends outer.
        tracer.traceEnd(JSONObject.parseObject("{results:{step:'inner'}}"));
        tracer.traceEnd(JSONObject.parseObject("{results:{step:'outer'}}"));

        Span outer = await("outer"), inner = await("inner");
        // Inner was started while outer was open, so its parent id is outer's span id.
        assertEquals(outer.getSpanId(), inner.getParentSpanId());
        assertEquals("inner", tags(inner).get("step"));
        assertEquals("outer", tags(outer).get("step"));
    }
}
