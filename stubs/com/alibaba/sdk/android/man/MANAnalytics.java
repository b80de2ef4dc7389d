// Stand-in for the MAN mobile analytics SDK's client (a service, not served): keeps every value it
// is sent so a caller can read it; hits go to the default tracker.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

public class MANAnalytics {
    public Application application;
    public Context context;
    /** Null when init ran without a key and secret (the SDK then reads them from its own config). */
    public String appKey;
    public String appSecret;
    public String appVersion;
    public String channel;
    public boolean autoPageTrack = true;
    public boolean debug;
    public String userNick;
    public String userId;
    public String registeredUser;
    private final MANTracker tracker = new MANTracker();

    public void init(Application application, Context context) {
        init(application, context, null, null);
    }

    public void init(Application application, Context context, String appKey, String appSecret) {
        this.application = application;
        this.context = context;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void turnOffAutoPageTrack() {
        autoPageTrack = false;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void turnOnDebug() {
        debug = true;
    }

    public void updateUserAccount(String userNick, String userId) {
        this.userNick = userNick;
        this.userId = userId;
    }

    public void userRegister(String userNick) {
        registeredUser = userNick;
    }

    public MANTracker getDefaultTracker() {
        return tracker;
    }
}
