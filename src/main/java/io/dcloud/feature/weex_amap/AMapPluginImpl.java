/*
 * Holds the application context in a static field that initPlugin sets; getAppContext returns null
 * until then.
 */
package io.dcloud.feature.weex_amap;

import android.app.Application;
import android.content.Context;

/**
 * The map and location plug-in: the application initialises it once, and its parts read the
 * application context from here.
 */
public class AMapPluginImpl {
    /**
     * Keeps the application context rather than the Application passed in, and keeps it for the
     * life of the process.
     */
    private static Context appContext;

    public static void initPlugin(Application application) {
        appContext = application.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
