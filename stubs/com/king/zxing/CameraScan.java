// Stand-in for zxing-lite's CameraScan (this fork is not served; its CameraX base can't be had): the
// scanning camera's API and the result extra key.
package com.king.zxing;

import com.google.zxing.Result;
import com.king.zxing.analyze.MultiFormatAnalyzer;

public abstract class CameraScan {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    public interface OnScanResultCallback {
        /** Returns true when the result was consumed. */
        boolean onScanResultCallback(Result result);
    }

    public abstract CameraScan setAnalyzer(MultiFormatAnalyzer analyzer);

    public abstract CameraScan setOnScanResultCallback(OnScanResultCallback callback);

    public abstract void startCamera();

    public abstract void enableTorch(boolean torch);

    public abstract boolean isTorchEnabled();

    public abstract void release();
}
