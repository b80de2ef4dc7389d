/*
 * Robolectric tests of IDataModule on a real DTPandoraEntryActivity and its UniSDKInstance. Each
 * test resets the IDataScan singleton, binds a fresh module and calls start. It then drives the
 * scanner in two ways: key events dispatched through the window, and SCANRESULT broadcasts whose
 * "value" extra is the scanned text. Results are observed two ways: the page's "onIDataResult"
 * event listener, and JSFunction callbacks registered with onResult. Each receives a map whose
 * "detail" holds the text. Scanner state is read by reflection from IDataScan's "scanner" field.
 * The main looper is idled after start and after every broadcast, because that work is posted
 * rather than run inline.
 */
package com.lanlevan.uni.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.component.qrcode.core.idata.IDataScan;
import com.lanlevan.component.qrcode.core.idata.ScannerInterface;
import com.lanlevan.ext.DTPandoraEntryActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IDataModuleTest {
    private ActivityController<DTPandoraEntryActivity> controller;
    private DTPandoraEntryActivity act;
    private UniSDKInstance inst;
    private IDataModule module;

    @Before
    public void setUp() throws Exception {
        // IDataScan is a process-wide singleton: each test starts from a fresh process's state.
        field("instance").set(null, null);
        // setup() takes the activity through create, start and resume, so its window exists for
        // key dispatch.
        controller = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup();
        act = controller.get();
        inst = act.getUniSDKInstance();
        module = inst.bindModule(new IDataModule());
    }

    /**
     * getDeclaredField reaches non-public fields, and setAccessible lets get and set skip the
     * access check; a static field is read or written with a null target.
     */
    private static Field field(String name) throws Exception {
        Field f = IDataScan.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static ScannerInterface scanner() throws Exception {
        // Goes through getInstance, so it reads the live singleton; it is null once the module has
        // stopped the scanner.
        return (ScannerInterface) field("scanner").get(IDataScan.getInstance());
    }

    /**
     * Robolectric's main looper holds posted work until idled; this runs everything queued so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        module.start(new JSONObject());
        idle();
    }

    private void key(int action, int keyCode) {
        // Dispatching through the decor view sends the key along the window's normal key path, as
        // a hardware key would.
        act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void scanResult(String value) {
        // Sent on the application context; receivers run on the main looper, so idle() is needed
        // before the result can be seen.
        act.getApplication().sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", value));
        idle();
    }

    @Test
    public void scanKeyDrivesTheScannerAndResultsReachEventAndCallbacks() throws Exception {
        List<Object> events = new ArrayList<>(), first = new ArrayList<>(), second = new ArrayList<>();
        inst.addEventListener("onIDataResult", new JSFunction(events::add));
        JSFunction firstCb = new JSFunction(first::add);
        // The callback is kept in a variable so the same instance can be passed to removeCallback
        // later.
        module.onResult(firstCb);
        module.onResult(new JSFunction(second::add));
        start();

        // Key code 139 works as press-and-hold: down starts a scan and up stops it.
        key(KeyEvent.ACTION_DOWN, 139);
        assertTrue(scanner().isScanning());
        key(KeyEvent.ACTION_UP, 139);
        assertFalse(scanner().isScanning());
        // A release of key code 140 alone, with no matching down, switches the scanner into
        // continuous mode.
        key(KeyEvent.ACTION_UP, 140);
        assertTrue(scanner().isContinuous());

        // One broadcast fans out to the event listener and to every registered callback.
        scanResult("6901234567892");
        assertEquals("6901234567892", ((Map<?, ?>) events.get(0)).get("detail"));
        assertEquals("6901234567892", ((Map<?, ?>) first.get(0)).get("detail"));
        assertEquals("6901234567892", ((Map<?, ?>) second.get(0)).get("detail"));

        // Removal matches the instance registered earlier. After the next result, events reaches
        // 2, first stays at 1, and second gets its second entry.
        module.removeCallback(firstCb);
        scanResult("LOT-42");
        assertEquals(2, events.size());
        assertEquals(1, first.size());
        assertEquals("LOT-42", ((Map<?, ?>) second.get(1)).get("detail"));
    }

    @Test
    public void aSecondPagesStartTakesTheScanKeyAndTheResults() throws Exception {
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        module.onResult(new JSFunction(first::add));
        start();
        // A second page gets its own activity and SDK instance, while IDataScan stays one shared
        // object.
        DTPandoraEntryActivity act2 = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        IDataModule page2 = act2.getUniSDKInstance().bindModule(new IDataModule());
        page2.onResult(new JSFunction(second::add));
        page2.start(new JSONObject());
        idle();
        // The key goes to the second page's window, yet the scanner it drives is the same
        // singleton.
        act2.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 139));
        assertTrue(scanner().isScanning());
        scanResult("LOT-7");
        // The earlier page's callback gets nothing: the most recent start owns the scanner's
        // results.
        assertTrue(first.isEmpty());
        assertEquals("LOT-7", ((Map<?, ?>) second.get(0)).get("detail"));
    }

    @Test
    public void emptyResultToastsTheDecodeFailure() {
        List<Object> events = new ArrayList<>();
        inst.addEventListener("onIDataResult", new JSFunction(events::add));
        start();
        // An empty value is treated as a failed decode: a toast is shown and no event is fired.
        scanResult("");
        assertEquals("解码失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }

    @Test
    public void pauseIgnoresKeysAndStopOrDestroyClosesTheScanner() throws Exception {
        start();
        // While paused, the scan key is ignored and the scanner is not triggered.
        module.pause(new JSONObject());
        idle();
        key(KeyEvent.ACTION_DOWN, 139);
        assertFalse(scanner().isScanning());

        // The reference is taken before stop, because scanner() returns null afterwards.
        ScannerInterface stopped = scanner();
        module.stop(new JSFunction(d -> { }));
        idle();
        assertFalse(stopped.isOpen());
        assertNull(scanner());

        // Starting again after a stop opens a new scanner.
        start();
        ScannerInterface destroyed = scanner();
        assertTrue(destroyed.isOpen());
        // Running the activity to destroy closes the scanner without any explicit stop call.
        controller.pause().stop().destroy();
        idle();
        assertFalse(destroyed.isOpen());
        List<Object> events = new ArrayList<>();
        // A listener added after destroy receives nothing from a later broadcast.
        inst.addEventListener("onIDataResult", new JSFunction(events::add));
        scanResult("LOT-9");
        assertTrue(events.isEmpty());
    }
}
