/*
 * Exercises the position watcher over Robolectric's fake location service. Each test sets the
 * permission grants and whether the GPS provider is on, starts watchPosition with a callback that
 * records every delivery in got, then feeds fixes through the shadow LocationManager and idles the
 * main looper so deliveries arrive. Success is code 0 with the fix in data; failure is code -1
 * with a message, returned from the call and also sent to the callback. The tests also cover the
 * retries the module makes when permission is granted later or GPS is switched on, and that
 * stopLocation and destroy end them.
 */
package io.dcloud.feature.weex_amap.Module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationMgrModuleTest {
    /**
     * The first two entries are the location permissions; tests use indexes 2 to 4 as the ones
     * that must not matter.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every payload the JSFunctions in these tests receive, in arrival order; fix clears it before
     * each fix.
     */
    private final List<JSONObject> got = new ArrayList<>();
    private ShadowLocationManager locations;
    private DTPandoraEntryActivity host;
    private LocationMgrModule module;

    @Before
    public void setUp() {
        // Keeping the shadow lets tests switch providers, feed fixes and read which requests are
        // registered.
        locations = shadowOf(app.getSystemService(LocationManager.class));
        host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        // Binding the module to the activity's instance gives it an activity to request
        // permissions from.
        module = host.getUniSDKInstance().bindModule(new LocationMgrModule());
    }

    private JSONObject watch() {
        return module.watchPosition(new JSONObject(), new JSFunction(data -> got.add((JSONObject) data)));
    }

    /** Feeds a GPS fix to the device after the update interval and returns the last delivery, or null. */
    private JSONObject fix(double lat, double lng) {
        // Advancing the clock two seconds before each fix keeps successive fixes out of one update
        // interval and runs any delayed work due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        got.clear();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(1700000000000L);
        // Stamping the fix with the current elapsed time keeps it from looking stale; the fixed
        // wall time is what assertFix expects back as time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Deliveries may be posted to the main looper, so it is drained before got is read; null
        // means the module sent nothing for this fix.
        shadowOf(Looper.getMainLooper()).idle();
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    private static void assertFix(JSONObject delivered, double lat, double lng) {
        assertEquals(0, delivered.getIntValue("code"));
        JSONObject data = delivered.getJSONObject("data");
        assertEquals(lat, data.getDoubleValue("latitude"), 1e-9);
        assertEquals(lng, data.getDoubleValue("longitude"), 1e-9);
        assertEquals(LocationManager.GPS_PROVIDER, data.getString("provider"));
        assertEquals(1700000000000L, data.getLongValue("time"));
    }

    private static void assertError(JSONObject delivered, String message) {
        assertEquals(-1, delivered.getIntValue("code"));
        assertEquals(message, delivered.getString("message"));
    }

    @Test
    public void watchPositionDeliversEachFixUntilStopped() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, watch().getIntValue("code"));

        assertFix(fix(31.23, 121.47), 31.23, 121.47);
        assertFix(fix(31.24, 121.48), 31.24, 121.48);

        // stopLocation is called with a null callback; after it a fix must reach no one.
        assertEquals(0, module.stopLocation(new JSONObject(), null).getIntValue("code"));
        assertEquals(null, fix(31.25, 121.49));
        // a provider switched afterwards does not start it again
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // No request remains on the GPS provider, so toggling it did not register the listener
        // again.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void onlyTheLocationPermissionsCountAndBelowTargetSdk23AllAreGranted() {
        // Storage and phone-state permissions are denied yet the watch starts, so only the two
        // location permissions are checked.
        shadowOf(app).denyPermissions(PERMISSIONS[2], PERMISSIONS[3], PERMISSIONS[4]);
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[1]);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, watch().getIntValue("code"));

        shadowOf(app).denyPermissions(PERMISSIONS);
        // With every permission denied, a target SDK of 22 still makes hasPermission pass, since
        // runtime permissions apply only from API 23.
        host.getApplicationInfo().targetSdkVersion = 22;
        assertEquals(0, module.hasPermission(new JSONObject()).getIntValue("code"));
    }

    @Test
    public void outsideAnActivityPermissionsAreJudgedByTheGrantAndWatchStarts() {
        // An instance built on the Application has no activity to ask from, so hasPermission can
        // only report the current grant.
        LocationMgrModule plain = new UniSDKInstance(app).bindModule(new LocationMgrModule());
        shadowOf(app).denyPermissions(PERMISSIONS);
        assertError(plain.hasPermission(new JSONObject()), "APP定位权限未开启");

        shadowOf(app).grantPermissions(PERMISSIONS);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(0, plain.watchPosition(new JSONObject(), new JSFunction(data -> got.add((JSONObject) data))).getIntValue("code"));
    }

    @Test
    public void requestPermissionsAnswersZeroWhenGranted() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertEquals(0, module.requestPermissions(new JSONObject()).getIntValue("code"));
    }

    @Test
    public void withoutPermissionWatchFailsAndAsksThenRetriesWhenGranted() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without permission the call fails at once, and the same error also reaches the callback
        // as its first delivery.
        assertEquals(-1, watch().getIntValue("code"));
        assertError(got.get(0), "APP定位权限未开启");
        assertError(module.hasPermission(new JSONObject()), "APP定位权限未开启");
        // The module then asks the host activity for permissions with request code 0, the code the
        // result below must carry.
        assertEquals(0, shadowOf(host).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every entry; forwarding
        // this result is what makes the module retry.
        host.onRequestPermissionsResult(0, PERMISSIONS, new int[PERMISSIONS.length]);
        // Half a second of looper time lets the retry run even if it is posted with a delay,
        // before a fix is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFix(fix(30.5, 114.3), 30.5, 114.3);
    }

    @Test
    public void withGpsOffWatchFailsThenTurningItOnRetriesUntilDestroyed() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(-1, watch().getIntValue("code"));
        // The callback and GPSEnable carry different messages for the same switched-off provider,
        // so each is checked on its own.
        assertError(got.get(0), "GPS定位服务未开启");
        assertError(module.GPSEnable(new JSONObject()), "定位服务未开启");

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning the provider on, with no new watch call, is enough for the module to start
        // listening.
        shadowOf(Looper.getMainLooper()).idle();
        assertFix(fix(22.54, 114.06), 22.54, 114.06);

        // After destroy, switching GPS off must send nothing, so the provider listener went away
        // with the module.
        module.destroy(new JSONObject(), null);
        got.clear();
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }
}
