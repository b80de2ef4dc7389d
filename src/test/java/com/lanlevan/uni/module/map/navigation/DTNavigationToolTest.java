/*
 * Drives openMapApplication the way JavaScript calls it and checks the map picker it opens. Each
 * test fakes which navigation packages are installed, lets the module start SelectMapActivity,
 * builds that activity from the captured intent, and checks which rows show. Tapping a row must
 * finish the picker and start a route intent whose URI carries the converted coordinates. The
 * destination numbers are the same GCJ-02 and BD-09 values GPSUtilTest asserts for this point, so
 * both tests must change together if the conversion does.
 */
package com.lanlevan.uni.module.map.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.lanlevan.uni.component.R;
import com.lanlevan.uni.module.map.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DTNavigationToolTest {

    /** Runs openMapApplication as JS calls it and opens the picker it starts, with the given apps installed. */
    private SelectMapActivity openPicker(String from, String... installed) {
        // Registering a PackageInfo with the shadow package manager is what makes the picker treat
        // an app as installed; with no arguments nothing is installed.
        for (String pkg : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        DTPandoraEntryActivity host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        DTNavigationTool tool = host.getUniSDKInstance().bindModule(new DTNavigationTool());
        // from is spliced into the JSON raw, so callers pass an object literal or the bare word
        // null, which parses to a JSON null.
        JSONObject result = tool.openMapApplication(JSONObject.parseObject(
                "{\"from\":" + from + ",\"to\":{\"lat\":39.908692,\"lng\":116.397477}}"));
        assertEquals("success", result.getString("code"));
        // The main looper's pending work is run before the started intent is read, so a start that
        // is posted rather than made inline is still seen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SelectMapActivity.class.getName(), intent.getComponent().getClassName());
        // The picker is built from the very intent the module sent, so whatever that intent
        // carries reaches the activity as it would in the app.
        return Robolectric.buildActivity(SelectMapActivity.class, intent).setup().get();
    }

    private static Uri tap(SelectMapActivity picker, int row) {
        picker.findViewById(row).performClick();
        // A row tap must close the picker as well as launch the app; the returned URI is the data
        // of the intent it started.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getNextStartedActivity().getData();
    }

    @Test
    public void pickerWithAmapOpensItsRouteFromStartToConvertedEnd() {
        SelectMapActivity picker = openPicker("{\"lat\":39.9,\"lng\":116.3}", MapUtil.PN_GAODE_MAP);
        LinearLayout gaode = picker.findViewById(R.id.ll_gaode);
        assertEquals(View.VISIBLE, gaode.getVisibility());
        assertEquals("高德地图", ((TextView) gaode.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_baidu).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_tengxun).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_null).getVisibility());

        // The start 39.9,116.3 in GCJ-02 is about 39.90126,116.30607; the destination is the
        // GCJ-02 value from GPSUtilTest.
        Uri route = tap(picker, R.id.ll_gaode);
        assertEquals("amapuri", route.getScheme());
        // Start and end are the WGS-84 points in GCJ-02.
        assertEquals(39.90126009494757, Double.parseDouble(route.getQueryParameter("slat")), 1e-9);
        assertEquals(116.30607290385822, Double.parseDouble(route.getQueryParameter("slon")), 1e-9);
        assertEquals(39.91009549393981, Double.parseDouble(route.getQueryParameter("dlat")), 1e-9);
        assertEquals(116.40372056710368, Double.parseDouble(route.getQueryParameter("dlon")), 1e-9);
    }

    @Test
    public void baiduRouteWithoutStartGoesToTheBd09End() {
        // A from of 0,0 counts as no start, so the route has no origin parameter; the two
        // installed apps get rows while the one not installed stays hidden.
        SelectMapActivity picker = openPicker("{\"lat\":0,\"lng\":0}", MapUtil.PN_BAIDU_MAP, MapUtil.PN_TENCENT_MAP);
        assertEquals(View.GONE, picker.findViewById(R.id.ll_gaode).getVisibility());
        Uri route = tap(picker, R.id.ll_baidu);
        assertNull(route.getQueryParameter("origin"));
        // The destination reads latlng:lat,lng|…; stripping the prefix and cutting at the first
        // bar leaves the BD-09 pair, the same numbers GPSUtilTest gets for this point.
        String[] end = route.getQueryParameter("destination").replace("latlng:", "").split("\\|")[0].split(",");
        assertEquals(39.91643482818266, Double.parseDouble(end[0]), 1e-9);
        assertEquals(116.41009355979178, Double.parseDouble(end[1]), 1e-9);
    }

    @Test
    public void withoutFromTheRouteStartsHere() {
        // A null from also drops the start, while the destination keeps its GCJ-02 latitude.
        Uri route = tap(openPicker("null", MapUtil.PN_GAODE_MAP), R.id.ll_gaode);
        assertNull(route.getQueryParameter("slat"));
        assertEquals(39.91009549393981, Double.parseDouble(route.getQueryParameter("dlat")), 1e-9);
    }

    @Test
    public void pickerWithoutMapAppsShowsTheEmptyNotice() {
        SelectMapActivity picker = openPicker("{\"lat\":39.9,\"lng\":116.3}");
        // With nothing installed only the empty notice shows, and since there is no row to tap the
        // picker stays open.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.ll_null).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_gaode).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_baidu).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_tengxun).getVisibility());
        assertFalse(picker.isFinishing());
    }
}
