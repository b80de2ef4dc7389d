// Stand-in for the uni-app host's repackaged Universal Image Loader FailReason (not served): the served
// loader's reason for a failed load.
package com.nostra13.dcloudimageloader.core.assist;

public class FailReason extends com.nostra13.universalimageloader.core.assist.FailReason {
    public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        super(reason.getType(), reason.getCause());
    }
}
