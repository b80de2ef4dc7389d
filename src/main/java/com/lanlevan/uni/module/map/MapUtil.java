/*
 * Static helpers that check whether the three map apps named by the PN_ constants are installed,
 * convert points between the BD-09 and GCJ-02 coordinate systems, and launch those apps through
 * VIEW intents with app-specific URI schemes. Each navigation launcher builds a query string from
 * the end point, adds a start point only when the start latitude is non-zero, and pins the intent
 * to one package. openBaiDuNavi first shifts both points through gaoDeToBaidu, because its input
 * is in GCJ-02. The install checks and the launchers do not depend on each other;
 * SelectMapActivity calls the checks first to decide which launchers to offer.
 */
package com.lanlevan.uni.module.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

public class MapUtil {
    /**
     * BAIDU_PKG and GAODE_PKG hold the same package names as PN_BAIDU_MAP and PN_GAODE_MAP, and
     * the methods below use both sets, so a package name change must be made in both constants.
     */
    public static final String BAIDU_PKG = "com.baidu.BaiduMap";
    public static final String GAODE_PKG = "com.autonavi.minimap";

    public static final String PN_GAODE_MAP = "com.autonavi.minimap";
    public static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    public static final String PN_TENCENT_MAP = "com.tencent.map";

    public static final String STARTPLACE = "startplace";

    /**
     * Builds a navi URI from lat and lon as Java prints doubles and sends it only to the GAODE_PKG
     * app; nothing here catches the exception startActivity throws when no activity matches.
     */
    public static void openGaoDe(Context context, double lat, double lon) {
        Intent intent = new Intent("android.intent.action.VIEW",
                android.net.Uri.parse("androidamap://navi?sourceApplication=" + "你的APP名称" + "&lat=" + lat + "&lon=" + lon + "&dev=0"));
        intent.setPackage(GAODE_PKG);
        context.startActivity(intent);
    }

    public static void openBaidu(Context context, MarkerOptions markerOptions) {
        Intent intent = new Intent();

        //百度坐标是基于百度地图SDK的, 所以我们需要将高德的转化成百度坐标
        double[] bdPoint = GPSUtil.gcj02_To_Bd09(markerOptions.getPosition().latitude, markerOptions.getPosition().longitude);
        // bdPoint[0] and bdPoint[1] are written after "location=" in the order
        // GPSUtil.gcj02_To_Bd09 returns them, separated by a comma.
        intent.setData(Uri.parse("baidumap://map/geocoder?location=" + bdPoint[0] + "," + bdPoint[1]));
        context.startActivity(intent);
    }
    /**
     * 判断是否已安装高德地图客户端
     */
    public static boolean isGdMapInstalled(Context context) {
        return MapUtil.checkAppIsExist(context,PN_GAODE_MAP);
    }

    /**
     * 判断是否安装百度地图客户端
     */
    public static boolean isBaiduMapInstalled(Context context) {
        return MapUtil.checkAppIsExist(context,PN_BAIDU_MAP);
    }

    /**
     * 判断是否安装腾讯地图客户端
     */
    public static boolean isTencentMapInstalled(Context context) {
        return MapUtil.checkAppIsExist(context,PN_TENCENT_MAP);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; the catch
     * prints it and leaves pi null, so the result is false. Any other exception inside the try,
     * such as from a null context, also gives false.
     */
    public static boolean checkAppIsExist(Context context, String pkg){
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(pkg, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (pi!=null);
    }

    /**
     * 将百度坐标转换成高德坐标
     */
    public static double[] bdToGaoDe(double bd_lat, double bd_lon) {
        // Removes the fixed BD-09 offset (0.0065 of longitude, 0.006 of latitude), then undoes the
        // small radius and angle perturbations in polar form. The parameters come in (lat, lon)
        // order, but the result is {lon, lat}.
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * GPSUtil.x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * GPSUtil.x_pi);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lon, gg_lat};
    }

    /**
     * 将高德坐标转换成百度坐标
     */
    private static double[] gaoDeToBaidu(double gd_lon, double gd_lat) {
        // Forward counterpart of bdToGaoDe: it perturbs the radius and angle first and adds the
        // offsets last. It takes (lon, lat) and returns {lon, lat}, which is why openBaiDuNavi
        // reads index 1 as the latitude.
        double x = gd_lon, y = gd_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * GPSUtil.x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * GPSUtil.x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[]{bd_lon, bd_lat};
    }

    /**
     * 百度坐标系 (BD-09) 与 国测局坐标系 (GCJ-02)的转换
     */
    public static LatLng BD09ToGCJ02(LatLng bdLatLng) {
        // Uses the same arithmetic as bdToGaoDe but returns a LatLng, so callers cannot swap the
        // axes. It only approximately inverts GCJ02ToBD09, because the perturbations are evaluated
        // at the shifted BD-09 point and not at the original GCJ-02 point.
        double lonOffset = 0.0065D;
        double latOffset = 0.006D;
        double x = bdLatLng.longitude - lonOffset;
        double y = bdLatLng.latitude - latOffset;
        double z = Math.sqrt(x * x + y * y) - 2.0E-5D * Math.sin(y * GPSUtil.x_pi);
        double theta = Math.atan2(y, x) - 3.0E-6D * Math.cos(x * GPSUtil.x_pi);
        double gcjLat = z * Math.sin(theta);
        double gcjLng = z * Math.cos(theta);
        return new LatLng(gcjLat, gcjLng);
    }

