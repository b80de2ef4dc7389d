// Stand-in for the MAN analytics SDK's page-view hit builder.
package com.alibaba.sdk.android.man;

public class MANPageHitBuilder extends MANHitBuilders.MANHitBuilder {
    public MANPageHitBuilder(String pageName) {
        hit.put("_page", pageName);
    }

    public MANPageHitBuilder setReferPage(String referPage) {
        hit.put("_refer", referPage);
        return this;
    }

    public MANPageHitBuilder setDurationOnPage(long duration) {
        hit.put("_duration", String.valueOf(duration));
        return this;
    }
}
