// Stand-in for the AliHa crash reporter SDK (a service, not served): keeps the plug-ins added, the
// config it was started with, the custom info and each reported error, so a caller can read them.
package com.alibaba.ha.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliHaAdapter {
    private static final AliHaAdapter INSTANCE = new AliHaAdapter();

    public final List<Plugin> plugins = new ArrayList<>();
    public AliHaConfig config;
    public final Map<String, String> customInfo = new HashMap<>();
    public final List<Throwable> errors = new ArrayList<>();

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public synchronized void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public synchronized void start(AliHaConfig config) {
        this.config = config;
    }

    public synchronized void addCustomInfo(String key, String value) {
        customInfo.put(key, value);
    }

    public synchronized void reportCustomError(Throwable error) {
        errors.add(error);
    }
}
