/*
 * Tests that QRCodeModule.scanStart opens CaptureActivityAli for a result, with the hint passed
 * through. They also check that the page's result reaches the JS callback as an object holding
 * "detail" and "code". The @Before method does the start and captures the intent it launched. Each
 * test then hands a result back to the host activity.
 */
package com.lanlevan.uni.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.component.qrcode.ali.CaptureActivityAli;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.lanlevan.uni.component.R;

import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QRCodeModuleTest {
    private final List<Object> jsResults = new ArrayList<>();
    private DTPandoraEntryActivity host;
    private IntentForResult scanPage;

    @Before
    public void scanStart() {
        host = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        QRCodeModule module = host.getUniSDKInstance().bindModule(new QRCodeModule());
        // scanStart answers "success" at once; the callback fires only when the scan page returns
        // a result.
        JSONObject ret = module.scanStart(JSONObject.parseObject("{\"hintInputText\":\"Bin number\"}"),
                new JSFunction(jsResults::add));
        assertEquals("success", ret.getString("code"));
        // Takes the intent the module started for a result, both to check its target and to reuse
        // it.
        scanPage = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CaptureActivityAli.class.getName(), scanPage.intent.getComponent().getClassName());
    }

    @Test
    public void scanPageResultReachesTheJsCallback() {
        // The capture page is built from the captured intent, so it sees the hint passed to
        // scanStart.
        CaptureActivityAli page = Robolectric.buildActivity(CaptureActivityAli.class, scanPage.intent).setup().get();
        EditText input = page.findViewById(R.id.codeInputView);
        assertEquals("Bin number", input.getHint().toString());
        input.setText("BIN-0042");
        // Confirm finishes the page with the typed text as its result.
        page.findViewById(R.id.dt_uni_qr_btn_confirm).performClick();
        assertTrue(page.isFinishing());

        // Robolectric does not pass results between activities by itself, so the page's result
        // code and data go to the host by hand.
        shadowOf(host).receiveResult(scanPage.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        JSONObject result = (JSONObject) jsResults.get(0);
        assertEquals("BIN-0042", result.getString("detail"));
        assertEquals("success", result.getString("code"));
    }

    @Test
    public void cancelledScanGivesDetailNull() {
        // A cancelled scan with no data still answers "success", with a "detail" key whose value
        // is null.
        shadowOf(host).receiveResult(scanPage.intent, Activity.RESULT_CANCELED, null);
        JSONObject result = (JSONObject) jsResults.get(0);
        assertTrue(result.containsKey("detail"));
        assertNull(result.get("detail"));
        assertEquals("success", result.getString("code"));
    }
}
