// Stand-in for the mPaaS scanner's error (the mPaaS scan SDK is not served): what went wrong.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanError {
    public final String message;

    public MPScanError(String message) {
        this.message = message;
    }
}
