/*
 * Strategy that derives a string id for a given cluster.
 */
package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

public interface LruIdGen {
    public String lruIdGen(Cluster cluster);
}
