// Stand-in for the Pgyer SDK (an app update service, not served): keeps the app id set by the app and,
// as the SDK finds the application on its own, reaches the running application through ActivityThread.
package com.pgyersdk;

import android.content.Context;

public class Pgyer {
    private static String appId;

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }

    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
