// Stand-in for the mPaaS scanner's brightness listener (the mPaaS scan SDK is not served): the mean
// luminance (0-255) of each preview frame.
package com.alipay.android.phone.scancode.export.listener;

public interface MPImageGrayListener {
    void onGetImageGray(int imageGray);
}
