package com.lanlevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import io.dcloud.PandoraEntry;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.weex_amap.AMapPluginImpl;
import io.opentracing.util.GlobalTracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (README): boots the manifest's application, opens the launcher and
 * each activity it leads to, prints what App did and writes a screenshot of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && !GlobalTracer.isRegistered(); i++) Thread.sleep(100);
        System.out.println("App: tracer registered for " + app.getString(com.HBuilder.UniPlugin.R.string.trace_end_point)
                + ": " + GlobalTracer.isRegistered());
        System.out.println("App: map plug-in initialised: " + (AMapPluginImpl.getAppContext() != null));
        System.out.println("App: logger open: " + Logger.isOpen());
        printStartedServices(app, "Guard doWork");

        Activity activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        printStartedServices(app, "host entry created");
        while (activity != null) {
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : open(next);
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private static void printStartedServices(App app, String when) {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("App: " + when + " started service " + service.getComponent().getClassName());
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + " (title \"" + activity.getTitle() + "\")");
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: written " + png);
    }
}
