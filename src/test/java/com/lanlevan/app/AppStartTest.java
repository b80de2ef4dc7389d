/*
 * Checks what the app does once it starts under Robolectric. The application's queued guard work
 * starts LocationService, which stores each GPS location it receives in the LocationMgr singleton.
 * The PandoraEntry launcher forwards to DTPandoraEntryActivity and starts LeoricService, while
 * opening DTPandoraEntryActivity directly starts no service. Each test clears the recorded service
 * starts and idles the main looper, so only starts caused by the step under test are read.
 */
package com.lanlevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.weex_amap.Module.location.AMapLocationProvider;
import io.dcloud.feature.weex_amap.Module.location.locationservice.LocationService;
import io.dcloud.feature.weex_amap.leoric.LeoricService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void guardWorkStartsTheLocationServiceWhichKeepsTheLatestFix() {
        App app = (App) RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Clearing before idling drops the starts made while the application was created, so the
        // intent read below can only come from work still queued on the main looper.
        shadowApp.clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowApp.getNextStartedService();
        assertNotNull("Guard's doWork starts the location service", started);
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        LocationManager lm = app.getSystemService(LocationManager.class);
        // The GPS provider is enabled before the service is created so that it can register for
        // updates; flags 0 and start id 1 make this its first start.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started);
        service.create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The simulated location reaches the listener through the main looper, so the looper is
        // idled before the singleton is read.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        AMapLocation kept = AMapLocationProvider.LocationMgr.getInstance().getMapLocation();
        assertEquals(31.23, kept.getLatitude(), 1e-9);
        assertEquals(121.47, kept.getLongitude(), 1e-9);
        service.destroy();
    }

    @Test
    public void hostLauncherOpensTheEntryActivityAndStartsLeoric() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Idling before clearing drains the services started by the application's own queued work,
        // so the next recorded start is the launcher's.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        PandoraEntry launcher = Robolectric.buildActivity(PandoraEntry.class).setup().get();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The forwarding intent is resolved through the package manager, so the check holds
        // whether the intent names the activity directly or matches it by filter.
        assertEquals(DTPandoraEntryActivity.class.getName(),
                app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LeoricService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void otherActivitiesDoNotStartLeoric() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(DTPandoraEntryActivity.class).setup();
        // Null means no service start was recorded after the clear.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
