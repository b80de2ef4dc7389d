/*
 * Drives CaptureActivityAli through each way it can end: a typed code confirmed by button, a QR
 * code seen by the camera, the back icon, and a refused camera permission. It also covers the
 * torch button and a first-use permission grant. Pages are opened through open, and each ending is
 * checked by assertResult, which reads the finishing flag, the result code and the
 * CameraScan.SCAN_RESULT extra. Camera frames come from QRFrames, drawn inside the layout's scan
 * rectangle and fed to the camera held by the layout's MPScanner.
 */
package com.lanlevan.component.qrcode.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.king.zxing.CameraScan;
import com.lanlevan.component.qrcode.QRFrames;
import com.lanlevan.uni.component.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityAliTest {

    private CaptureActivityAli open(boolean cameraAllowed) {
        // Granting before the activity is built lets the page have camera access from the start;
        // without the grant it asks for permission and stays open.
        if (cameraAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivityAli page = Robolectric.buildActivity(CaptureActivityAli.class).setup().get();
        // Idling runs anything the page posted during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static void assertResult(Activity page, int resultCode, String scanResult) {
        ShadowActivity shadow = shadowOf(page);
        assertTrue(page.isFinishing());
        assertEquals(resultCode, shadow.getResultCode());
        // A missing result intent would fail here with a NullPointerException, so every path
        // checked this way must set one, even the back icon's empty result.
        assertEquals(scanResult, shadow.getResultIntent().getStringExtra(CameraScan.SCAN_RESULT));
    }

    @Test
    public void typedCodeConfirmedIsReturned() {
        CaptureActivityAli page = open(true);
        ((EditText) page.findViewById(R.id.codeInputView)).setText("BIN-0042");
        page.findViewById(R.id.dt_uni_qr_btn_confirm).performClick();
        assertResult(page, Activity.RESULT_OK, "BIN-0042");
    }

    @Test
    public void cameraFrameHoldingQrCodeIsReturnedAndTorchToggles() throws Exception {
        CaptureActivityAli page = open(true);
        QRScanFrameLayoutAli scanLayout = page.findViewById(R.id.scanLayout);
        // The camera is read from the layout's private mpScanner field because the test needs it
        // both to check flash mode and to feed frames.
        Camera camera = ReflectionHelpers.<MPScanner>getField(scanLayout, "mpScanner").getCamera();
        // Each torch click flips the flash mode, first to torch and then back to off.
        page.findViewById(R.id.torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        page.findViewById(R.id.torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // The code is drawn inside scanRect so that it lies in the region the scanner reads;
        // idling then lets the decoded text reach the activity.
        QRFrames.showQRCode(camera, "https://example.test/bin/7", scanLayout.scanRect());
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(page, Activity.RESULT_OK, "https://example.test/bin/7");
    }

    @Test
    public void emptyKeyboardDoneIsIgnoredAndBackIconReturnsEmptyResult() {
        CaptureActivityAli page = open(true);
        EditText input = page.findViewById(R.id.codeInputView);
        shadowOf(page).setCurrentFocus(input); // Robolectric keeps the activity's focus apart from the window's
        // Pressing Done with an empty field must leave the page open.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(page.isFinishing());

        page.findViewById(R.id.iv_back).performClick();
        // The back icon finishes with RESULT_OK and an empty string, not RESULT_CANCELED.
        assertResult(page, Activity.RESULT_OK, "");
    }

    @Test
    public void firstUseGrantOpensTheCameraAndAShownCodeReturns() throws Exception {
        CaptureActivityAli page = open(false);
        assertFalse(page.isFinishing());
        // The grant is made before the callback so that the page finds the permission held when it
        // reacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Android answers the layout's request, the one pending while the system dialog shows
        page.onRequestPermissionsResult(QRScanFrameLayoutAli.REQUEST_CODE_PERMISSION,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Idling runs whatever the grant callback posted before the camera is read.
        shadowOf(Looper.getMainLooper()).idle();
        QRScanFrameLayoutAli scanLayout = page.findViewById(R.id.scanLayout);
        QRFrames.showQRCode(ReflectionHelpers.<MPScanner>getField(scanLayout, "mpScanner").getCamera(),
                "BIN-0007", scanLayout.scanRect());
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(page, Activity.RESULT_OK, "BIN-0007");
    }

    @Test
    public void refusedCameraPermissionClosesThePage() {
        CaptureActivityAli page = open(false);
        // The request code is taken from the last recorded request, so the denial answers the
        // request the page actually made.
        int requestCode = shadowOf(page).getLastRequestedPermission().requestCode;
        page.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(page.isFinishing());
        // A denial finishes with RESULT_CANCELED; no result intent is checked on this path.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }
}
