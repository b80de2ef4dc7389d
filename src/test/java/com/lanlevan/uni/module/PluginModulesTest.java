/*
 * Robolectric tests of AppInstallModule, ThumbnailModule, TextSpeechModule and PgyModule, each
 * bound to a real DTPandoraEntryActivity. A JDK HttpServer on a free loopback port serves APK
 * bytes at "/app.apk" and, at "/pgyer/check", the update answer the test places in updateAnswer;
 * it records the request's query string in updateQuery. deadUrl gives an address with no listener,
 * for the download and check failure paths. Downloads and checks finish off the test thread, so
 * await polls a condition while idling the main looper. Callback results gather in a thread-safe
 * list. Install checks look at the ACTION_VIEW intent the activity started and at the downloaded
 * file.
 */
package com.lanlevan.uni.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.lanlevan.module.DTTextSpeech;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PluginModulesTest {
    /**
     * The bytes every served APK carries; a downloaded file must match them exactly.
     */
    private static final byte[] APK = "a served apk".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; it must
     * be set before a check request arrives.
     */
    private volatile String updateAnswer;
    private volatile String updateQuery;
    private DTPandoraEntryActivity act;
    private UniSDKInstance inst;
    /**
     * JSFunction callbacks may be invoked from background threads while the test reads the list,
     * so a copy-on-write list is used.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; url() later reads the actual port from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> answer(ex, APK));
        server.createContext("/pgyer/check", ex -> {
            updateQuery = ex.getRequestURI().getQuery();
            answer(ex, updateAnswer.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        act = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        inst = act.getUniSDKInstance();
        // FileProvider caches its roots statically, and each test has new app folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Zero delay: the server stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static void answer(HttpExchange ex, byte[] body) throws IOException {
        // The exact body length is sent as the content length before the body is written.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The socket binds a free port and is closed on return, so normally nothing listens there when
     * the URL is used and connections fail.
     */
    private static String deadUrl(String path) throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 500 times with a 10 ms sleep, so at least about 5 seconds. Idling each round
     * lets callbacks that work threads posted to the main looper run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            idle();
        }
        fail("timed out");
    }

    /**
     * Assumes at least one result has arrived; it reads the newest entry.
     */
    private JSONObject lastResult() {
        return (JSONObject) results.get(results.size() - 1);
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // A one-element array lets the lambda store the intent, since a lambda cannot assign a
        // local.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept rather than fetched
        // again.
        await(() -> (started[0] = shadowOf(act).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertInstallScreenFor(Intent intent, String apkName) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The APK is exposed through the FileProvider authority under the "download" root. The
        // file itself is in the external files "Download" folder, with the URL's file name.
        assertEquals("content://com.HBuilder.UniPlugin.dc.fileprovider/download/" + apkName, intent.getData().toString());
        assertEquals(new String(APK, StandardCharsets.UTF_8), new String(Files.readAllBytes(
                new File(act.getExternalFilesDir("Download"), apkName).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * install answers "success" at once; the download then fires two "onInstallCallback" events, a
     * "start" state and a "done" state. Their order is not asserted.
     */
    private List<Object> installStates(AppInstallModule m, String url) throws InterruptedException {
        List<Object> states = new CopyOnWriteArrayList<>();
        inst.addEventListener("onInstallCallback", new JSFunction(d -> states.add(((Map<?, ?>) d).get("detail"))));
        assertEquals("success", m.install(JSONObject.parseObject("{\"url\":\"" + url + "\"}")).getString("code"));
        await(() -> states.size() == 2);
        return states;
    }

    @Test
    public void installCheckAndInstallDownloadsThenOpensTheInstallScreen() throws Exception {
        AppInstallModule m = inst.bindModule(new AppInstallModule());
        // The first package reports "install" and the unknown one "uninstall", each through its
        // own callback.
        for (String pkg : new String[]{"com.HBuilder.UniPlugin", "com.example.none"}) {
            m.installCheck(JSONObject.parseObject("{\"packageName\":\"" + pkg + "\"}"), new JSFunction(results::add));
        }
        assertEquals("[{detail=install}, {detail=uninstall}]", results.toString());

        // With install permission granted, a finished download goes straight to the install
        // screen.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        List<Object> states = installStates(m, url("/app.apk"));
        assertTrue(states.toString(), states.contains(Map.of("state", "start")));
        assertTrue(states.toString(), states.contains(Map.of("state", "done")));
        assertInstallScreenFor(awaitStartedActivity(), "app.apk");
    }

    @Test
    public void installFailureFiresErrorAndNoInstallPermissionAsksForUnknownSourcesThenInstalls() throws Exception {
        AppInstallModule m = inst.bindModule(new AppInstallModule());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
        // A connection refused at the dead port ends with "done" carrying the download-failure
        // error text.
        assertTrue(installStates(m, deadUrl("/app.apk")).contains(Map.of("state", "done", "error", "下载失败")));
        inst.addEventListener("onInstallCallback", new JSFunction(results::add));
        // A URL without a scheme or host is refused synchronously with "error" and fires no
        // install event.
        assertEquals("error", m.install(JSONObject.parseObject("{\"url\":\"app.apk\"}")).getString("code"));
        assertTrue(results.isEmpty());
        // A 404 with length -1 sends headers and no body; the module reports it as the same
        // download failure.
        server.createContext("/gone.apk", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        assertTrue(installStates(m, url("/gone.apk")).contains(Map.of("state", "done", "error", "下载失败")));

        // This download succeeds, but permission is denied, so the module shows a dialog instead
        // of the installer.
        installStates(m, url("/app.apk"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the unknown-sources settings screen for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The for-result start also shows up among plain started activities, as the same intent.
        assertEquals(settings, shadowOf(act).getNextStartedActivity());

        // The user allows it in Settings and comes back: the waiting package goes to the installer.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code is RESULT_CANCELED, yet the installer opens, because permission is now
        // granted.
        shadowOf(act).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertInstallScreenFor(awaitStartedActivity(), "app.apk");
    }

    @Test
    public void thumbnailWritesTheVideoFrameAsJpegUnderDocCacheOrAnswersError() {
        // A 64 by 48 red frame; its width is checked again after decoding the written JPEG.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        // The frame is registered for the file URI under the app's files dir. The module must map
        // the "_doc/" prefix onto that folder for the lookup to hit.
        ShadowMediaMetadataRetriever.addFrame(act, Uri.fromFile(new File(act.getFilesDir(), "doc/clip.mp4")), 1, frame);
        ThumbnailModule m = inst.bindModule(new ThumbnailModule());

        m.thumbnail(JSONObject.parseObject("{\"path\":\"_doc/clip.mp4\"}"), new JSFunction(results::add));
        assertEquals("success", lastResult().getString("code"));
        // The result path is a URI string, so getPath extracts the file system path.
        File jpeg = new File(Uri.parse(lastResult().getString("path")).getPath());
        assertEquals(new File(act.getFilesDir(), "doc/cache"), jpeg.getParentFile());
        assertEquals(64, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());

        // No frame is registered for this file, so the module answers "error".
        m.thumbnail(JSONObject.parseObject("{\"path\":\"_doc/empty.mp4\"}"), new JSFunction(results::add));
        assertEquals("error", lastResult().getString("code"));
    }

    private TextSpeechModule speechModule() throws ReflectiveOperationException {
        // DTTextSpeech is a process-wide singleton: start from a fresh process's state.
        java.lang.reflect.Field instance = DTTextSpeech.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return inst.bindModule(new TextSpeechModule());
    }

    @Test
    public void speechInitThenSpeechSpeaksTheTextFlushingTheQueueAndAfterShutdownStartsAgain() throws Exception {
        TextSpeechModule m = speechModule();
        // The shadow engine never calls onInit on its own, so the test invokes the listener with
        // SUCCESS.
        m.speechInit(new JSONObject());
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        m.speech(JSONObject.parseObject("{\"msg\":\"扫描完成\"}"));
        idle();
        assertEquals("扫描完成", shadowOf(tts).getLastSpokenText());
        // QUEUE_FLUSH means each new text drops whatever was still queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());

        // After shutdown the next speech starts the engine again and speaks once it is up.
        DTTextSpeech.getInstance().shutdown();
        // After shutdown, speech builds a new engine and holds the text until that engine reports
        // it is up.
        m.speech(JSONObject.parseObject("{\"msg\":\"again\"}"));
        idle();
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(tts, second);
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("again", shadowOf(second).getLastSpokenText());
    }

    @Test
    public void speechWithoutInitStartsTheEngineAndSpeaksOnceUpButSkipsAnEmptyMsg() throws Exception {
        TextSpeechModule m = speechModule();
        // Null options still answer "success" and, like an empty msg, create no engine.
        assertEquals("success", m.speech(null).getString("code"));
        m.speech(JSONObject.parseObject("{\"msg\":\"\"}"));
        idle();
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        m.speech(JSONObject.parseObject("{\"msg\":\"hello\"}"));
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken before init; the pending text is spoken once onInit reports SUCCESS.
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
    }

    /**
     * Sets PGYER_UPDATE_URL in the app's meta-data so PgyModule sends its checks to the local
     * server.
     */
    private void pointPgyerAt(String endPoint) {
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName())
                .applicationInfo.metaData.putString("PGYER_UPDATE_URL", endPoint);
    }

    @Test
    public void pgyCheckAnswersTheNewerBuildAndInstallDownloadsIt() throws Exception {
        pointPgyerAt(url("/pgyer/check"));
        PgyModule m = inst.bindModule(new PgyModule());
        // An empty appId is refused with "fail"; a non-empty one is accepted.
        assertEquals("fail", m.pgyInit(JSONObject.parseObject("{\"appId\":\"\"}")).getString("code"));
        assertEquals("success", m.pgyInit(JSONObject.parseObject("{\"appId\":\"app-7\"}")).getString("code"));
        idle();

        // This answer is reported as new (hasNew true); the later one with buildVersionNo 1 is
        // not.
        updateAnswer = "{\"buildVersionNo\":2,\"buildVersion\":\"1.1.0\",\"downloadURL\":\"" + url("/app.apk")
                + "\",\"needForceUpdate\":true}";
        m.check(new JSONObject(), new JSFunction(results::add));
        await(() -> results.size() == 1);
        // The check request carries the appId given to pgyInit.
        assertEquals("appId=app-7", updateQuery);
        // The result renames buildVersionNo to build and buildVersion to version. It keeps
        // needForceUpdate and downloadURL, and adds hasNew and code.
        assertEquals(JSONObject.parseObject("{\"hasNew\":true,\"code\":\"success\",\"build\":2,\"version\":\"1.1.0\","
                + "\"needForceUpdate\":true,\"downloadURL\":\"" + url("/app.apk") + "\"}"), lastResult());

        updateAnswer = "{\"buildVersionNo\":1,\"buildVersion\":\"1.0.0\",\"downloadURL\":\"\"}";
        m.check(new JSONObject(), new JSFunction(results::add));
        await(() -> results.size() == 2);
        assertEquals(false, lastResult().get("hasNew"));

        // install without a url answers "error" through the callback.
        m.install(JSONObject.parseObject("{}"), new JSFunction(results::add));
        idle();
        assertEquals("error", lastResult().getString("code"));
        m.install(JSONObject.parseObject("{\"url\":\"" + url("/app.apk") + "\"}"), new JSFunction(results::add));
        idle();
        assertEquals("success", lastResult().getString("code"));
        // Moves the main looper clock on by one second so delayed posted work runs before waiting
        // for the install screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The downloaded update is saved as "pgyer-update.apk", whatever the file name in the URL.
        assertInstallScreenFor(awaitStartedActivity(), "pgyer-update.apk");
    }

    @Test
    public void pgyCheckAgainstADownEndpointAnswersError() throws Exception {
        // An unreachable check endpoint gives an "error" result instead of an update answer.
        pointPgyerAt(deadUrl("/pgyer/check"));
        PgyModule m = inst.bindModule(new PgyModule());
        m.check(new JSONObject(), new JSFunction(results::add));
        await(() -> !results.isEmpty());
        assertEquals("error", lastResult().getString("code"));
    }
}
