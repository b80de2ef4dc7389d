/*
 * Tests DTAliOSSModule.uploadFile against a local OssServer that keeps each bucket as a folder
 * under a temporary directory. setUp writes 200,000 seeded random bytes under the app's "doc"
 * folder. upload then sends them to "trips/clip.bin" and collects callback events: progress events
 * first, then a single success or error. The tests cover three cases: a stored upload using an
 * auth server, a refused bucket using direct credentials, and a missing local file.
 */
package com.lanlevan.uni.module.ali;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.lanlevan.stubs.oss.OssServer;

import io.dcloud.feature.uniapp.bridge.JSFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DTAliOSSModuleTest {
    @Rule public TemporaryFolder store = new TemporaryFolder();
    private OssServer oss;
    private DTAliOSSModule module;
    /**
     * 200,000 bytes is large enough for the upload to report progress before it finishes.
     */
    private byte[] data = new byte[200_000];
    private File file;

    @Before
    public void setUp() throws Exception {
        // Only "photos" exists as a bucket folder, so any other bucket name is missing on the
        // server.
        store.newFolder("photos");
        oss = new OssServer(store.getRoot(), 0);
        DTPandoraEntryActivity act = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        module = act.getUniSDKInstance().bindModule(new DTAliOSSModule());
        // A fixed seed of 7 makes the uploaded bytes, and so the expected ETag, the same on every
        // run.
        new Random(7).nextBytes(data);
        file = new File(act.getFilesDir(), "doc/clip.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    @After
    public void tearDown() {
        oss.stop();
    }

    private List<JSONObject> upload(JSONObject options) throws InterruptedException {
        LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        options.put("objectName", "trips/clip.bin");
        // putIfAbsent lets a test point path at another file; otherwise "_doc/clip.bin" maps to
        // the file written in setUp.
        options.putIfAbsent("path", "_doc/clip.bin");
        // Callbacks may arrive on another thread, so they are queued and taken with a timeout.
        module.uploadFile(options, new JSFunction(data -> events.add((JSONObject) data)));
        List<JSONObject> seen = new ArrayList<>();
        JSONObject event;
        // Every event is kept; the loop ends at the first one that is not "progress", which is the
        // final event.
        do {
            event = events.poll(30, TimeUnit.SECONDS);
            seen.add(event);
        } while ("progress".equals(event.getString("event")));
        return seen;
    }

    @Test
    public void uploadWithAuthServerStoresTheFileAndReportsProgressThenSuccess() throws Exception {
        JSONObject options = new JSONObject();
        options.put("endpoint", oss.endpoint());
        // Only an auth server URL is given, so credentials must come from it.
        options.put("AuthServerUrl", oss.authServerUrl());
        options.put("bucketName", "photos");
        List<JSONObject> events = upload(options);

        assertArrayEquals(data, Files.readAllBytes(new File(store.getRoot(), "photos/trips/clip.bin").toPath()));
        JSONObject done = events.get(events.size() - 1);
        assertTrue(events.size() > 1);
        assertEquals(file.getPath(), events.get(0).getString("filePath"));
        assertEquals("success", done.getString("event"));
        assertEquals(file.getPath(), done.getString("filePath"));
        // The ETag is the MD5 of the bytes as 32 upper-case hex digits, zero-padded on the left.
        assertEquals(String.format("%032X", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(data))), done.getString("ETag"));
        assertEquals(24, done.getString("RequestId").length());
    }

    @Test
    public void refusedUploadWithOptionCredentialsFillsTheServiceFields() throws Exception {
        // Here credentials come in the options themselves rather than from an auth server.
        JSONObject options = new JSONObject(oss.issueCredentials());
        options.put("endpoint", oss.endpoint());
        options.put("bucketName", "no-such-bucket");
        List<JSONObject> events = upload(options);
        JSONObject error = events.get(events.size() - 1);

        assertEquals("error", error.getString("event"));
        assertEquals("service", error.getString("type"));
        assertEquals("NoSuchBucket", error.getString("ErrorCode"));
        assertEquals(24, error.getString("RequestId").length());
        assertEquals(oss.endpoint().substring(7), error.getString("HostId"));
        // The message holds the server's XML error body.
        assertTrue(error.getString("message").contains("<Code>NoSuchBucket</Code>"));
    }

    @Test
    public void missingLocalFileGivesANativeError() throws Exception {
        JSONObject options = new JSONObject(oss.issueCredentials());
        options.put("endpoint", oss.endpoint());
        options.put("bucketName", "photos");
        // This file was never written, so the error comes from the client side with type "native".
        options.put("path", "_doc/gone.bin");
        List<JSONObject> events = upload(options);
        JSONObject error = events.get(events.size() - 1);

        assertEquals("error", error.getString("event"));
        assertEquals("native", error.getString("type"));
        assertTrue(error.getString("message"), error.getString("message").length() > 0);
    }
}
