/*
 * Tests QRScanComponent as a page would use it: props are set through updateProperty, the host
 * view is shown in a DTPandoraEntryActivity, and a QR frame is fed to its camera. Each decoded
 * code fires a marked event whose detail is the text. newComponent builds the host, grants camera
 * access and records marked payloads, and show attaches the host view and returns the camera owned
 * by its MPScanner. Scan rectangles are in preview pixels, so frames are drawn at the rectangle
 * the component reports.
 */
package com.lanlevan.uni.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.scancode.export.adapter.MPScanner;
import com.lanlevan.component.qrcode.QRFrames;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QRScanComponentTest {

    private DTPandoraEntryActivity host;
    /**
     * Holds the payloads of marked events in order of arrival; the tests read the first one.
     */
    private final List<Object> marked = new ArrayList<>();

    private QRScanComponent newComponent() {
        host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UniSDKInstance instance = host.getUniSDKInstance();
        instance.addEventListener("marked", new JSFunction(marked::add));
        return new QRScanComponent(instance, new AbsVContainer(), new AbsComponentData("ref1"));
    }

    private Camera show(QRScanComponent component) {
        // The host view is attached only once, so a second call after cancel and start reuses the
        // attached view and only reads the camera again.
        if (component.getHostView().getParent() == null) host.setContentView(component.getHostView());
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.<MPScanner>getField(component.getHostView(), "mpScanner").getCamera();
    }

    @Test
    public void scannedCodeFiresMarkedAndPropsApply() throws Exception {
        QRScanComponent component = newComponent();

        // Before the view is shown, the component reports x, y, width and height all as zero.
        JSONObject notStarted = component.getScanRect(new JSONObject());
        assertEquals("[0, 0, 0, 0]", List.of(notStarted.get("x"), notStarted.get("y"),
                notStarted.get("width"), notStarted.get("height")).toString());

        // These props are set before the view is shown, and the checks below show they take effect
        // once it is attached.
        component.updateProperty("centerX", 0.5);
        component.updateProperty("inputEnable", false);
        component.updateProperty("placeholder", "Bin number");
        Camera camera = show(component);
        assertEquals(View.GONE, host.findViewById(R.id.codeInputLayout).getVisibility());
        assertEquals("Bin number", ((EditText) host.findViewById(R.id.codeInputView)).getHint().toString());

        JSONObject json = component.getScanRect(new JSONObject());
        Rect region = new Rect(json.getIntValue("x"), json.getIntValue("y"),
                json.getIntValue("x") + json.getIntValue("width"), json.getIntValue("y") + json.getIntValue("height"));
        // The JSON x, y, width and height describe the same rectangle as scanRect.
        assertEquals(component.getHostView().scanRect(), region);
        // centerX 0.5: the scan region is centred in the frame's height
        assertEquals(camera.getParameters().getPreviewSize().height / 2f, region.exactCenterY(), 1);

        QRFrames.showQRCode(camera, "BIN-0042", region);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BIN-0042", ((Map<?, ?>) marked.get(0)).get("detail"));
    }

    @Test
    public void setFlashKeepsItsStateAndStartAfterCancelReadsAgain() throws Exception {
        QRScanComponent component = newComponent();
        Camera camera = show(component);
        component.setFlash(true);
        // Setting true a second time keeps the torch on instead of toggling it off.
        component.setFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // After cancel, start must decode again; the new code is the list's first entry because
        // nothing was scanned earlier in this test.
        component.cancel();
        component.start();
        QRFrames.showQRCode(show(component), "BIN-0043", component.getHostView().scanRect());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BIN-0043", ((Map<?, ?>) marked.get(0)).get("detail"));
    }

    @Test
    public void sizeSetsTheScanRegionAndLightEnableTheTorchSwitch() {
        QRScanComponent component = newComponent();
        component.updateProperty("size", 300);
        component.updateProperty("lightEnable", false);
        Camera camera = show(component);
        // The size prop is in view pixels while scanRect is in preview pixels, so the expected
        // width is 300 times preview width over surface width; for example, a 1280-wide preview on
        // a 640-wide surface gives 600.
        float previewScale = (float) camera.getParameters().getPreviewSize().width
                / host.findViewById(R.id.surface_view).getWidth();
        assertEquals(300 * previewScale, component.getHostView().scanRect().width(), 1);
        assertEquals(View.GONE, host.findViewById(R.id.torch).getVisibility());

        component.updateProperty("lightEnable", true);
        // The looper must be idled before the torch switch shows again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, host.findViewById(R.id.torch).getVisibility());
    }
}
