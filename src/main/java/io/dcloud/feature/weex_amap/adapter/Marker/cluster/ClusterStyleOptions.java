/*
 * Mutable style settings for cluster markers, filled in through a fluent builder that writes
 * straight into a single instance. Fields the builder never touches keep their declared defaults:
 * radius 10, textSize 15, and 0 for the colors and distances.
 */
package io.dcloud.feature.weex_amap.adapter.Marker.cluster;

import android.graphics.Color;

public class ClusterStyleOptions {
    public int radius = 10;
    public int circleColor;
    public int textSize = 15;
    public int textColor;
    public double clusterDistance;
    public double clusterDistancePxInMeters;

    /**
     * The shared default sets radius 40, cluster distance 20 and a fixed circle color; textColor
     * stays 0 and textSize keeps 15 because the builder leaves them unset.
     */
    public static ClusterStyleOptions DEFAULT = new ClusterStyleOptions.Builder().radius(40).clusterDistance(20).circleColor(Color.parseColor("#FF8C3F")).build();

    public static class Builder {
        ClusterStyleOptions clusterStyleOptions;

        public Builder() {
            clusterStyleOptions = new ClusterStyleOptions();
        }

        public Builder radius(int radius) {
            clusterStyleOptions.radius = radius;
            return this;
        }

        public Builder circleColor(int circleColor) {
            clusterStyleOptions.circleColor = circleColor;
            return this;
        }

        public Builder textColor(int textColor) {
            clusterStyleOptions.textColor = textColor;
            return this;
        }

        public Builder textSize(int textSize) {
            clusterStyleOptions.textSize = textSize;
            return this;
        }

        public Builder clusterDistance(double distance) {
            clusterStyleOptions.clusterDistance = distance;
            return this;
        }

        /**
         * Returns the same object the builder has been writing to, so builder calls made after
         * build still change it.
         */
        public ClusterStyleOptions build() {
            return clusterStyleOptions;
        }
    }

}
