/*
 * Contract for a clusterable item: a string id plus the marker options that draw it.
 */
package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

import com.amap.api.maps.model.MarkerOptions;

public interface ClusterItem {
    public String getId();
    public MarkerOptions getMarkerOptions();
}
