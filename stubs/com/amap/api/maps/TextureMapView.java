// Stand-in for the AMap map SDK's TextureMapView (the SDK's map engine is native code and can't draw
// here): the map's view; it owns the AMap and hands it the touches it gets.
package com.amap.api.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private final AMap map;

    public TextureMapView(Context context) {
        super(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        return true;
    }
}
