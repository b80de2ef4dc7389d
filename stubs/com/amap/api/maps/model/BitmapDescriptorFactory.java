// Stand-in for the AMap map SDK's BitmapDescriptorFactory (the SDK's map engine is native code): icons
// from a bitmap or an image file; null when there is no image.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromPath(String path) {
        return fromBitmap(BitmapFactory.decodeFile(path));
    }
}