    /**
     * 国测局坐标系 (GCJ-02) 与 百度坐标系 (BD-09) 的转换算法
     */
    public static LatLng GCJ02ToBD09(LatLng gcjLatLng) {
        // The point becomes polar (z, theta). Because sin and cos are bounded by 1, z changes by
        // at most 2e-5 and theta by at most 3e-6 radians before the 0.006 and 0.0065 offsets are
        // added back.
        double x = gcjLatLng.longitude;
        double y = gcjLatLng.latitude;
        double z = Math.sqrt(x * x + y * y) + 2.0E-5D * Math.sin(y * GPSUtil.x_pi);
        double theta = Math.atan2(y, x) + 3.0E-6D * Math.cos(x * GPSUtil.x_pi);
        double bdLat = z * Math.sin(theta) + 0.006D;
        double bdLng = z * Math.cos(theta) + 0.0065D;
        return new LatLng(bdLat, bdLng);
    }

    /**
     * 调起高德地图导航功能，如果没安装高德地图，会进入异常，可以在异常中处理，调起高德地图app的下载页面
     */
    public static boolean openGaoDeNavi(
            Context context,
            double startLatitude, double startLongitude, String sourceApplication,
            double endLatitude, double endLongitude, String appName
    ) {
        // ApplicationInfo.name is the class name of the manifest's Application, not the app label,
        // and it is appended to the URL as-is.
        String applicationName = context.getApplicationInfo().name;

        StringBuilder builder = new StringBuilder( "amapuri://route/plan?sourceApplication="+applicationName );

        // A start latitude of exactly 0 means there is no start point, and the s* parameters are
        // left out. Example: with start 0,0, end 39.9,116.4 and appName "", the URL continues
        // &dlat=39.9&dlon=116.4&dname=&dev=0&t=3.
        if (startLatitude != 0) {
            builder.append("&sname=")
                    .append(sourceApplication)
                    .append("&slat=")
                    .append(startLatitude)
                    .append("&slon=")
                    .append(startLongitude);
        }
        // The doubles go through Double.toString, so 39.9 stays "39.9", but a value below 0.001 in
        // magnitude, such as 0.0001, is written in exponent form as "1.0E-4".
        String url = builder.append("&dlat=")
                .append(endLatitude)
                .append("&dlon=")
                .append(endLongitude)
                .append("&dname=")
                .append(appName)
                .append("&dev=0")
                .append("&t=3") //导航方式
                .toString();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(GAODE_PKG);
        intent.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when the GAODE_PKG app is absent or
        // cannot handle the URI; catching it turns that case into false, which the caller can
        // report.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *  调起腾讯地图底部导航框
     * */
    public static boolean openTencentMap(Context context,
                                         double startLatitude,double startLongitude,String sourceApplication,
                                         double endLatitude,double endLongitude, String appName) {
        // Here the coordinates go in as "lat,lng" pairs in fromcoord and tocoord, with the same
        // zero-latitude rule for the start. Example: start 31.2,121.5 with sourceApplication ""
        // appends &from=&fromcoord=31.2,121.5.
        StringBuilder builder = new StringBuilder( "qqmap://map/routeplan?type=drive&policy=0&referer=exampleapp");
        if (startLatitude != 0) {
            builder.append("&from=")
                    .append(sourceApplication)
                    .append("&fromcoord=")
                    .append(startLatitude)
                    .append(",")
                    .append(startLongitude);
        }

        String url = builder.append("&to=")
                .append(appName)
                .append("&tocoord=")
                .append(endLatitude)
                .append(",")
                .append(endLongitude)
                .toString();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(PN_TENCENT_MAP);
        intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     *  调起百度地图底部导航框
     * */

    public static boolean openBaiDuNavi(Context context,
                                        double startLatitude,double startLongitude,String sourceApplication,
                                        double endLatitude,double endLongitude, String appName) {

        //> 高德地图转百度地图偏差
        double[] bdPoint = gaoDeToBaidu( endLongitude, endLatitude);
        // gaoDeToBaidu returns {lon, lat}, so index 1 becomes the latitude and index 0 the
        // longitude.
        endLatitude = bdPoint[1];
        endLongitude = bdPoint[0];

        // With a start point, the query reads
        // mode=driving&origin=latlng:lat,lng|name:...&destination=latlng:lat,lng|name:...
        StringBuilder builder = new StringBuilder( "baidumap://map/direction?mode=driving&");
        if (startLatitude != 0) {
            // The start is converted only inside this branch, so the zero test runs on the
            // unconverted GCJ-02 latitude.
            bdPoint = gaoDeToBaidu( startLongitude, startLatitude);
            startLatitude = bdPoint[1];
            startLongitude = bdPoint[0];
            builder.append("origin=latlng:")
                    .append(startLatitude)
                    .append(",")
                    .append(startLongitude)
                    .append("|name:")
                    .append(sourceApplication);
        }

        String url = builder.append("&destination=latlng:")
                .append(endLatitude)
                .append(",")
                .append(endLongitude)
                .append("|name:")
                .append(appName)
                .toString();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setPackage(PN_BAIDU_MAP);
        intent.setData(Uri.parse(url));
        // A failed launch, for example when the PN_BAIDU_MAP package is not installed, returns
        // false instead of throwing.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
