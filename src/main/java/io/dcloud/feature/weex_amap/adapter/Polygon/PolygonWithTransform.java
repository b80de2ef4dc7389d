/*
 * Keeps one AMap polygon on a WXMapView in step with a JSON description, and lets it be moved,
 * scaled by a corner and rotated as a rectangle. addOrUpdateInMap must run first. It builds the
 * polygon from either a point list or a center with width, height and angle, then derives shared
 * state that move, scaleWithRectangle and rotate read and refresh: the center, angleOld, the four
 * named corners and the size in metres. Each transform replaces the points, re-derives the corners
 * through caliSize and relabels the optional size markers. clear removes the polygon and both
 * markers.
 */
package io.dcloud.feature.weex_amap.adapter.Polygon;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.utils.WXViewUtils;

import io.dcloud.feature.weex_amap.adapter.BitmapLruCache;
import io.dcloud.feature.weex_amap.adapter.DCMapUtility;
import io.dcloud.feature.weex_amap.adapter.LatLngTransform;
import io.dcloud.feature.weex_amap.adapter.MapResourceUtils;
import io.dcloud.feature.weex_amap.adapter.Marker.WXMarker;
import io.dcloud.feature.weex_amap.adapter.WXMapView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PolygonWithTransform {
    private static final String TAG="PolygonWithTransform";

    WXMapView mMap;
    JSONObject info;
    Polygon polygon;
    WXSDKInstance instance;
    /**
     * Centroid of the current points, refreshed after every change of points except rotate, which
     * pivots around it.
     */
    LatLng center;
    /**
     * Rectangle size in metres, set only by caliSize(true). It is kept across move and rotate so
     * that rotate can rebuild the same-sized rectangle.
     */
    double width;
    double height;
    /**
     * Rotation in degrees within [0, 360), taken from the points on add or update and overwritten
     * by rotate. caliSize uses it to choose the corner mapping, and scaleWithRectangle uses it as
     * the scaling angle.
     */
    double angleOld;

    public PolygonWithTransform(WXMapView mMap,WXSDKInstance instance, JSONObject info) {
        this.mMap = mMap;
        this.info=info;
        this.instance=instance;
    }
    /**
     * "showSize" is read after "drag", so it wins when both are present. When neither key is
     * present, showSize keeps its earlier value.
     */
    private void parseInfo() {
        if(info.containsKey("drag")){
            showSize=info.getBoolean("drag");
        }
        if(info.containsKey("showSize")){
            showSize=info.getBoolean("showSize");
        }
    }
    public Polygon polygon() {
        return polygon;
    }

    public String getId() {
        if(info.containsKey("polygonId")){
            return info.getString("polygonId");
        }
        return null;
    }

    /**
     * The map polygon is created only on the first successful call. Later calls copy every option
     * onto the existing polygon, so one instance is updated in place. If the options cannot be
     * built, nothing changes except the stored info.
     */
    public void addOrUpdateInMap(JSONObject info) {
        this.info = info;
        PolygonOptions options = createPolygonOptions(info);
        if(options==null){
            Log.e(TAG, "addOrUpdateInMap().createPolygonOptions执行失败:"+info.toString());
            return;
        }
        if(polygon==null){
            polygon=mMap.getMap().addPolygon(options);
        }
        if(polygon==null){
            Log.e(TAG, "addOrUpdateInMap().addPolygon执行失败:"+info.toString());
            return;
        }
            polygon.setFillColor(options.getFillColor());
            polygon.setPoints(options.getPoints());
            polygon.setStrokeColor(options.getStrokeColor());
            polygon.setStrokeWidth(options.getStrokeWidth());
            polygon.setHoleOptions(options.getHoleOptions());
            polygon.setVisible(options.isVisible());
            polygon.setZIndex(options.getZIndex());
            center= DCMapUtility.getCenterPoint(polygon.getPoints());
        // The angle must be read before caliSize, because the corner mapping there depends on
        // angleOld.
        angleOld=getAngle();
        parseInfo();
        caliSize(true);
        initSizeMarker();
    }

    /**
     * Measures the edge from the fourth point back to the first, always passing the lower-latitude
     * end first. Only four-point polygons are measured, and any other count yields 0. A raw result
     * of -30 becomes 330, and 45.126 rounds half-up to 45.13. The polygon must already exist.
     */
    public double getAngle(){
        double angle = 0.0;
        if (polygon.getPoints().size() == 4) {
            LatLng point1 = polygon.getPoints().get(3);
            LatLng point2 = polygon.getPoints().get(0);
            if (point1.latitude < point2.latitude) {
                angle = DCMapUtility.gps2Degree(point1.latitude,point1.longitude,point2.latitude, point2.longitude);
            } else {
                angle = DCMapUtility.gps2Degree(point2.latitude, point2.longitude,point1.latitude,point1.longitude);
            }
            Log.d(TAG, "矩形角度:"+angle);
            angle = angle < 0 ? 360 + angle : angle;
            angle=new BigDecimal(angle).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            Log.d(TAG, "矩形角度2:"+angle);
        }
        return angle;

    }

    WXMarker widthMarker;
    WXMarker heightMarker;
    boolean showSize=false;
    /**
     * Both markers are built together and are not clickable, with ids taken from getId plus a
     * suffix. A null id gives "null-size-width" through string concatenation. Turning showSize off
     * destroys them, and sizeMarkFlow then does nothing.
     */
    public void initSizeMarker(){
        if(showSize){
            if(widthMarker==null){
                widthMarker=new WXMarker(instance,new BitmapLruCache(),mMap,getId()+"-size-width");
                MarkerOptions markerOptions=new MarkerOptions();
                widthMarker.addOrUpdateInMap(markerOptions).setClickable(false);
            }
            if(heightMarker==null){
                heightMarker=new WXMarker(instance,new BitmapLruCache(),mMap,getId()+"-size-height");
                MarkerOptions markerOptions=new MarkerOptions();
                heightMarker.addOrUpdateInMap(markerOptions).setClickable(false);
            }
            sizeMarkFlow();
        }else{
            if(widthMarker!=null){
                widthMarker.destroy();
                widthMarker=null;
            }
            if(heightMarker!=null){
                heightMarker.destroy();
                heightMarker=null;
            }
        }
    }
    /**
     * Corners found by the last caliSize. They keep their old values if a later pass does not
     * reassign them.
     */
    LatLng topRight=null;
    LatLng bottomLeft=null;
    LatLng topLeft=null;
    LatLng bottomRight=null;

    /**
     * Builds bounds from the first four points, then names the corners. If any point sits exactly
     * on the northeast or southwest bounds corner, the corners come straight from the bounds.
     * Otherwise each corner is the point that reaches one extreme latitude or longitude, and
     * angleOld above 180 swaps which extreme gets which name. With isCali false, only the corners
     * are refreshed and width and height stay as they were.
     */
    public void caliSize(boolean isCali) {
        if (polygon==null) {
            return;
        }
        List<LatLng> points = polygon.getPoints();
        if (points.size()<4) {
             return;
        }
        LatLng point1 = points.get(0);
        LatLng point2= points.get(1);
        LatLng point3 = points.get(2);
        LatLng point4= points.get(3);

                LatLngBounds.Builder builder = LatLngBounds.builder();
                builder.include(point1);
                builder.include(point2);
                builder.include(point3);
                builder.include(point4);
                LatLngBounds bounds = builder.build();
            // a vertex lying on a bounds corner means the rectangle is axis-aligned
            boolean isParralet=false;
                for (LatLng point:points){
                    if(bounds.northeast.equals(point)||bounds.southwest.equals(point)){
                        isParralet=true;
                        break;
                    }
                }

                if(isParralet){
                    topRight=bounds.northeast;
                    bottomLeft=bounds.southwest;
                    bottomRight=new LatLng(bottomLeft.latitude,topRight.longitude);
                    topLeft=new LatLng(topRight.latitude,bottomLeft.longitude);
                }else{
                    if(angleOld>180){
                        for (LatLng point:points){
                            if(bounds.southwest.latitude==point.latitude){
                                topLeft=point;
                            }
                            if(bounds.northeast.longitude==point.longitude){
                                topRight=point;
                            }
                            if( bounds.northeast.latitude==point.latitude){
                                bottomRight=point;
                            }
                            if( bounds.southwest.longitude==point.longitude){
                                bottomLeft=point;
                            }
                        }
                    }else{
                        for (LatLng point:points){
                            if(bounds.southwest.latitude==point.latitude){
                                bottomLeft=point;
                            }
                            if(bounds.northeast.longitude==point.longitude){
                                topLeft=point;
                            }
                            if( bounds.northeast.latitude==point.latitude){
                                topRight=point;
                            }
                            if( bounds.southwest.longitude==point.longitude){
                                bottomRight=point;
                            }
                        }
                    }
                }
        if(isCali){
            // Distances are in metres: width along topRight to topLeft, height along topRight to
            // bottomRight.
            width = AMapUtils.calculateLineDistance(topRight, topLeft);
            height = AMapUtils.calculateLineDistance(topRight, bottomRight);
        }
    }
    public LatLng getCenterLatLng(){
        return center;
    }

    /**
     * A translation keeps the size, so caliSize runs with false and only the corners and center
     * move.
     */
    public void move(double deltaLat,double deltaLng){
        Log.d(TAG, String.format("move(%.8f,%.8f)",deltaLat,deltaLng));
        if(polygon==null){
            return;
        }

        List<LatLng> points=LatLngTransform.move(mMap.getMap(),polygon.getPoints(),deltaLat,deltaLng);
        polygon.setPoints(points);
        center=DCMapUtility.getCenterPoint(polygon.getPoints());
        caliSize(false);
        sizeMarkFlow();
    }

    /**
     * New points come from the dragged corner, its target and the stored angle, narrowed to float.
     * The size changes, so caliSize recomputes width and height.
     */
    public void scaleWithRectangle(LatLng cornerSelected, LatLng scaleTo) {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        if(polygon==null){
            return;
        }
        List<LatLng> points;

            points = LatLngTransform.scaleWithRectangle(mMap.getMap(),cornerSelected,scaleTo,(float)angleOld);
        polygon.setPoints(points);
        center=DCMapUtility.getCenterPoint(polygon.getPoints());
        // 缩放根据实时旋转角缩放
        caliSize(true);
        sizeMarkFlow();

    }

    /**
     * Both scale anchors are corners from the most recent caliSize, so they are only meaningful
     * after addOrUpdateInMap.
     */
    public LatLng scaleActionCenter() {
        if (polygon == null) {
            return null;
        }
        return topLeft;
    }
    public LatLng scaleTargetCenter() {
        if (polygon == null) {
            return null;
        }
        return bottomRight;
    }

    public void rotate(double rotate) {
        rotate(rotate, getCenterLatLng());
    }

    /**
     * angleOld is stored even when there is no polygon. The rectangle is rebuilt around the stored
     * center from width, height and the new angle, and caliSize(false) keeps the size unchanged.
     */
    public void rotate(double rotate, LatLng center) {
        Log.d(TAG, "polygonRotate():"+rotate);
        angleOld=rotate;
        if(polygon==null){
            return;
        }
        List<LatLng> latLngs=DCMapUtility.getRectPointByCenter(this.center,rotate,width,height);
        polygon.setPoints(latLngs);
        caliSize(false);
        sizeMarkFlow();
    }

    /**
     * Writes each point as "[longitude,latitude]," with longitude first and a trailing comma, then
     * logs and returns the same text.
     */
    private String printPoint( List<LatLng> latLngs){
        StringBuilder sb=new StringBuilder();
        for(LatLng latLng:latLngs) {
            sb.append("[");
            sb.append(latLng.longitude);
            sb.append(",");
            sb.append(latLng.latitude);
            sb.append("]");
            sb.append(",");
        }
        Log.d(TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Nulling the fields lets a later addOrUpdateInMap create a fresh polygon and fresh markers.
     */
    public void clear() {
        if(polygon!=null){
            polygon.remove();
            polygon=null;
        }
        if(widthMarker!=null){
            widthMarker.destroy();
            widthMarker=null;
        }
        if(heightMarker!=null){
            heightMarker.destroy();
            heightMarker=null;
        }
    }

    /**
     * The width label sits at the plain coordinate average of points one and two, and the height
     * label at that of points one and four. Each label shows the distance truncated to whole
     * metres, so 12.9 m reads "12m".
     */
    private void sizeMarkFlow() {
        if(widthMarker ==null||heightMarker ==null){
            return;
        }
        List<LatLng> points = polygon.getPoints();
        if(points.size()<4){
            return;
        }
        LatLng point1 = points.get(0);
        LatLng point2 = points.get(1);
        LatLng point3 = points.get(2);
        LatLng point4 = points.get(3);
        LatLng widthCenter = new LatLng((point1.latitude + point2.latitude) / 2, (point1.longitude + point2.longitude) / 2);
        int distance = (int) AMapUtils.calculateLineDistance(point1, point2);
        widthMarker.setPosition( widthCenter).setText(( distance) + "m",null,0);
        LatLng heightCenter = new LatLng((point1.latitude + point4.latitude) / 2, (point1.longitude + point4.longitude) / 2);
        int heightDistance = (int) AMapUtils.calculateLineDistance(point1, point4);
        heightMarker.setPosition( heightCenter).setText( (heightDistance) + "m",null,0);
    }

    /**
     * With null info this returns empty options rather than null. Null is returned only when no
     * points can be derived.
     */
    private PolygonOptions createPolygonOptions(JSONObject info){
        PolygonOptions options=new PolygonOptions();

        if(info!=null){
            List<LatLng> points=createPolygonPoints(info);
            if(points==null){
                return null;
            }
            options.addAll(points);
            if(info.containsKey("strokeWidth")){
                // The width is converted from the page's viewport units to device pixels using the
                // instance viewport width.
                options.strokeWidth(WXViewUtils.getRealSubPxByWidth(info.getFloatValue("strokeWidth"),instance.getInstanceViewPortWidth()));
            }
            if(info.containsKey("strokeColor")){
                options.strokeColor(MapResourceUtils.getColor((info.getString("strokeColor"))));
            }
            if(info.containsKey("fillColor")){
                options.fillColor(MapResourceUtils.getColor((info.getString("fillColor"))));
            }
            if(info.containsKey("zIndex")){
                options.zIndex(info.getFloat("zIndex"));
            }
        }
        return options;
    }

    /**
     * "points" takes precedence. Otherwise width, height and center are all required: width and
     * height are read as ints, and a missing angle reads as 0 with fastjson.
     */
    protected List<LatLng> createPolygonPoints(JSONObject info){
        if(info.containsKey("points")){
            return MapResourceUtils.getPoints(info);
        }else if(info.containsKey("width")&&info.containsKey("height")&&info.containsKey("center")){
            int width=info.getIntValue("width");
            int height=info.getIntValue("height");
            float angle=info.getFloatValue("angle");
            LatLng center= MapResourceUtils.crateLatLng(info.getJSONObject("center"));
            return DCMapUtility.getRectPointByCenter(center,angle,width,height);
        }else {
            return null;
        }
    }
}
