// Stand-in for the uni-app host's plug-in engine: the base class of the native modules.
package io.dcloud.feature.uniapp;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class UniSDKEngine {
    public abstract static class DestroyableUniModule {
        protected UniSDKInstance mUniSDKInstance;
        protected WXSDKInstance mWXSDKInstance;

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public abstract void destroy();
    }
}
