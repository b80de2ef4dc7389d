// Stand-in for the uni-app host's Weex instance (the host runtime is not served): one page's instance,
// bound to the host Activity; module and component events go to the listeners JS registered.
package com.taobao.weex;

import android.content.Context;
import android.net.Uri;

import com.taobao.weex.adapter.URIAdapter;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    private final Context context;
    private final Map<String, List<UniJSCallback>> listeners = new HashMap<>();
    private final URIAdapter uriAdapter = new URIAdapter();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** JS side: listens for a module's or component's event. */
    public void addEventListener(String type, UniJSCallback callback) {
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(callback);
    }

    public void fireModuleEvent(String type, Object module, Map<String, Object> params) {
        fireEvent(type, params);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        List<UniJSCallback> list = listeners.get(type);
        if (list == null) return;
        for (UniJSCallback callback : new ArrayList<>(list)) {
            callback.invokeAndKeepAlive(params);
        }
    }

    /** Width of the page in uni units: 750, as uni-app pages are laid out. */
    public int getInstanceViewPortWidth() {
        // The width is fixed here; Weex's own instance keeps a width that setInstanceViewPortWidth
        // can change and that only starts at 750.
        return 750;
    }

    public URIAdapter getURIAdapter() {
        return uriAdapter;
    }

    public Uri rewriteUri(Uri uri, String type) {
        return uriAdapter.rewrite(this, type, uri);
    }
}
