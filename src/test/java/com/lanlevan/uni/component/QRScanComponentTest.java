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

    @Test
    public void scannedCodeFiresMarkedAndPropsApply() throws Exception {
        DTPandoraEntryActivity host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UniSDKInstance instance = host.getUniSDKInstance();
        List<Object> marked = new ArrayList<>();
        instance.addEventListener("marked", new JSFunction(marked::add));
        QRScanComponent component = new QRScanComponent(instance, new AbsVContainer(), new AbsComponentData("ref1"));

        JSONObject notStarted = component.getScanRect(new JSONObject());
        assertEquals("[0, 0, 0, 0]", List.of(notStarted.get("x"), notStarted.get("y"),
                notStarted.get("width"), notStarted.get("height")).toString());

        component.updateProperty("centerX", 0.5);
        component.updateProperty("inputEnable", false);
        component.updateProperty("placeholder", "Bin number");
        host.setContentView(component.getHostView());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, host.findViewById(R.id.codeInputLayout).getVisibility());
        assertEquals("Bin number", ((EditText) host.findViewById(R.id.codeInputView)).getHint().toString());

        Camera camera = ReflectionHelpers.<MPScanner>getField(component.getHostView(), "mpScanner").getCamera();
        JSONObject json = component.getScanRect(new JSONObject());
        Rect region = new Rect(json.getIntValue("x"), json.getIntValue("y"),
                json.getIntValue("x") + json.getIntValue("width"), json.getIntValue("y") + json.getIntValue("height"));
        assertEquals(component.getHostView().scanRect(), region);
        // centerX 0.5: the scan region is centred in the frame's height
        assertEquals(camera.getParameters().getPreviewSize().height / 2f, region.exactCenterY(), 1);

        QRFrames.showQRCode(camera, "BIN-0042", region);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BIN-0042", ((Map<?, ?>) marked.get(0)).get("detail"));
    }
}
