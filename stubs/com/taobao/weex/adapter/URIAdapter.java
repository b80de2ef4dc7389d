// Stand-in for the uni-app host's URI adapter: uni paths (_doc/, _www/, _downloads/, ...) become files
// under the app's private folder; file, content and http URIs and absolute paths stay as they are.
package com.taobao.weex.adapter;

import android.net.Uri;

import com.taobao.weex.WXSDKInstance;

import java.io.File;

public class URIAdapter {
    public Uri rewrite(WXSDKInstance instance, String type, Uri uri) {
        if (uri.getScheme() != null || uri.getPath() == null || uri.getPath().startsWith("/")) return uri;
        String path = uri.getPath();
        if (path.startsWith("_")) path = path.substring(1);
        return Uri.fromFile(new File(instance.getContext().getFilesDir(), path));
    }
}
