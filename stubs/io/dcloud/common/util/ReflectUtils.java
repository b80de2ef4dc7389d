// Stand-in for the uni-app host's reflection helper: the running Application.
package io.dcloud.common.util;

import android.content.Context;

import io.dcloud.application.DCloudApplication;

public class ReflectUtils {
    public static Context getApplicationContext() {
        return DCloudApplication.getInstance();
    }
}
