// Stand-in for the uni-app host's repackaged Universal Image Loader (com.nostra13.dcloudimageloader, not
// served): hands loads on to the served Universal Image Loader 1.9.5, set up with its defaults on first
// use, as the host sets it up at start.
package com.nostra13.dcloudimageloader.core;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.dcloudimageloader.core.assist.FailReason;
import com.nostra13.dcloudimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.dcloud.application.DCloudApplication;

public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // An instance that hasn't been set up gets the default configuration here; Universal Image
        // Loader's own loadImage throws IllegalStateException when init hasn't run.
        if (!loader.isInited()) loader.init(ImageLoaderConfiguration.createDefault(DCloudApplication.getInstance()));
        loader.loadImage(uri, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason(failReason));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        });
    }
}
