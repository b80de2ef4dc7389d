/*
 * Drives ScanMainActivity under Robolectric with a fake camera. Helpers open the page with a
 * torch-capable camera, hand it the surface, and build NV21 frames holding a generated QR code.
 * Those frames are pushed through the camera's preview callback while the main looper is pumped
 * until the decode result arrives. The tests check decoding and continued scanning, a failed
 * camera start, the beep player's release, the torch switch, the IData path without a camera, and
 * the permission dialog.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.HBuilder.UniPlugin.R;
import com.lanlevan.component.qrcode.QRCode;
import com.lanlevan.component.qrcode.ScanFactor;
import com.lanlevan.component.qrcode.core.camera.zxing.camera.CameraManager;
import com.lanlevan.component.qrcode.core.idata.IDataScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * At xhdpi (2 pixels per dp) this is a 720×1280-pixel screen, the size the 640×480 preview choice
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanMainActivityTest {
    private static final int W = 640, H = 480; // the camera's preview size chosen for a 720x1280 screen

    private ActivityController<ScanMainActivity> controller;

    /** IDataScan is a process-wide singleton; Robolectric's media player needs the beep's media info. */
    @Before
    public void freshProcess() {
        // Clearing the static field makes each test build a new IDataScan instead of reusing one
        // from an earlier test.
        ReflectionHelpers.setStaticField(IDataScan.class, "instance", null);
        // Every data source gets a default MediaInfo, which lets the beep's player be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void close() {
        if (controller != null) controller.pause().destroy();
    }

    /** Opens the page with a camera that has a torch, and gives it its surface. */
    private ScanMainActivity open() {
        // Flash modes are set on a camera opened and released before the page starts, so the
        // camera the page opens later reports torch support.
        Camera preset = Camera.open();
        ((ShadowCamera.ShadowParameters) Shadow.extract(preset.getParameters()))
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        preset.release();
        controller = Robolectric.buildActivity(ScanMainActivity.class).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so each registered callback is told
        // directly, and that is what starts the page's camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller.get();
    }

    private static Camera camera() {
        // CameraSingle is a nested class reached by reflection; its getCamera is null when the
        // page opened no camera.
        Object single = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(CameraManager.class.getClassLoader(), CameraManager.class.getName() + "$CameraSingle"),
                "getInstance");
        return ReflectionHelpers.callInstanceMethod(single, "getCamera");
    }

    /** An NV21 landscape frame, white, with the QR code of text (if any) in its middle. */
    private static byte[] frame(String text) {
        // NV21 is a W×H luma plane followed by half as many interleaved chroma bytes: 640×480
        // gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Luma 255 is white and chroma 128 is neutral, so the frame has no colour.
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (text != null) {
            // The 240-pixel code is centred, in columns 200 to 439, since (640 − 240) / 2 = 200,
            // and in rows 120 to 359; the low (blue) byte of each pixel serves as its luma.
            Bitmap qr = QRCode.generateBitmap(text, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    nv21[(120 + y) * W + 200 + x] = (byte) (qr.getPixel(x, y) & 0xff);
                }
            }
        }
        return nv21;
    }

    /** Hands the frame to the camera's preview callback and waits for the decode thread's answer. */
    private void feed(byte[] frame, ImageView cropView, int toasts) throws InterruptedException {
        // Clearing the crop view first lets the wait loop tell a new answer from the previous one.
        cropView.setImageDrawable(null);
        shadowOf(camera()).invokePreviewCallback(frame);
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds, idling the main looper so results posted from the decode thread
        // are delivered.
        while (cropView.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast count runs over the whole test, so the second feed expects 2.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aFrameWithAQrCodeIsToastedAndItsCropShownThenScanningGoesOn() throws Exception {
        ScanMainActivity activity = open();
        ImageView cropView = activity.findViewById(R.id.cropImageView);

        feed(frame("https://example.com/scan?id=42"), cropView, 1);
        assertEquals("https://example.com/scan?id=42", ShadowToast.getTextOfLatestToast());
        Bitmap crop = ((BitmapDrawable) cropView.getDrawable()).getBitmap();
        assertTrue(crop.getWidth() > 240 && crop.getHeight() > 240);

        // Advancing the main looper's clock by a second runs whatever was delayed after the first
        // result, so the page takes the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        feed(frame("second"), cropView, 2);
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFrameWithoutACodeShowsItsCropAndAsksForTheNextFrame() throws Exception {
        ScanMainActivity activity = open();
        ImageView cropView = activity.findViewById(R.id.cropImageView);

        feed(frame(null), cropView, 0);
        assertTrue(cropView.getDrawable() instanceof BitmapDrawable);
        // Decoding the next frame shows the page asked for another frame after the empty one.
        feed(frame("next"), cropView, 1);
        assertEquals("next", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPlanarYuvAFrameWithoutACodeStillAsksForTheNextFrame() throws Exception {
        Camera preset = Camera.open();
        // Setting RGB_565 on a camera opened before the page gives the page a preview format that
        // is not planar YUV.
        preset.getParameters().setPreviewFormat(ImageFormat.RGB_565);
        preset.release();
        open();
        shadowOf(camera()).invokePreviewCallback(frame(null));
        byte[] next = frame("next");
        // Which frame the page takes is not known, so the code frame is fed again on every pass
        // until a toast appears or 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000;
             ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(camera()).invokePreviewCallback(next);
        }
        assertEquals("next", ShadowToast.getTextOfLatestToast());
    }

    /** A camera whose preview cannot start. */
    @Implements(Camera.class)
    public static class ShadowFailingCamera extends ShadowCamera {
        /**
         * Throwing from startPreview makes the preview start fail while Camera.open still
         * succeeds.
         */
        @Implementation
        protected void startPreview() {
            throw new RuntimeException("startPreview failed");
        }
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void aCameraThatFailedToOpenCanStillBeClosedFromAnotherThread() throws Exception {
        open();
        assertEquals("相机打开失败,请检查摄像头权限是否开启", ShadowToast.getTextOfLatestToast());
        // closeDriver runs on a second thread; as a daemon, a hung thread cannot hold the test
        // JVM, and a thread still alive after 5 seconds fails the test.
        Thread other = new Thread(() -> CameraManager.create(RuntimeEnvironment.getApplication()).closeDriver());
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    public void theScanBeepPlaysOnceTheScreenIsUpAndItsPlayerIsReleasedAtDestroy() {
        // scanFactor, soundPlay and mediaPlayer are private fields read by reflection.
        ScanFactor factor = ReflectionHelpers.getField(open(), "scanFactor");
        factor.playBeepSound();
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(factor.getQRCamera(), "soundPlay"), "mediaPlayer");
        assertTrue(player != null && player.isPlaying());
        // Closing here and nulling controller keeps @After from destroying the page twice; a
        // player in state END has been released.
        close();
        controller = null;
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theLightSwitchTurnsTheTorchOnAndOff() {
        ScanMainActivity activity = open();
        View lightLayout = activity.findViewById(R.id.lightLayout);
        // The torch starts off, and each click on the light switch toggles it.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

        lightLayout.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        lightLayout.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void anIDataDeviceShowsTheIDataViewsAndOpensNoCamera() {
        // Setting the manufacturer sends the page down its IData path, so no camera is opened at
        // all.
        ShadowBuild.setManufacturer("idata");
        controller = Robolectric.buildActivity(ScanMainActivity.class).setup();
        ScanMainActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.iDataDesc).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iDataScanView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lightLayout).getVisibility());
        assertNull(camera());
    }

    @Test
    public void aScanResultOnAnIDataDeviceIsToastedAndPosted() {
        ShadowBuild.setManufacturer("idata");
        controller = Robolectric.buildActivity(ScanMainActivity.class).setup();
        // The scan result arrives as a broadcast with the code under "value"; idling delivers it
        // to the page's receiver.
        controller.get().sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "6901234567892"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6901234567892", ShadowToast.getTextOfLatestToast());
        // The same value is also posted to ScanFactor's result live data.
        assertEquals("6901234567892", ScanFactor.QRResultLiveData().getValue());
    }

    @Test
    public void aRefusedPermissionShowsTheSettingsDialog() {
        controller = Robolectric.buildActivity(ScanMainActivity.class).setup();
        ScanMainActivity activity = controller.get();
        // The page's own permission request, made during setup, supplies the request code for the
        // denied result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                PermissionsUtils.permissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // PermissionsUtils keeps an open dialog
    }
}
