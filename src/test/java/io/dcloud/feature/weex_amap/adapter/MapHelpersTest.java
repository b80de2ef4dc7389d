/*
 * Checks the map helper classes with fixed inputs whose answers can be worked by hand: geodesic
 * destinations, rectangles and centres from DCMapUtility, moves and scales from LatLngTransform,
 * extremes from MinMaxUtil, the bitmap cache, and how MapEventNotify fans events out. Most calls
 * are pure functions on LatLng, PointF and PointD. Only LatLngTransform.rotate is given a real
 * AMap, taken from a TextureMapView that is never laid out, while the other LatLngTransform calls
 * receive null for it.
 */
package io.dcloud.feature.weex_amap.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MultiPointItem;

import io.dcloud.feature.weex_amap.adapter.Marker.cluster.ClusterStyleOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapHelpersTest {
    /**
     * Start point for the geodesic checks, near 39.9° N, where a degree of longitude is shorter
     * than a degree of latitude.
     */
    private static final LatLng START = new LatLng(39.90923, 116.397428);

    @Test
    public void dcMapUtilityGivesDistancesRectanglesAndVincentyDestinations() {
        // Vincenty on WGS-84: 1000 m north is 1000 m over the meridian radius, 1000 m east over the
        // parallel's radius
        LatLng north = DCMapUtility.destinationVincenty(START, 0, 1000);
        // At this latitude 1000 m north is about 0.0090063 degrees, and a bearing of 0 must leave
        // longitude untouched to 1e-12.
        assertEquals(START.latitude + 0.0090063405, north.latitude, 1e-7);
        assertEquals(START.longitude, north.longitude, 1e-12);
        LatLng east = DCMapUtility.destinationVincenty(START, 90, 1000);
        // 1000 m east is about 0.0116950 degrees, while latitude is held only to 1e-6 rather than
        // exactly.
        assertEquals(START.longitude + 0.0116949737, east.longitude, 1e-7);
        assertEquals(START.latitude, east.latitude, 1e-6);
        // A zero distance returns a point equal to the start, whatever the bearing.
        assertEquals(START, DCMapUtility.destinationVincenty(START, 45, 0));

        // Taking the north point's latitude and the east point's longitude gives a point 1000 m
        // along each axis, which distanceXY splits back into x and y metres within 3 m.
        PointF xy = DCMapUtility.distanceXY(START, new LatLng(north.latitude, east.longitude));
        assertEquals(1000, xy.x, 3);
        assertEquals(1000, xy.y, 3);

        // b, d, a, c: south-east, south-west, north-west, north-east, 400 m wide and 200 m high
        List<LatLng> rect = DCMapUtility.getRectPointByCenter(START, 0, 400, 200);
        assertTrue(rect.get(0).latitude < START.latitude && rect.get(0).longitude > START.longitude);
        assertTrue(rect.get(1).latitude < START.latitude && rect.get(1).longitude < START.longitude);
        assertTrue(rect.get(2).latitude > START.latitude && rect.get(2).longitude < START.longitude);
        // Edge 0-1 is the 400 m width and edge 1-2 the 200 m height, each to within a metre.
        assertEquals(400, AMapUtils.calculateLineDistance(rect.get(0), rect.get(1)), 1);
        assertEquals(200, AMapUtils.calculateLineDistance(rect.get(1), rect.get(2)), 1);
        assertEquals(START.longitude, DCMapUtility.getCenterPoint(rect).longitude, 1e-9);
        // At bearing 90 the 400 m edge keeps its length but its two ends share a longitude, so the
        // rectangle has turned a quarter.
        List<LatLng> turned = DCMapUtility.getRectPointByCenter(START, 90, 400, 200);
        assertEquals(400, AMapUtils.calculateLineDistance(turned.get(0), turned.get(1)), 1);
        assertEquals(turned.get(0).longitude, turned.get(1).longitude, 1e-6);

        // the middle of the bounding box, not the average
        LatLng center = DCMapUtility.getCenterPoint(Arrays.asList(new LatLng(0, 0), new LatLng(0, 1), new LatLng(0, 10)));
        // For longitudes 0, 1 and 10 the box middle is 5, where the mean would be about 3.67.
        assertEquals(5, center.longitude, 0);
        // The Point form halves in integers: (1+4)/2 = 2 and (0+7)/2 = 3.
        assertEquals(new Point(2, 3), DCMapUtility.getCenterPoint(new Point(1, 0), new Point(4, 7)));
        // the square with diagonal A(0,0)-C(2,2) has its other corners at (0,2) and (2,0)
        List<PointD> square = DCMapUtility.createRect(new PointD(0, 0), new PointD(2, 2), 90);
        // Corners 1 and 3 having x values that sum to 2 and a zero dot product fits (0,2) and
        // (2,0).
        assertEquals(2, square.get(1).x + square.get(3).x, 1e-9);
        assertEquals(0, square.get(1).x * square.get(3).x + square.get(1).y * square.get(3).y, 1e-9);
        // for A(0,0) and C(6,2) every corner is a right angle
        List<PointD> r = DCMapUtility.createRect(new PointD(0, 0), new PointD(6, 2), 30);
        for (int i = 0; i < 4; i++) {
            PointD a = r.get(i), b = r.get((i + 1) % 4), c = r.get((i + 2) % 4);
            // The dot product of each pair of consecutive edges, taken round all four corners,
            // must be zero.
            assertEquals(0, (b.x - a.x) * (c.x - b.x) + (b.y - a.y) * (c.y - b.y), 1e-6);
        }

        // distance to the segment, and to its nearer end beyond it
        assertEquals(3, DCMapUtility.distanceBetweenPointAndLineFromPointAtoPointB(new PointF(2, 3), new PointF(0, 0), new PointF(4, 0)), 1e-6);
        // (7,4) lies beyond B(4,0), so the distance is to B: sqrt(3² + 4²) = 5, not the 4 to the
        // line.
        assertEquals(5, DCMapUtility.distanceBetweenPointAndLineFromPointAtoPointB(new PointF(7, 4), new PointF(0, 0), new PointF(4, 0)), 1e-6);
        // Dropping (1,5) onto the line through (0,0) and (2,0) lands at (1,0).
        PointD foot = DCMapUtility.getFootOfPerpendicular(new PointD(0, 0), new PointD(2, 0), new PointD(1, 5));
        assertEquals(1, foot.x, 1e-12);
        assertEquals(0, foot.y, 1e-12);

        PointD mercator = DCMapUtility.mercatorConvertion(new LatLng(0, 180));
        // Longitude 180 maps to half the equator on a sphere of radius 6378137 m: π × 6378137 ≈
        // 20037508.34.
        assertEquals(20037508.34, mercator.x, 0.01);
        // The LatLng and PointD overloads undo each other, so a round trip returns START to 1e-9.
        LatLng back = DCMapUtility.mercatorConvertion(DCMapUtility.mercatorConvertion(START));
        assertEquals(START.latitude, back.latitude, 1e-9);
        assertEquals(START.longitude, back.longitude, 1e-9);
    }

    @Test
    public void latLngTransformMovesAndScalesAndMinMaxUtilFindsExtremes() {
        List<LatLng> points = Arrays.asList(new LatLng(30, 120), new LatLng(31, 121));
        // move adds 0.5 to every latitude and -1 to every longitude; the map argument is null
        // here.
        List<LatLng> moved = LatLngTransform.move(null, points, 0.5, -1);
        assertEquals(new LatLng(30.5, 119), moved.get(0));
        assertEquals(new LatLng(31.5, 120), moved.get(1));
        // Scaling about (30,120) by 2 in latitude and 3 in longitude sends (31,121) to (30+2·1,
        // 120+3·1) = (32,123) and leaves the centre where it is.
        List<LatLng> scaled = LatLngTransform.scale(null, points, new LatLng(30, 120), 2, 3);
        assertEquals(new LatLng(32, 123), scaled.get(1));
        assertEquals(new LatLng(30, 120), scaled.get(0));
        List<LatLng> rect = LatLngTransform.scaleWithRectangle(null, new LatLng(31, 120), new LatLng(30, 122), 0);
        // The diagonal corners (31,120) and (30,122) at angle 0 expand to four corners in the
        // order north-west, north-east, south-east, south-west.
        assertEquals(Arrays.asList(new LatLng(31, 120), new LatLng(31, 122), new LatLng(30, 122), new LatLng(30, 120)), rect);
        // each point turns about the centre as the single-point rotate turns it
        AMap map = new TextureMapView(RuntimeEnvironment.getApplication()).getMap();
        List<LatLng> turned = LatLngTransform.rotate(map, points, points.get(0), 180);
        assertEquals(Arrays.asList(points.get(0), LatLngTransform.rotate(map, points.get(1), points.get(0), 180)), turned);
        // Half a turn about (30,120) sends (31,121) to (29,119).
        assertEquals(new LatLng(29, 119), turned.get(1));

        PointD[] d = {new PointD(3, -1), new PointD(-2, 4), new PointD(1, 1)};
        // Over (3,-1), (-2,4) and (1,1), x runs from -2 to 3 and y from -1 to 4; the PointF forms
        // do the same over their arguments.
        assertEquals(-2, MinMaxUtil.getMinXD(d), 0);
        assertEquals(3, MinMaxUtil.getMaxXD(d), 0);
        assertEquals(-1, MinMaxUtil.getMinYD(d), 0);
        assertEquals(4, MinMaxUtil.getMaxYD(d), 0);
        assertEquals(-2f, MinMaxUtil.getMinXF(new PointF(3, -1), new PointF(-2, 4)), 0);
        assertEquals(4f, MinMaxUtil.getMaxYF(new PointF(3, -1), new PointF(-2, 4)), 0);
        // Called with no points, the getters return these fixed values.
        assertEquals(Integer.MIN_VALUE, MinMaxUtil.getMinX());
        assertEquals(Integer.MAX_VALUE, MinMaxUtil.getMaxY());
        assertEquals(Double.MIN_VALUE, MinMaxUtil.getMinXD(), 0);
    }

    @Test
    public void bitmapCacheKeepsTheFirstBitmapUntilCleared() {
        BitmapLruCache cache = new BitmapLruCache();
        Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.addBitmapToMemoryCache("icon", first);
        // A second bitmap under the same key does not replace the first.
        cache.addBitmapToMemoryCache("icon", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertSame(first, cache.getBitmapFromMemCache("icon"));
        cache.clear();
        assertNull(cache.getBitmapFromMemCache("icon"));
        // The default cluster style's circleColor and radius of 40 are checked here as well.
        assertEquals(0xFFFF8C3F, ClusterStyleOptions.DEFAULT.circleColor);
        assertEquals(40, ClusterStyleOptions.DEFAULT.radius);
    }

    @Test
    public void mapEventNotifyCallsEveryListenerAndReportsWhetherAnyConsumed() {
        MapEventNotify notify = new MapEventNotify();
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // With no listeners a touch is not consumed.
        assertFalse(notify.onTouch(event));
        List<Object> calls = new ArrayList<>();
        // The first listener returns true from add and the second false, yet both run in the order
        // added, and onTouch reports true if any one consumed the event.
        notify.addMapTouchEventCallback(e -> calls.add("consumes"));
        notify.addMapTouchEventCallback(e -> !calls.add("passes"));
        assertTrue(notify.onTouch(event));
        assertEquals(Arrays.asList("consumes", "passes"), calls);

        MultiPointItem item = new MultiPointItem(START);
        notify.addOnMultiPointClickListener(i -> !calls.add(i));
        // A single listener returning false leaves the click unconsumed; once one returning true
        // is added both run, so the item is recorded three times in all.
        assertFalse(notify.onPointClick(item));
        notify.addOnMultiPointClickListener(i -> calls.add(i));
        assertTrue(notify.onPointClick(item));
        assertEquals(Arrays.asList("consumes", "passes", item, item, item), calls);
    }
}
