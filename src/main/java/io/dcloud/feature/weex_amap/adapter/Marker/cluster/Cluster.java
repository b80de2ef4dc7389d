package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

/**
 * A group of nearby cluster items drawn as one marker; ClusterRender draws it and LruIdGen keys it.
 */
public class Cluster {
}
