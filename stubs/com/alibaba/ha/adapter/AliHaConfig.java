// Stand-in for the AliHa crash reporter SDK's start configuration: the fields its callers set.
package com.alibaba.ha.adapter;

import android.app.Application;
import android.content.Context;

public class AliHaConfig {
    public String appKey;
    public String appSecret;
    public String appVersion;
    public String channel;
    public String userNick;
    public boolean isAliyunos;
    public Application application;
    public Context context;
}
