/*
 * Mutable pair of boxed doubles. The no-arg constructor leaves both null.
 */
package io.dcloud.feature.weex_amap.adapter;

public class PointD {
  public Double x;
  public Double y;
  public PointD() {

  }
  public PointD(double x, double y) {
    this.x = x;
    this.y = y;
  }
}
