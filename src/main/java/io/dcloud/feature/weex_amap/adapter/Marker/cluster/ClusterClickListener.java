/*
 * Callback that receives a tapped map marker and the cluster items grouped under it.
 */
package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

import com.amap.api.maps.model.Marker;

import java.util.List;

public interface ClusterClickListener {
    public void onClick(Marker marker, List<ClusterItem> clusterItemList);
}
