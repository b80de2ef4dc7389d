/*
 * Geometry helpers for map overlays, working with latitude/longitude pairs, planar
 * PointF/PointD/Point values in which x holds latitude and y longitude when converted from a
 * LatLng, and projected metres. Planar routines such as vectors, dot products, point-to-segment
 * distance, perpendicular foot and a rectangle from its diagonal are written once on PointF or
 * PointD. The LatLng and Point overloads convert in, delegate and convert back, and the Point
 * versions truncate to int. Geodesic work uses AMapUtils distances or the Vincenty direct formula
 * with the ellipsoid fields at the top. All methods are static and share only those public fields
 * and two private factors.
 */
package io.dcloud.feature.weex_amap.adapter;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BaseOverlay;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DCMapUtility {

    /**
     * Semi-major axis in metres; together with b (semi-minor axis) and f (flattening) it is read
     * in the shown code only by destinationVincenty. These fields are public and not final, so
     * reassigning one changes every later destination result.
     */
    public static double EARTH_RADIUS = 6378137.0;
    public static double b = 6356752.3142;
    public static double f = 0.0033528106643315515;
    private static final String TAG = "DCMapUtility";


    /**
     * Returns the midpoint of the bounding box, not the mean of the points: (0,0), (0,0) and
     * (10,10) give (5,5), not about (3.3,3.3).
     */
    public static LatLng getCenterPoint(List<LatLng> points) {

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        LatLngBounds bounds = builder.build();

        double centerLat = (bounds.northeast.latitude + bounds.southwest.latitude) / 2;
        double centerLng = (bounds.northeast.longitude + bounds.southwest.longitude) / 2;

        return new LatLng(centerLat, centerLng);
    }

    /**
     * The same bounding-box midpoint as getCenterPoint, computed in double precision.
     */
    public static PointD getCenterPointD(PointD... points) {
        double minX = MinMaxUtil.getMinXD(points);
        double maxX = MinMaxUtil.getMaxXD(points);
        double minY = MinMaxUtil.getMinYD(points);
        double maxY = MinMaxUtil.getMaxYD(points);
        double centerX = (minX + maxX) / 2;
        double centerY = (minY + maxY) / 2;
        return new PointD(centerX, centerY);
    }

    public static PointF getCenterPointF(PointF... points) {
        float minX = MinMaxUtil.getMinXF(points);
        float maxX = MinMaxUtil.getMaxXF(points);
        float minY = MinMaxUtil.getMinYF(points);
        float maxY = MinMaxUtil.getMaxYF(points);
        float centerX = (minX + maxX) / 2;
        float centerY = (minY + maxY) / 2;
        return new PointF(centerX, centerY);
    }

    /**
     * Integer division truncates toward zero, so extremes 1 and 4 give 2, and -1 and -4 give -2.
     */
    public static Point getCenterPoint(Point... points) {

        int minX = MinMaxUtil.getMinX(points);
        int maxX = MinMaxUtil.getMaxX(points);
        int minY = MinMaxUtil.getMinY(points);
        int maxY = MinMaxUtil.getMaxY(points);
        int centerX = (minX + maxX) / 2;
        int centerY = (minY + maxY) / 2;
        return new Point(centerX, centerY);


    }

    /**
     * Fixed per-unit factors, applied to pl and pb respectively; the pixel-based methods first
     * multiply them by the map's metres-per-pixel scale.
     */
    private static final float lat_per = 1.1412555e-05f;

    private static final float lng_per = 8.993216e-06f;

    /**
     * getScalePerPixel is the map's metres per screen pixel at the current zoom, so the shift
     * grows as the map zooms out. pl moves latitude and pb moves longitude, and both are
     * subtracted, so positive paddings move the point south and west.
     */
    public static LatLng latLngWithPaddingPixel(AMap aMap, LatLng latLng, int pl, int pb) {
        float perPoint = aMap.getScalePerPixel();
        double padding_lat = latLng.latitude - ((pl * lat_per) * perPoint);
        double padding_lng = latLng.longitude - ((pb * lng_per) * perPoint);
        return new LatLng(padding_lat, padding_lng);
    }


    public static LatLng latLngWithPaddingMeters(LatLng latLng, double pl, double pb, PointF offsetPoint) {
        int opLat, opLng;
        // Only the signs of offsetPoint matter: x sets the latitude direction and y the longitude
        // direction. A zero component counts as negative, so an offset of (0,0) with positive pl
        // and pb moves the point south-west.
        if (offsetPoint.x > 0) {
            opLat = 1;
        } else {
            opLat = -1;
        }
        if (offsetPoint.y > 0) {
            opLng = 1;
        } else {
            opLng = -1;
        }
        double padding_lat = latLng.latitude + (pl * 1.1412555068091024e-05) * opLat;
        double padding_lng = latLng.longitude + (pb * 8.993216397357173e-06) * opLng;
        return new LatLng(padding_lat, padding_lng);
    }

    /**
     * The offsets are added with their own signs, so a negative pl or pb moves the point south or
     * west.
     */
    public static LatLng latLngWithPaddingMeters(LatLng latLng, double pl, double pb) {
        double padding_lat = latLng.latitude + (pl * 1.1412555068091024e-05);
        double padding_lng = latLng.longitude + (pb * 8.993216397357173e-06);
        return new LatLng(padding_lat, padding_lng);
    }

    /**
     * Builds a box centred on latLng that reaches the pixel-scaled padding each way, so it spans
     * twice the padding on each axis. The builder sorts the two corners into southwest and
     * northeast.
     */
    public static LatLngBounds boundsWithPadding(AMap aMap, LatLng latLng, int pl, int pb) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        float perPoint = aMap.getScalePerPixel();
        double paddingP_lat = (pl * lat_per) * perPoint;
        double paddingP_lng = (pb * lng_per) * perPoint;
        LatLng latLng1 = new LatLng(latLng.latitude - paddingP_lat, latLng.longitude - paddingP_lng);
        LatLng latLng2 = new LatLng(latLng.latitude + paddingP_lat, latLng.longitude + paddingP_lng);
        builder.include(latLng1);
        builder.include(latLng2);
        return builder.build();
    }

    /**
     * Builds the same box, but pl and pb are multiplied straight by the fixed factors with no map
     * scale, so the result does not change with zoom.
     */
    public static LatLngBounds boundsWithPaddingMeters(AMap aMap, LatLng latLng, int pl, int pb) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        double paddingPMeters_lat = (pl * lat_per);
        double paddingPMeters_lng = (pb * lng_per);
        LatLng latLng1 = new LatLng(latLng.latitude - paddingPMeters_lat, latLng.longitude - paddingPMeters_lng);
        LatLng latLng2 = new LatLng(latLng.latitude + paddingPMeters_lat, latLng.longitude + paddingPMeters_lng);
        builder.include(latLng1);
        builder.include(latLng2);
        return builder.build();
    }


    /**
     * Circles and polygons use the SDK's own containment test. Polylines are tested by planar
     * distance, with latitude as x and longitude as y narrowed to float, against four times
     * lineWidth in those same coordinate units. Any other overlay type returns false.
     */
    public static boolean isOverlayWithLineWidthContainsPoint(BaseOverlay overlay, double lineWidth, LatLng point) {
        if (overlay instanceof Circle) {
            return ((Circle) overlay).contains(point);
        }
        if (overlay instanceof Polygon) {
            return ((Polygon) overlay).contains(point);
        }
        if (overlay instanceof Polyline) {

            Polyline polyline = ((Polyline) overlay);
            PointF pointF = new PointF((float) point.latitude, (float) point.longitude);

            return isMAPolylineNearPointAtDistanceThreshold(polyline, pointF, lineWidth * 4);
        }
        return false;
    }

    /**
     * Treats each consecutive pair of vertices as a segment and returns true at the first one
     * whose distance is strictly below threshold. A polyline with fewer than two points never
     * enters the loop and returns false.
     */
    public static boolean isMAPolylineNearPointAtDistanceThreshold(Polyline polyline, PointF point, double threshold) {

        List<LatLng> pts = polyline.getPoints();

        for (int i = 1; i < pts.size(); i++) {
            LatLng p1 = pts.get(i - 1);
            LatLng p2 = pts.get(i);
            if (distanceBetweenPointAndLineFromPointAtoPointB(point, new PointF((float) p1.latitude, (float) p1.longitude), new PointF((float) p2.latitude, (float) p2.longitude)) < threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain Euclidean distance in the plane of the two points, with no earth curvature.
     */
    public static double distanceBetweenPointAtoPointB(PointF point1, PointF point2) {

        float x1, x2, y1, y2;
        x1 = point1.x;
        y1 = point1.y;
        x2 = point2.x;
        y2 = point2.y;

        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }


    /**
     * Measures the distance from P to segment AB, not to the infinite line through A and B.
     * Example: P=(1,1), A=(0,0), B=(2,0) gives AB·AP=2, r=2/4=0.5, foot offset (1,0), and distance
     * |(1,0)-(1,1)|=1.
     */
    public static double distanceBetweenPointAndLineFromPointAtoPointB(PointF p, PointF pA, PointF pB) {

        PointF ap = vectorFromPointToPoint(pA, p);   //向量AP
        PointF pb = vectorFromPointToPoint(p, pB);   //向量PB
        PointF ab = vectorFromPointToPoint(pA, pB);  //向量AB

        //AB与AP的点积
        double project = vectorAMutiplyVectorB(ab, ap);
        double ad;

        // A negative dot product means the angle at A is obtuse, so A is the nearest point of the
        // segment and the result is |AP|.
        if (project < 0) {
            ad = Math.sqrt(squareLengthOfVector(ap));
            return ad;
        } else {
            //b.AP点积AB>0,且其投影小于AB，则垂线段的长度小于点P到A和B的距离；
            double r = project / squareLengthOfVector(ab);
            // PB·AB below zero means P lies beyond B along AB, so B is the nearest point and the
            // result is |PB|.
            if (vectorAMutiplyVectorB(pb, ab) < 0) {
                ad = Math.sqrt(squareLengthOfVector(pb));
                return ad;
            } else {
                // r·AB is the foot of the perpendicular measured from A, and the gap between it
                // and AP is the perpendicular itself. When A equals B, r is 0/0, which is NaN, so
                // the result is NaN and any less-than test on it is false.
                PointF adV = new PointF((float) r * ab.x, (float) r * ab.y);
                ad = Math.sqrt(squareLengthOfVector(vectorFromPointToPoint(ap, adV)));
                return ad;
            }
        }
    }

    public static PointF vectorFromPointToPoint(PointF p1, PointF p2) {
        return new PointF(p2.x - p1.x, p2.y - p1.y);
    }

    /**
     * Latitude goes to x and longitude to y, matching the other LatLng-to-planar conversions here.
     */
    public static PointF vectorFromPointToPoint(LatLng p1, LatLng p2) {
        return new PointF((float) (p2.latitude - p1.latitude), (float) (p2.longitude - p1.longitude));
    }

    /**
     * The whole expression is evaluated in float and only then widened to double, so the result
     * has float precision.
     */
    public static double squareLengthOfVector(PointF v) {
        return v.x * v.x + v.y * v.y;
    }

    /**
     * Like squareLengthOfVector, this is computed in float before being widened.
     */
    public static double vectorAMutiplyVectorB(PointF a, PointF b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * intValue truncates each coordinate toward zero, so a foot at (2.9,-1.5) becomes (2,-1).
     */
    public static Point getFootOfPerpendicular(Point p, Point m0, Point m1) {
        PointD tmp = getFootOfPerpendicular(new PointD(p.x, p.y), new PointD(m0.x, m0.y), new PointD(m1.x, m1.y));
        return new Point(tmp.x.intValue(), tmp.y.intValue());
    }

    /**
     * Latitude travels as x and longitude as y through the planar routine, so degrees are treated
     * as flat coordinates.
     */
    public static LatLng getFootOfPerpendicular(LatLng p, LatLng m0, LatLng m1) {

        PointD tmp = getFootOfPerpendicular(new PointD(p.latitude, p.longitude), new PointD(m0.latitude, m0.longitude), new PointD(m1.latitude, m1.longitude));
        return new LatLng(tmp.x, tmp.y);
    }

    /**
     * Projects m1 onto the line through p and m0; the formulas expand p + ((m1-p)·d/|d|²)·d with d
     * = m0 - p. Example: p=(0,0), m0=(2,0), m1=(1,5) gives dx=2, dy=0, u=4 and foot (1,0).
     */
    public static PointD getFootOfPerpendicular(PointD p, PointD m0, PointD m1) {
        PointD foot = new PointD();
        double dx = (m0.x - p.x);
        double dy = (m0.y - p.y);
        double pX = p.x;
        double pY = p.y;
        double m0X = m0.x;
        double m0Y = m0.y;
        double m1X = m1.x;
        double m1Y = m1.y;
        double dx2 = Math.pow(dx, 2.0);
        double dy2 = Math.pow(dy, 2.0);
        double u = dx2 + dy2;

        // u is zero only when p and m0 coincide, leaving no line to project onto. In that case m1
        // itself is returned, the same object rather than a copy.
        if (u == 0) {
            foot = m1;
        } else {
            foot.x = (dx2 * m1X + dx * dy * m1Y - m0X * pY * dy + dy * (pX * m0Y)) / u;
            foot.y = (dy2 * m1Y + dx * dy * m1X - dx * (pX * m0Y) + dx * (m0X * pY)) / u;
        }

        return foot;
    }


    /**
     * Miller cylindrical projection on a sphere of radius 6381372 m. x grows east, from 0 at −180°
     * to 20047671.40 at 0°. y is 10023835.70 at the equator and grows southward.
     */
    public static PointD millierConvertion(LatLng point) {

        double lng = point.longitude * Math.PI / 180;
        double lat = Math.log(Math.tan((point.latitude) * Math.PI / 180 * 0.4 + Math.PI / 4)) * 5 / 4;
        double x = 20047671.395023607 + 6381372.0 * lng;
        double y = 10023835.697511803 - 4358189.433700784 * lat;

        return new PointD(x, y);
    }


    /**
     * Inverts the forward Miller projection above, so converting a LatLng there and back returns
     * it up to floating-point error.
     */
    public static LatLng millierConvertion(PointD millierPoint) {
        double lat = (Math.atan(Math.exp((10023835.697511803 - millierPoint.y) * 2.0 * 2.3 / 25059589.24377951)) - Math.PI / 4) * 180 / 1.2566370614359172;
        double lng = (millierPoint.x - 20047671.395023607) * 360 / 40095342.79004721;
        return new LatLng(lat, lng);
    }


    /**
     * Both Mercator conversions delegate to SphericalMercatorPosition and only pack or unpack its
     * x and y as a PointD.
     */
    public static PointD mercatorConvertion(LatLng point) {
        SphericalMercatorPosition mercatorPoint = SphericalMercatorPosition.convert(point);
        return new PointD(mercatorPoint.getX(), mercatorPoint.getY());
    }

    public static LatLng mercatorConvertion(PointD mercatorPoint) {

        SphericalMercatorPosition mercator = new SphericalMercatorPosition(mercatorPoint.x, mercatorPoint.y);

        return mercator.getPosition();


    }


    /**
     * Splits the offset between two points into metre distances on each axis. dX keeps point1's
     * longitude and moves to point2's latitude, so it is the north-south distance. dY is the
     * east-west distance measured along point1's latitude. Both are non-negative, so the direction
     * is lost.
     */
    public static PointF distanceXY(LatLng point1, LatLng point2) {
        LatLng bottomLeft = new LatLng(point2.latitude, point1.longitude);
        LatLng tr = new LatLng(point1.latitude, point2.longitude);

        float dX = AMapUtils.calculateLineDistance(point1, bottomLeft);
        float dY = AMapUtils.calculateLineDistance(point1, tr);
        return new PointF(dX, dY);
    }


    /**
     * Each corner from the double version is truncated toward zero by intValue.
     */
    public static ArrayList<Point> createRect(Point point1, Point point2, double verticalToB) {
        ArrayList<PointD> tmp = createRect(new PointD(point1.x, point1.y), new PointD(point2.x, point2.y), verticalToB);
        ArrayList<Point> ans = new ArrayList<Point>();

        ans.add(new Point(tmp.get(0).x.intValue(), tmp.get(0).y.intValue()));
        ans.add(new Point(tmp.get(1).x.intValue(), tmp.get(1).y.intValue()));
        ans.add(new Point(tmp.get(2).x.intValue(), tmp.get(2).y.intValue()));
        ans.add(new Point(tmp.get(3).x.intValue(), tmp.get(3).y.intValue()));
        return ans;
    }


    public static ArrayList<LatLng> createRect(LatLng point1, LatLng point2, double verticalToB) {   // 输入两个点，和需要创建矩形的角度，得到矩形的四个点
        ArrayList<PointD> tmp = createRect(new PointD(point1.latitude, point1.longitude), new PointD(point2.latitude, point2.longitude), verticalToB);
        ArrayList<LatLng> ans = new ArrayList<LatLng>();
        ans.add(new LatLng(tmp.get(0).x.doubleValue(), tmp.get(0).y.doubleValue()));
        ans.add(new LatLng(tmp.get(1).x.doubleValue(), tmp.get(1).y.doubleValue()));
        ans.add(new LatLng(tmp.get(2).x.doubleValue(), tmp.get(2).y.doubleValue()));
        ans.add(new LatLng(tmp.get(3).x.doubleValue(), tmp.get(3).y.doubleValue()));
        return ans;
    }


    /**
     * Treats pA and pC as opposite corners and places B and D on the circle whose diameter is AC,
     * so by Thales' theorem the angles at B and D are right and ABCD is a rectangle, returned in
     * perimeter order A, B, C, D. Example: A=(0,0), C=(2,0), verticalToB=45 gives an angle of
     * -45°, k1=-1, aA=2, bA=-4 and cC=1, so B≈(1.707107,-0.707107) and D≈(0.292893,0.707107).
     */
    public static ArrayList<PointD> createRect(PointD pA, PointD pC, double verticalToB) {   // 输入两个点，和需要创建矩形的角度，得到矩形的四个点
        double aA, bA, cC;
        PointD pO = new PointD((pA.x + pC.x) / 2, (pA.y + pC.y) / 2);
        double pOpA = Math.sqrt(Math.pow(pO.x - pA.x, 2) + Math.pow(pO.y - pA.y, 2));  // OA距离
        // After the next two lines, the angle is −(AC's angle + verticalToB) in degrees. Equal x
        // values make the slope infinite, and atan gives ±90°. Equal points give 0/0, and
        // roundHalfUp then throws on the resulting NaN.
        double angB = Math.atan((pC.y - pA.y) / (pC.x - pA.x)) * 180 / Math.PI + 180 + verticalToB;
        angB = 180 - angB;
        angB = angB * Math.PI / 180;
        // k1 is the slope of diagonal BD, which passes through the midpoint O.
        double k1 = Math.tan(angB);
        //(x-pO.x)^2+(y-pO.y)^2=OA^2    ---------② 计算点B

        aA = 1 + Math.pow(k1, 2);
        // y = pO.y - (pO.x - x) * k1 put into ②: aA * (x - pO.x)^2 = OA^2
        bA = -2 * pO.x * aA;
        // The constant term is rounded to nine decimal places before solving. Mathematically the
        // discriminant equals 4·aA·OA², so the two roots are pO.x ± OA/√aA.
        double tmp = Math.pow(pO.x, 2) * aA - Math.pow(pOpA, 2);
        tmp = roundHalfUp(tmp, 9);
        cC = tmp;
        // A negative discriminant gives NaN, which makes roundHalfUp throw.
        double x = (-bA + Math.sqrt(Math.pow(bA, 2) - 4 * aA * cC)) / (2 * aA);    // 一元二次方程的两个根分别对应点B和点D
        x = roundHalfUp(x, 9);
        double y = pO.y - (pO.x - x) * k1;
        y = roundHalfUp(y, 9);

        PointD pB = new PointD(x, y);

        // The minus root gives D, on the opposite side of O from B.
        double x2 = (-bA - Math.sqrt(Math.pow(bA, 2) - 4 * aA * cC)) / (2 * aA);

        x2 = roundHalfUp(x2, 9);
        double y2 = pO.y - (pO.x - x2) * k1;
        y2 = roundHalfUp(y2, 9);

        PointD pD = new PointD(x2, y2);
        // Every call logs all four corners at debug level.
        Log.d(TAG, String.format("A=(%f,%f)", pA.x, pA.y));
        Log.d(TAG, String.format("B=(%f,%f)", pB.x, pB.y));

        Log.d(TAG, String.format("C=(%f,%f)", pC.x, pC.y));
        Log.d(TAG, String.format("D=(%f,%f)", pD.x, pD.y));

        ArrayList<PointD> list = new ArrayList<>();
        list.add(pA);
        list.add(pB);
        list.add(pC);
        list.add(pD);
        return list;

    }

    /**
     * Rounds half-up to that many decimal places, so 2.5 with 0 gives 3. new BigDecimal(double) uses
     * the exact binary value, and NaN or infinity throws NumberFormatException.
     */
    public static double roundHalfUp(double d, int places) {
        BigDecimal bigDecimal = new BigDecimal(d);
        return bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * For vincenty destination calculation
     *
     * @param degrees to radians
     * @return rad
     */
    public static double rad(double degrees) {
        return degrees * Math.PI / 180;
    }

    /**
     * For vincenty destination calculation evhen LatLng point that's rad, need to convert back to deg
     *
     * @param rad to degrees
     * @return deg
     */
    public static double deg(double rad) {
        return rad * 180 / Math.PI;
    }


    /**
     * Vincenty's direct solution on the ellipsoid given by EARTH_RADIUS, b and f. heading is in
     * degrees clockwise from north, distance is in metres, and the result is in degrees.
     */
    public static LatLng destinationVincenty(LatLng startPoint, double heading, double distanceInMeters) {
        double lon1 = startPoint.longitude;
        double lat1 = startPoint.latitude;
        double alpha1 = rad(heading);
        double sinAlpha1 = Math.sin(alpha1);
        double cosAlpha1 = Math.cos(alpha1);
        // U1 is the reduced latitude, and sigma1 is the angular distance on the auxiliary sphere
        // from the equator to the start point along the path.
        double tanU1 = (1 - f) * Math.tan(rad(lat1));
        double cosU1 = 1 / Math.sqrt((1 + tanU1 * tanU1));
        double sinU1 = tanU1 * cosU1;
        double sigma1 = Math.atan2(tanU1, cosAlpha1);
        double sinAlpha = cosU1 * sinAlpha1;
        double sin2Alpha = sinAlpha * sinAlpha;
        double cos2Alpha = 1 - sin2Alpha;
        // uSq and the series A and B depend only on the path's azimuth at the equator, so they are
        // computed once before the loop.
        double uSq = cos2Alpha * (EARTH_RADIUS * EARTH_RADIUS - b * b) / (b * b);
        double A = 1 + (uSq / 16384f) * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = (uSq / 1024f) * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));

        double sigma = distanceInMeters / (b * A);
        double sigmaP = 2 * Math.PI;
        double cos2SigmaM = 0;
        double sinSigma = 0;
        double cosSigma = 0;

        // sigmaP starts at 2π so the body runs at least once. Each pass recomputes sigma from the
        // previous value until two successive values differ by at most 1e-12 radians, and there is
        // no cap on the number of passes.
        while (Math.abs(sigma - sigmaP) > 1e-12) {
            cos2SigmaM = Math.cos(2 * sigma1 + sigma);
            sinSigma = Math.sin(sigma);
            cosSigma = Math.cos(sigma);
            double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4d * (cosSigma *
                    (-1 + 2 * cos2SigmaM * cos2SigmaM) - (B / 6d) * cos2SigmaM * (-3 + 4
                    * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            sigmaP = sigma;
            sigma = distanceInMeters / (b * A) + deltaSigma;
        }

        double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        double lat2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                (1 - f) * Math.sqrt(sin2Alpha + tmp * tmp));
        double lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double C = (f / 16f) * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
        // final bearing, not used
        double revAz = Math.atan2(sinAlpha, -tmp);
        double L = lambda - (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        // The longitude is not wrapped, so a start near ±180° can return a value beyond that
        // range.
        double lon2 = (lon1 + deg(L));
        lat2 = deg(lat2);

        return new LatLng(lat2, lon2);
    }


    /**
     * @param center
     * @param angle  顺时针角度, 以正北为0°
     * @param wd     宽度 m
     * @param ht     高度 m
     * @return
     */
    public static List<LatLng> getRectPointByCenter(LatLng center, double angle, double wd, double ht) {
        // Each corner lies half a diagonal from the centre, at a bearing offset ±diagonalDegree
        // from east or west, where diagonalDegree is the diagonal's angle to the width axis.
        // Example: wd=ht=100 gives a half-diagonal of about 70.71 m and 45°, so with angle 0 the
        // points a, c, b and d lie at bearings 315, 45, 135 and 225.
        double diagonalLength = Math.sqrt(Math.pow(wd, 2) + Math.pow(ht, 2)) / 2;
        double hl = ht / 2;
        double diagonalDegree = Math.asin(hl / diagonalLength) * 180 / Math.PI;
        LatLng a = destinationVincenty(center, 270 + diagonalDegree + angle, diagonalLength);
        LatLng c = destinationVincenty(center, 90 - diagonalDegree + angle, diagonalLength);
        LatLng b = destinationVincenty(center, 90 + diagonalDegree + angle, diagonalLength);
        LatLng d = destinationVincenty(center, 270 - diagonalDegree + angle, diagonalLength);
        // The order b, d, a, c is south-east, south-west, north-west and north-east for angle 0,
        // which walks round the perimeter.
        List<LatLng> pointList = new ArrayList<>();
        pointList.add(b);
        pointList.add(d);
        pointList.add(a);
        pointList.add(c);
        return pointList;
    }


    /**
     * 求点到直线之间的距离
     */
    public static double getNearestDistance(LatLng pointA, LatLng pointB, LatLng pointC) {
        // The three side lengths feed Heron's formula, and the triangle's height over side AC,
        // 2·area/AC, is B's distance from the line through A and C. Example: AB=3, BC=4, AC=5
        // gives p=6, area=√(6·3·2·1)=6 and a distance of 12/5=2.4.
        double distanceA2B = AMapUtils.calculateLineDistance(pointA, pointB);//求A到B直线距离
        double distanceB2C = AMapUtils.calculateLineDistance(pointB, pointC);//求B到C直线距离
        double distanceA2C = AMapUtils.calculateLineDistance(pointA, pointC);//求A到C直线距离
        double p = (distanceA2B + distanceB2C + distanceA2C) / 2f;
        // Math.abs keeps a product that rounds slightly below zero for nearly collinear points
        // from making sqrt return NaN.
        double s = Math.sqrt(Math.abs(p * (p - distanceA2B) * (p - distanceB2C) * (p - distanceA2C)));
        // A zero area covers collinear points and A equal to C, and returns 0 without dividing by
        // AC.
        if (s != 0) {
            return s * 2 / distanceA2C;
        } else {
            return 0;
        }
    }

    /**
     * Takes the spherical cosine rule for the central angle c between the two points, then the
     * sine rule, sin(angle) = cos(lat_b)·sin(Δlng)/sin c, for the angle at A measured from north.
     * asin keeps the result within -90..90 degrees, so a bearing and its mirror across the
     * east-west line give the same value.
     */
    public static double gps2Degree(double lat_a, double lng_a, double lat_b, double lng_b) {

        double sina = Math.sin(lat_a * Math.PI / 180) * Math.sin(lat_b * Math.PI / 180);
        double cosa = Math.cos(lat_a * Math.PI / 180) * Math.cos(lat_b * Math.PI / 180);
        double cosb = Math.cos(lng_b * Math.PI / 180 - lng_a * Math.PI / 180);
        double cosc = sina + cosa * cosb;
        double sinc = Math.sqrt(1 - cosc * cosc);
        double sinB = Math.cos(lat_b * Math.PI / 180) * Math.sin(lng_b * Math.PI / 180 - lng_a * Math.PI / 180);
        double angle = Math.asin(sinB / sinc) * 180 / Math.PI;
        // NaN arises when the points coincide, because sinc is 0 and the ratio is 0/0, or when
        // rounding pushes the ratio past ±1. Either case returns 0.
        if (Double.isNaN(angle)) {
            angle = 0;
        }
        // Rounded half-up to two decimal places, the same way roundHalfUp does it.
        BigDecimal bigDecimal = new BigDecimal(angle);
        return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    }
}
