/*
 * Bridges JavaScript span calls to an OpenTracing tracer backed by Jaeger. traceInit configures
 * and registers the global tracer, and traceStart and traceEnd open and finish spans. All tracer
 * work is posted to one background HandlerThread, so calls run in the order JavaScript made them
 * and the scope stack is touched only from that thread. traceInit must run first, since the
 * handler is created only by init.
 */
package com.lanlevan.uni.module;

import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.jaegertracing.Configuration;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

public class DTTracer extends UniSDKEngine.DestroyableUniModule {

    /**
     * Started once, on the first init call. Later init calls reuse the same thread and handler.
     */
    private static final HandlerThread tranceThread = new HandlerThread("tranceThread");
    private static Handler tranceHandler;
    // Scopes of the started spans, newest first: traceEnd closes the newest, so the parent is active again.
    private static final Deque<Scope> scopes = new ArrayDeque<>();

    public static void init(String endpoint,String serviceName) {
        if (tranceThread.getState() == Thread.State.NEW) {
            tranceThread.start();
            tranceHandler= new Handler(tranceThread.getLooper());
        }
        tranceHandler.post(()-> {
            Configuration config = new Configuration(serviceName);
            Configuration.SenderConfiguration sender = new Configuration.SenderConfiguration();
            sender.withEndpoint(endpoint);
            // A const sampler with parameter 1 records every span. Finished spans are queued, up
            // to 10000, for the sender at the given endpoint.
            config.withSampler(new Configuration.SamplerConfiguration().withType("const").withParam(1));
            config.withReporter(new Configuration.ReporterConfiguration().withSender(sender).withMaxQueueSize(10000));
            // Only the first registered tracer is kept, so a second traceInit with a different
            // endpoint or service does not replace it.
            GlobalTracer.registerIfAbsent(config.getTracer());
        });
    }

    /**
     * this method will be called from js thread
     * @param options {endpoint:'',serviceName:''}
     */
    @UniJSMethod(uiThread = false)
    public JSONObject traceInit(JSONObject options) {
        init(options.getString("endpoint"),options.getString("serviceName"));
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject traceStart(JSONObject spanObject) {
        tranceHandler.post(new Runnable() {
            @Override
            public void run() {
                String name = spanObject.getString("name");
                JSONObject tags = spanObject.getJSONObject("tags");
                Tracer tracer = GlobalTracer.get();
                // The span active on the tracer thread becomes the parent: the last one started
                // and not yet ended. Nested start calls therefore form a tree.
                Span parentSpan = tracer.activeSpan();
                Tracer.SpanBuilder spanBuilder = tracer.buildSpan(name);

                if (tags != null) {
                    Set<String> keySet = tags.keySet();
                    for (String key : keySet) {
                        // Tag values are stored as strings whatever their JSON type.
                        spanBuilder.withTag(key, tags.getString(key));
                    }
                }
                if (parentSpan != null) {
                    spanBuilder.asChildOf(parentSpan);
                }
                Span span = spanBuilder.start();
                scopes.push(tracer.scopeManager().activate(span));
            }
        });
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject traceEnd(JSONObject spanObject) {
        tranceHandler.post(new Runnable() {
            @Override
            public void run() {
                Tracer tracer = GlobalTracer.get();
                // Ends the most recently started span, not one named in spanObject. Any results
                // are added to it as string tags before it finishes.
                Span span = tracer.activeSpan();
                JSONObject results = spanObject.getJSONObject("results");
                if(results != null) {
                    Set<String> keySet = results.keySet();
                    for (String key : keySet) {
                        span.setTag(key, results.getString(key));
                    }
                }
                span.finish();
                scopes.pop().close();
            }
        });
        JSONObject ret = new JSONObject();
        ret.put("code","success");
        return ret;
    }

    @Override
    public void destroy() {}
}
