/*
 * Checks that QRScanFrameLayout, built inside a plain FragmentActivity, passes a decoded QR code
 * to its scan callback. It also checks that onClickFlashlight turns the torch on and marks the
 * flashlight icon selected. The camera is read from the layout's CameraScan by reflection and
 * given a frame with the code centred in it.
 */
package com.lanlevan.component.qrcode.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import androidx.fragment.app.FragmentActivity;

import com.lanlevan.component.qrcode.QRFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRScanFrameLayoutTest {

    @Test
    public void decodedFrameGoesToTheScanCallbackAndTorchToggles() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Permission is granted before the layout is constructed, because its camera is read
        // straight after construction with no further setup.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanFrameLayout scanLayout = new QRScanFrameLayout(activity);
        List<String> scanned = new ArrayList<>();
        scanLayout.setScanCallback(text -> scanned.add(text));
        Camera camera = ReflectionHelpers.getField(scanLayout.getCameraScan(), "camera");

        QRFrames.showQRCode(camera, "BIN-0042", null);
        // No idle is needed: the assertion shows the decode and the callback both run while
        // showQRCode is delivering the frame.
        assertEquals(List.of("BIN-0042"), scanned);

        scanLayout.onClickFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(scanLayout.ivFlashlight.isSelected());
    }
}
