/*
 * Posts runnables to the main thread through one handler created on the first call.
 */
package com.lanlevan;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    private static Handler mainHandler;

    private static void initCheck() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void runOnMain(Runnable runnable) {
        initCheck();
        // Returns at once; the runnable runs later on the main looper.
        mainHandler.post(runnable);
    }
}
