// Stand-in for the uni-app host's logger: writes to Android's log while open.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static boolean open;

    public static void initLogger(Context context) {
    }

    public static void setOpen(boolean isOpen) {
        open = isOpen;
    }

    public static boolean isOpen() {
        return open;
    }

    public static void d(String tag, String msg) {
        if (open) Log.d(tag, msg);
    }
}
