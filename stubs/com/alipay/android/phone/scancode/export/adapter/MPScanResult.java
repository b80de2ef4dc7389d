// Stand-in for the mPaaS scanner's result (the mPaaS scan SDK is not served): the decoded text.
package com.alipay.android.phone.scancode.export.adapter;

public class MPScanResult {
    private final String text;

    public MPScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
