/*
 * Makes a JPEG thumbnail for a video and returns its location through the callback. thumbnail
 * resolves the JavaScript path to a file path and asks ThumbnailUtils for a micro-size frame. When
 * that yields nothing, it falls back to MediaMetadataRetriever. The bitmap is then written at
 * quality 80 under _doc/cache, with a name taken from the current time in milliseconds. The
 * callback gets code error when no frame can be read or the write throws, and otherwise code
 * success with the image file URI.
 */
package com.lanlevan.uni.module;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.util.FileUtil;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

public class ThumbnailModule extends UniSDKEngine.DestroyableUniModule {

    private static final String TAG = "ThumbnailModule";

    @UniJSMethod(uiThread = false)
    public void thumbnail(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "info()options:-->" + options.toString());
        String sourceUri = options.getString("path");
        // The URI adapter maps the app-relative path to a real URI, treated as a video, before it
        // is turned into a file path.
        Uri uri = mUniSDKInstance.getURIAdapter().rewrite(mWXSDKInstance, "video", Uri.parse(sourceUri));
        String path = FileUtil.getPathFromUri(mUniSDKInstance.getContext(), uri);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        // A zero height is treated like a missing frame, so the retriever gets a second try.
        if (bitmap == null || bitmap.getHeight() == 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mUniSDKInstance.getContext(), uri);
                // Asks for the frame at 1 microsecond, the start of the video; a bad data source
                // is only logged and leaves bitmap null.
                bitmap = retriever.getFrameAtTime(1);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (bitmap == null) {
            Log.d(TAG, "缩略图生成失败");
            JSONObject object = new JSONObject();
            object.put("code", "error");
            callback.invoke(object);
            return;
        }
        Log.d(TAG, "缩略图生成成功");
        // Example: a call at 12345 ms names the file _doc/cache/12345.jpg; two calls in the same
        // millisecond get the same name.
        String targetUri = String.format(Locale.getDefault(), "_doc/cache/%d.jpg", System.currentTimeMillis());
        Uri targetUriObj = mUniSDKInstance.getURIAdapter().rewrite(mWXSDKInstance, "image", Uri.parse(targetUri));
        String targetPath = FileUtil.getPathFromUri(mUniSDKInstance.getContext(), targetUriObj);
        String parent = new File(targetPath).getParent();
        // getParent is null only for a path with no parent directory, so this throws rather than
        // build a folder from null.
        Objects.requireNonNull(parent);
        File folder = new File(parent);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        FileOutputStream fos;
        try {
            File file = new File(targetPath);
            if (file.createNewFile()) {
                fos = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            Log.d(TAG, "缩略图文件保存成功:" + targetPath);
            JSONObject object = new JSONObject();
            object.put("path", FileUtil.getImageFileUri(mUniSDKInstance.getContext(), targetPath).toString());
            object.put("code", "success");
            callback.invoke(object);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "缩略图文件保存失败" + e.getMessage());
            JSONObject object = new JSONObject();
            object.put("code", "error");
            callback.invoke(object);
        } finally {
            // The bitmap is recycled after every outcome of the write, since it is never handed to
            // the caller.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public void destroy() {

    }
}
