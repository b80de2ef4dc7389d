/*
 * Static helpers for AMap overlays. They convert between LatLng and screen pixels through the
 * map's current projection, so those results depend on the camera at call time. They also
 * translate, rotate or scale point sets directly in degree space, each returning new LatLng
 * objects.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LatLngTransform {
  /**
   * 经纬度点集 转换为屏幕 Point集合
   */
  public static float[] latLngListToPoints(AMap aMap,Collection<LatLng> latLngs) {
    // Output interleaves pixels as [x0, y0, x1, y1, ...] in the collection's iteration order, so
    // two points give length 4.
    float[] points = new float[latLngs.size() * 2];
    for (int i = 0; i < latLngs.size(); i++) {
      Point point = aMap.getProjection().toScreenLocation((LatLng) (latLngs.toArray())[i]);
      points[i * 2] = point.x;
      points[i * 2 + 1] = point.y;
    }
    return points;
  }

  public static List<LatLng> pointsToLatLngList(AMap aMap, float[] points) {
    List<LatLng> latLngList = new ArrayList<LatLng>(10);
    for (int i = 0; i < points.length / 2; i++) {
      // Pixels are truncated to int (10.9 becomes 10). An odd trailing value is ignored, since 5
      // floats give 5 / 2 = 2 points.
      Point point = new Point((int) points[i * 2], (int) points[i * 2 + 1]);
      latLngList.add(aMap.getProjection().fromScreenLocation(point));
    }
    return latLngList;
  }

  /**
   * 平移
   */
  public static List<LatLng> move(AMap aMap, Collection<LatLng> latLngs, double deltaLat, double deltaLng) {
    List<LatLng> newLatLngs = new ArrayList<>();
    // Shift is in raw degrees: (30, 120) with deltaLat 0.5 and deltaLng -1 becomes (30.5, 119),
    // with no wrapping or clamping.
    for (LatLng latLng : latLngs) {
      newLatLngs.add(new LatLng(
          latLng.latitude + deltaLat,
          latLng.longitude + deltaLng
      ));
    }
    return newLatLngs;
  }

  /**
   * 旋转 (绕 centerLatLng 旋转 rotate 度)
   */
  public static LatLng rotate(AMap aMap, LatLng latLng,LatLng centerLatLng,float rotate) {
    // Latitude is passed as x and longitude as y, so rotation happens in a flat degree plane, with
    // rotate in degrees.
    PointD rotatedPoint = pointRotate(rotate, new PointD(latLng.latitude, latLng.longitude), new PointD(centerLatLng.latitude, centerLatLng.longitude));
    return new LatLng(rotatedPoint.x.doubleValue(), rotatedPoint.y.doubleValue());
  }
  public static List<LatLng> rotate(AMap aMap, Collection<LatLng> latLngs,LatLng centerLatLng,float rotate) {
    List<LatLng> newLatLngs = new ArrayList<>();
    PointD originPoint = DCMapUtility.mercatorConvertion(centerLatLng);
    Point centerPoint = aMap.getProjection().toScreenLocation(centerLatLng);
    for (LatLng latLng : latLngs) {
      newLatLngs.add(rotate(aMap, latLng, centerLatLng, rotate));
    }

    return newLatLngs;
  }
  public static PointD pointRotate(double angle, PointD orig, PointD center) {
    // For angle 90, orig (1, 0) and center (0, 0), cos is 0 and sin is 1, giving (0, 1). Positive
    // angles turn x toward y.
    double rad = angle / 180 * Math.PI;
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);
    double x = (orig.x - center.x) * cos - (orig.y - center.y) * sin + center.x;
    double y = (orig.x - center.x) * sin + (orig.y - center.y) * cos + center.y;
    return new PointD(x, y);
  }
  /**
   * 缩放 (以 centerLatLng 为缩放中心)
   */
  public static List<LatLng> scale(AMap aMap,Collection<LatLng> latLngs, LatLng centerLatLng, float scaleLat, float scaleLng) {
    List<LatLng> newLatLngs = new ArrayList<>();
    for (LatLng latLng : latLngs) {
      // Offsets are scaled per axis. Center (30, 120), point (31, 121), scaleLat 2 and scaleLng
      // 0.5 give (32, 120.5).
      double offsetLat = latLng.latitude - centerLatLng.latitude;
      double offsetLng = latLng.longitude - centerLatLng.longitude;
      newLatLngs.add(new LatLng(
          centerLatLng.latitude + offsetLat * scaleLat,
          centerLatLng.longitude + offsetLng * scaleLng
      ));
    }
    return newLatLngs;
  }

  /**
   * 由两个对角点生成矩形的4个角点
   */
  public static List<LatLng> scaleWithRectangle(AMap aMap,LatLng leftTop,LatLng rightDown,float scale) {
    List<LatLng> newLatLngs = new ArrayList<>();
    LatLng leftTop1 = new LatLng(leftTop.latitude,leftTop.longitude);
    LatLng rightDown2 = new LatLng(rightDown.latitude,rightDown.longitude);
    LatLng leftDown3 = new LatLng(leftTop.latitude,rightDown.longitude);
    LatLng rightTop4 = new LatLng(rightDown.latitude,leftTop.longitude);

    // Corners go in ring order, so each consecutive pair shares a latitude or a longitude,
    // including the last back to the first.
    newLatLngs.add(leftTop1);
    newLatLngs.add(leftDown3);
    newLatLngs.add(rightDown2);
    newLatLngs.add(rightTop4);
    return newLatLngs;
  }
}
