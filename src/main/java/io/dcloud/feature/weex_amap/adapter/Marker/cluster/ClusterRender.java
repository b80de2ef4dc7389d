/*
 * Renderer that takes style options and turns a cluster into the bitmap used for its marker icon.
 */
package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

import com.amap.api.maps.model.BitmapDescriptor;

public interface ClusterRender {
    void setStyleOptions(ClusterStyleOptions clusterStyleOptions);
    BitmapDescriptor getBitmapDescriptor(Cluster cluster);
}
