// Stand-in for the AMap map SDK's MultiPointOverlay (the SDK's map engine is native code): many points
// drawn with one icon, the icon and anchor its options held when it was added; a tap on a point's icon
// goes to the map's point click listener.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public class MultiPointOverlay extends BaseOverlay {
    private final MultiPointOverlayOptions options;
    private List<MultiPointItem> items = new ArrayList<>();

    public MultiPointOverlay(AMap map, MultiPointOverlayOptions options) {
        super(map);
        this.options = new MultiPointOverlayOptions().icon(options.getIcon()).anchor(options.getAnchorU(), options.getAnchorV());
    }

    public MultiPointOverlayOptions getOptions() {
        return options;
    }

    public List<MultiPointItem> getItems() {
        return items;
    }

    public void setItems(List<MultiPointItem> items) {
        this.items = new ArrayList<>(items);
    }

    public void destroy() {
        items = new ArrayList<>();
    }
}
