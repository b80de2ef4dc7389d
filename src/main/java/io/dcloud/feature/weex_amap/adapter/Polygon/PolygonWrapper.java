/*
 * Groups one main polygon with child polygons, padding rectangles and child markers, all built
 * from a JSON description, and moves, scales, rotates and recolors them as one shape. The
 * constructor only parses the JSON, and update only stores new JSON. Shapes reach the map only
 * when addOrUpdateInMap runs: it parses again, rebuilds every child and then applies the selection
 * colors. The drag, scale and rotate calls work the same way: each changes the main polygon first,
 * then every child polygon and padding rectangle, and then moves every child marker. Padding
 * rectangles keep a reference to the main polygon and take their size and center from it.
 */
package io.dcloud.feature.weex_amap.adapter.Polygon;

import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.weex_amap.adapter.BitmapLruCache;
import io.dcloud.feature.weex_amap.adapter.DCMapUtility;
import io.dcloud.feature.weex_amap.adapter.MapResourceUtils;
import io.dcloud.feature.weex_amap.adapter.Marker.MarkerWithTransform;
import io.dcloud.feature.weex_amap.adapter.Marker.WXMarker;
import io.dcloud.feature.weex_amap.adapter.WXMapView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolygonWrapper {
    private static final String TAG = "PolygonWrapper";
    JSONObject info;
    WXSDKInstance instance;
    private final BitmapLruCache bitmapLruCache;

    private PolygonWithTransform polygonMain;

    String polygonId;
    /**
     * The initial value never survives construction, because parseInfo always assigns this field,
     * either from strokeColorSelect or by copying strokeColorDefault, which may still be null.
     */
    String strokeColorSelect = "#333333"; //选中状态颜色
    /**
     * Stays null until a strokeColor key is seen; while null or empty, clearSelectState leaves the
     * stroke color unchanged.
     */
    String strokeColorDefault;//默认状态颜色
    String fillColorSelect = "#333333"; //选中状态颜色
    /**
     * Keeps this value when no fillColor key is ever supplied, so the unselected fill falls back
     * to it.
     */
    String fillColorDefault = "#333333";//默认状态颜色

    boolean dragAble = false;
    boolean selectedAble = false;
    boolean selected = false;
    boolean cancelSelectedAble = true;

    //子多边形
    CopyOnWriteArrayList<PolygonWithTransform> childPolygons = new CopyOnWriteArrayList<PolygonWithTransform>();
    //子多边形-padding
    CopyOnWriteArrayList<PolygonPadding> paddingPolygons = new CopyOnWriteArrayList<PolygonPadding>();

    /**
     * Copy-on-write lists iterate over a snapshot, so the move, scale and rotate loops are not
     * disturbed if a list is rebuilt meanwhile.
     */
    CopyOnWriteArrayList<MarkerWithTransform> childMarkers = new CopyOnWriteArrayList<MarkerWithTransform>();


    WXMapView mMap;
    // 是处在脏数据更新状态
    boolean inDirtyFlag = false;

    /**
     * Nothing is drawn here; addOrUpdateInMap must run before polygonMain exists, and until then
     * the transform methods have no main polygon to work on.
     */
    public PolygonWrapper(WXMapView map, WXSDKInstance instance, BitmapLruCache bitmapLruCache, JSONObject info) {
        mMap = map;
        this.info = info;
        this.instance = instance;
        this.bitmapLruCache = bitmapLruCache;
        parseInfo();
    }

    /**
     * Returns only the first padding rectangle when several exist, and otherwise the main polygon.
     */
    public PolygonWithTransform getPolygonContainer() {
        if (paddingPolygons.size() > 0) {
            return paddingPolygons.get(0);
        }
        return polygonMain;
    }

    public PolygonWithTransform getPolygonMain() {
        return polygonMain;
    }

    /**
     * The new JSON takes effect only on the next addOrUpdateInMap; flags whose keys are missing
     * from it keep their earlier values.
     */
    public void update(JSONObject info) {
        this.info = info;
    }

    /**
     * Selection colors are applied after initChild so that they land on the polygon it just
     * created or updated.
     */
    public void addOrUpdateInMap() {
        parseInfo();
        //更新内部数据
        initChild();
        //更新selected状态
        if (selected) {
            inSelectedState();
        } else {
            clearSelectState();
        }
    }

    /**
     * Every key is optional and a missing key leaves the current field unchanged, except the two
     * select colors, which fall back to the matching default color.
     */
    private void parseInfo() {

        // 可拖动
        if (info.containsKey("drag")) {
            dragAble = info.getBoolean("drag");
        }
        //可被选中
        if (info.containsKey("selectedAble")) {
            selectedAble = info.getBoolean("selectedAble");
        }

        if (info.containsKey("selected")) {
            selected = info.getBoolean("selected");
        }
        //默认状态线条颜色
        if (info.containsKey("strokeColor")) {
            strokeColorDefault = info.getString("strokeColor");
        }
        //选择状态线条颜色
        if (info.containsKey("strokeColorSelect")) {
            strokeColorSelect = info.getString("strokeColorSelect");
        } else {
            // For example, strokeColor "#FF0000" without strokeColorSelect makes the selected
            // stroke red as well, so selecting the polygon does not change its outline.
            strokeColorSelect = strokeColorDefault;
        }

        //是否可取消选择
        if (info.containsKey("cancelSelectedAble")) {
            cancelSelectedAble = info.getBoolean("cancelSelectedAble");
        }

        //默认状态填充颜色
        if (info.containsKey("fillColor")) {
            fillColorDefault = info.getString("fillColor");
        }
        //选择状态填充颜色
        if (info.containsKey("fillColorSelect")) {
            fillColorSelect = info.getString("fillColorSelect");

        } else {
            fillColorSelect = fillColorDefault;
        }

        //polygon唯一性判断
        this.polygonId = getId();

    }

    /**
     * Equality and hashCode use only polygonId, so two wrappers with the same id match even if the
     * rest of their JSON differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PolygonWrapper polygon = (PolygonWrapper) o;
        return Objects.equals(polygonId, polygon.polygonId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(polygonId);
    }

    public String getId() {
        // Without a polygonId key, the id is the JSON object's hash code written as a decimal
        // string.
        return info.containsKey("polygonId") ? info.getString("polygonId") : info.hashCode() + "";
    }

    private void initChild() {
        // The main polygon is created once and then reused, so updates go to the same map object.
        if (polygonMain == null) {
            polygonMain = new PolygonWithTransform(mMap, instance, info);
        }
        polygonMain.addOrUpdateInMap(info);

        // Every child is removed and rebuilt from the JSON on each update instead of being
        // compared with the old ones.
        clearChildren();
        //重新根据新数据更新所有子图形和marker
        if (info.containsKey("childPolygons")) {
            JSONArray jsonArray = info.getJSONArray("childPolygons");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PolygonWithTransform polygon = new PolygonWithTransform(mMap, instance, jsonObject);
                polygon.addOrUpdateInMap(jsonObject);
                childPolygons.add(polygon);
            }
        }
        if (info.containsKey("paddingPolygons")) {
            JSONArray jsonArray = info.getJSONArray("paddingPolygons");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Padding rectangles take polygonMain as their parent, so they must be built after
                // it is created or updated.
                PolygonPadding polygon = new PolygonPadding(this.polygonMain, jsonObject);
                polygon.addOrUpdateInMap(jsonObject);
                paddingPolygons.add(polygon);
            }
        }
        if (info.containsKey("childMarks")) {
            JSONArray jsonArray = info.getJSONArray("childMarks");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String markerId = jsonObject.getString("markerId");
                // getBooleanValue yields false when the key is absent, so a child marker is
                // clickable only if clickAble is explicitly true.
                boolean clickAble = jsonObject.getBooleanValue("clickAble");
                WXMarker marker = new WXMarker(instance, bitmapLruCache, mMap, markerId);
                Marker aMarker = marker.addOrUpdateInMap(jsonObject);
                if (aMarker != null) {
                    aMarker.setClickable(clickAble);
                    if (jsonObject.containsKey("positionIndex")) {
                        int positionIndex = jsonObject.getIntValue("positionIndex");
                        List<LatLng> points = getPolygonMain().polygon.getPoints();
                        // An index at or beyond the vertex count is ignored, and the marker keeps
                        // the position from its own JSON.
                        if (points != null && positionIndex < points.size()) {
                            aMarker.setPosition(points.get(positionIndex));
                        }
                    }
                    // A "scale" action is applied after positionIndex, so it overrides that index
                    // and puts the marker on the main polygon's bottomRight corner.
                    if (jsonObject.containsKey("action") && jsonObject.getString("action").equals("scale")) {
                        aMarker.setPosition(polygonMain.bottomRight);
                    }

                }
                childMarkers.add(new MarkerWithTransform(marker.getMarker(), jsonObject, mMap));
            }
        }

    }

    /**
     * Every rotation pivots on the main polygon's center, including rotations of children and
     * padding rectangles.
     */
    public LatLng rotateActionCenter() {
        return polygonMain.getCenterLatLng();
    }


    /**
     * selected is set before the null check, so a selection made before the polygon exists is
     * still applied by the next addOrUpdateInMap.
     */
    public void inSelectedState() {
        selected = true;
        if (polygonMain == null || polygonMain.polygon == null) {
            return;
        }
        if (!TextUtils.isEmpty(strokeColorSelect)) {
            polygonMain.polygon.setStrokeColor(MapResourceUtils.getColor(strokeColorSelect));
        }
        if (!TextUtils.isEmpty(fillColorSelect)) {
            polygonMain.polygon.setFillColor(MapResourceUtils.getColor(fillColorSelect));
        }

    }

    public void clearSelectState() {
        selected = false;
        if (polygonMain == null || polygonMain.polygon == null) {
            return;
        }
        if (!TextUtils.isEmpty(strokeColorDefault)) {
            polygonMain.polygon.setStrokeColor(MapResourceUtils.getColor(strokeColorDefault));
        }
        if (!TextUtils.isEmpty(fillColorDefault)) {
            polygonMain.polygon.setFillColor(MapResourceUtils.getColor(fillColorDefault));
        }
    }


    /**
     * Geographic position of the previous drag event; while it is null, an event only records its
     * position and moves nothing.
     */
    LatLng touchLatLngOld;

    /**
     * The touch point is converted to LatLng, and the difference from the previous event is added
     * to every shape. For example, a move from latitude 30.0000 to 30.0010 gives deltaLat 0.0010.
     * Child markers are not shifted by the delta; they are placed on the main polygon's
     * bottomRight corner again.
     */
    public void polygonMove(AMap aMap, MotionEvent motionEvent) {
        LatLng latLng = aMap.getProjection().fromScreenLocation(getPoint(motionEvent));
        double deltaLat = 0, deltaLon = 0;
        if (touchLatLngOld != null) {
            deltaLat = latLng.latitude - touchLatLngOld.latitude;
            deltaLon = latLng.longitude - touchLatLngOld.longitude;
        }
        touchLatLngOld = latLng;

        // A zero delta, such as on the first event, returns before any shape is touched.
        if (deltaLat == 0 && deltaLon == 0) {
            return;
        }
        polygonMain.move(deltaLat, deltaLon);
        for (PolygonWithTransform polygon :
                childPolygons) {
            polygon.move(deltaLat, deltaLon);
        }

        for (PolygonPadding polygon :
                paddingPolygons) {
            polygon.move(deltaLat, deltaLon);
        }
        for (MarkerWithTransform marker :
                childMarkers) {
            marker.getMarker().setPosition(getPolygonMain().bottomRight);
        }
    }


    /**
     * Returns false and changes nothing when there is no scale center, when either side would be
     * under 1 m, or when the touch is not south-east of the scale center; otherwise it resizes
     * every shape toward the touch point.
     */
    public boolean scaleWithRectangle(LatLng touchLatLng) {


        LatLng pointD = polygonMain.scaleActionCenter();
        if (pointD == null) {
            return false;
        }

        PointF distance = DCMapUtility.distanceXY(pointD, touchLatLng);

        Log.d(TAG, String.format("scaleWithRectangle final distance(%.8f,%.8f)", distance.x, distance.y));
        if (distance.x < 1f || distance.y < 1f) {// 矩形相邻边一旦小于1m即停止缩小
            return false;
        }
        // When the main polygon has an angle, polygonRotate runs with a zero step on all shapes,
        // and the scale center is then read again as pointB.
        if (polygonMain.angleOld != 0) {//就是绕着自己中心点旋转一下,
            polygonRotate(0);
        }
        LatLng pointB = polygonMain.scaleActionCenter();
        // The touch must have a lower latitude and a greater longitude than pointB. For example,
        // with pointB at (30.0, 120.0), a touch at (30.1, 120.2) fails because 30.1 >= 30.0.
        if (touchLatLng.latitude >= pointB.latitude || touchLatLng.longitude <= pointB.longitude) {
            //当主体polygon达到尺寸限制时 拖动点表现
            return false;
        }

        polygonMain.scaleWithRectangle(touchLatLng, pointB);
        for (PolygonWithTransform polygon :
                childPolygons) {
            // Each child uses the same touch point but its own scale center.
            polygon.scaleWithRectangle(touchLatLng, polygon.scaleActionCenter());
        }
        for (PolygonPadding polygon :
                paddingPolygons) {
            polygon.scaleWithRectangle(touchLatLng, polygon.scaleActionCenter());
        }

        for (MarkerWithTransform marker :
                childMarkers) {
            marker.getMarker().setPosition(getPolygonMain().bottomRight);
        }
        return true;

    }

    public void polygonRotate(double angleStep) {
        Log.d(TAG, "polygonRotate():" + angleStep);
        // The center is computed once, before the main polygon rotates, so every shape turns about
        // the same point.
        LatLng c = rotateActionCenter();
        Log.d(TAG, String.format("polygonRotate() center:[%.6f,%.6f]", c.latitude, c.longitude));
        polygonMain.rotate(angleStep, c);


        for (PolygonWithTransform polygon :
                childPolygons) {
            polygon.rotate(angleStep, c);
        }
        for (PolygonPadding polygon :
                paddingPolygons) {
            polygon.rotate(angleStep, c);
        }

        for (MarkerWithTransform marker :
                childMarkers) {
            // After a rotation, child markers sit on the main polygon's first vertex instead of
            // bottomRight.
            marker.getMarker().setPosition(getPolygonMain().polygon.getPoints().get(0));
        }
    }

    private Point getPoint(MotionEvent motionEvent) {
        // Touch coordinates are truncated to whole pixels before projection.
        return new Point((int) motionEvent.getX(), (int) motionEvent.getY());
    }

    /**
     * Children are cleared before the main polygon, and polygonMain is then nulled, so the next
     * addOrUpdateInMap builds a new main polygon.
     */
    public void clear() {
        clearChildren();
        if (polygonMain != null) {
            polygonMain.clear();//polygonMain已被被child引用了
            polygonMain = null;
        }
    }

    private void clearChildren() {
        for (PolygonWithTransform polygon :
                childPolygons) {
            polygon.clear();
        }
        childPolygons.clear();
        for (PolygonPadding polygon :
                paddingPolygons) {
            polygon.clear();
        }
        paddingPolygons.clear();
        for (MarkerWithTransform marker :
                childMarkers) {

            marker.remove();
        }
        childMarkers.clear();

    }

    /**
     * A rectangle around a parent polygon, enlarged on each side by a padding value, sharing the
     * parent's center and angle.
     */
    public static class PolygonPadding extends PolygonWithTransform {
        PolygonWithTransform polygonParent;
        int paddingValueX;
        int paddingValueY;

        public PolygonPadding(PolygonWithTransform polygonParent, JSONObject jsonObject) {
            super(polygonParent.mMap, polygonParent.instance, jsonObject);
            this.polygonParent = polygonParent;
            this.paddingValueX = jsonObject.getIntValue("paddingX");
            this.paddingValueY = jsonObject.getIntValue("paddingY");
            this.angleOld = polygonParent.angleOld;
        }

        protected List<LatLng> createPolygonPoints(JSONObject jsonObject) {
            // The padding is added on both sides: a parent width of 100 with paddingX 10 gives a
            // width of 120.
            width = polygonParent.width + paddingValueX * 2;
            height = polygonParent.height + paddingValueY * 2;
            return DCMapUtility.getRectPointByCenter(polygonParent.center, this.angleOld, width, height);
        }

        @Override
        public double getAngle() {
            return polygonParent.getAngle();
        }

        @Override
        public void scaleWithRectangle(LatLng endPoint, LatLng drawPoint) {
            if (polygon == null) {
                return;
            }
            this.angleOld = 0;
            polygon.setPoints(createPolygonPoints(info));
            //更新宽高
            caliSize(true);
            //每次重新设置会重算中心点 然后要主动更新一下
            center = DCMapUtility.getCenterPoint(polygon.getPoints());
        }
    }

}
