/*
 * Runs the app inside Robolectric on a 360x640 dp xhdpi screen with native graphics, so views
 * really draw and screenshots hold pixels. start boots the application and drains the main looper,
 * then reports the tracer, the map plug-in and the logger. It then follows the chain of started
 * activities from PandoraEntry and screenshots each one. scanDemo builds ScanMainActivity, pulls
 * its camera out of CameraManager's singleton and feeds it a synthetic NV21 frame. Started
 * services and activities are read from Robolectric's shadow queues, and each read drains them, so
 * the order of the calls decides what each print sees.
 */
package com.lanlevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.HBuilder.UniPlugin.R;
import com.lanlevan.ScanMainActivity;
import com.lanlevan.component.qrcode.QRCode;
import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;

import io.dcloud.PandoraEntry;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.feature.weex_amap.AMapPluginImpl;
import io.opentracing.util.GlobalTracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app as Android does (README): boots the manifest's application, opens the launcher and
 * each activity it leads to, prints what App did and writes a screenshot of each screen; then opens
 * the camera scan demo and hands its camera a frame holding a QR code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The cast holds only if the manifest's application class is App; anything else fails here
        // with ClassCastException.
        App app = (App) RuntimeEnvironment.getApplication();
        // Runs everything the application posted to the main looper while it was created, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for at most 5 s (50 tries × 100 ms) and then goes on either way; the next line
        // prints whether registration happened.
        for (int i = 0; i < 50 && !GlobalTracer.isRegistered(); i++) Thread.sleep(100);
        System.out.println("App: tracer registered for " + app.getString(R.string.trace_end_point)
                + ": " + GlobalTracer.isRegistered());
        System.out.println("App: map plug-in initialised: " + (AMapPluginImpl.getAppContext() != null));
        System.out.println("App: logger open: " + Logger.isOpen());
        // Drains the started-service queue, so each service is printed once, under the label of
        // the first call after it was started.
        printStartedServices(app, "Guard doWork");

        // setup drives the activity through create, start and resume and makes it visible, so its
        // window is laid out before the loop.
        Activity activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        printStartedServices(app, "host entry created");
        // Each pass idles the looper so the screen settles and any start request is recorded,
        // screenshots it, then takes the next started intent; the loop ends at the first activity
        // that started none.
        while (activity != null) {
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(activity);
            // Each call consumes one recorded intent, and only that one is followed, so a screen
            // that starts several leads only to the first.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null : open(next);
        }
        scanDemo();
    }

    /** The camera scan demo: its screen, then a camera frame holding a QR code. */
    private static void scanDemo() throws Exception {
        // Robolectric's media player plays the scan beep only once it is given the sound's media info.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<ScanMainActivity> controller = Robolectric.buildActivity(ScanMainActivity.class).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The fake holder creates no surface by itself, so its callbacks are invoked by hand to
        // run whatever the activity does when its preview surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();

        // CameraSingle is a nested class, reached through reflection by its binary name; its
        // getInstance yields the object holding the camera used below.
        Object single = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                CameraManager.class.getClassLoader(), CameraManager.class.getName() + "$CameraSingle"), "getInstance");
        Camera camera = ReflectionHelpers.callInstanceMethod(single, "getCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full Y plane followed by chroma at half that size: for 640x480 that is
        // 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 255, so the area around the code reads as white luminance.
        Arrays.fill(nv21, (byte) 255);
        Bitmap qr = QRCode.generateBitmap("uni-plugin scan demo", 240, 240);
        // Centres the code; the preview must be at least 240 pixels each way, or the offsets go
        // negative and the writes leave the array.
        int left = (size.width - 240) / 2, top = (size.height - 240) / 2;
        for (int y = 0; y < 240; y++) {
            // Only the Y plane is written. Each value is the low byte of the ARGB pixel (its blue
            // channel), which for a black-and-white code is 0 or 255.
            for (int x = 0; x < 240; x++) nv21[(top + y) * size.width + left + x] = (byte) (qr.getPixel(x, y) & 0xff);
        }
        // Delivers the frame as if the camera had produced it, to whatever preview callback the
        // app set.
        shadowOf(camera).invokePreviewCallback(nv21);
        // Waits at most 5 s (500 × 10 ms), idling the looper each time so a toast posted from the
        // decoding side is shown and recorded.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Scan: camera frame with a QR code toasted: " + ShadowToast.getTextOfLatestToast());
        screenshot(controller.get());
        controller.pause().destroy();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Resolves the intent as the system would; an intent that matches no activity gives null
        // here and then a NullPointerException.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The resolved class must be on the classpath and must be an Activity, or forName or
        // asSubclass throws; the intent is passed along so the activity's getIntent sees its
        // extras.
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
        // A window that was never laid out has zero width, and a zero-size bitmap cannot be
        // created, so only the name and title are printed.
        if (decor.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        // Files are named by simple class name, so two screens of the same class write the same
        // file and the later one replaces the first.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: written " + png);
    }
}
