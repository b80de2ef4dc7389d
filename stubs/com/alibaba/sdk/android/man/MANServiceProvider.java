// Stand-in for the MAN mobile analytics SDK's service provider (an analytics service, not served):
// one service per process.
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANService SERVICE = new MANService();

    public static MANService getService() {
        return SERVICE;
    }
}
