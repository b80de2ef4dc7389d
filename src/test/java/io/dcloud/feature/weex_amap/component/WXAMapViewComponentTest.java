/*
 * Drives the map component through real touch sequences on its AMap view and checks what it draws
 * and which events it fires. setUp registers listeners for the polygon and multipoint events so
 * each test can read event types and detail objects in order, and lays the view out so the
 * projection can convert between pixels and coordinates. setPolygon and setPointsWithGroup finish
 * off the test thread, so tests wait on completion callbacks or poll with waitFor, which keeps
 * draining the main looper. Several tests block a pass on a latch inside a JSONArray to show that
 * overlapping calls apply in call order and that a clear made mid-pass still wins.
 */
package io.dcloud.feature.weex_amap.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.Polygon;
import com.lanlevan.ext.DTPandoraEntryActivity;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.JSFunction;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.weex_amap.adapter.WXMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WXAMapViewComponentTest {
    private static final LatLng CENTER = new LatLng(39.90923, 116.397428);
    /**
     * Event types and detail payloads are kept in step, so index i of one matches index i of the
     * other.
     */
    private final List<String> types = new ArrayList<>();
    private final List<JSONObject> details = new ArrayList<>();
    private DTPandoraEntryActivity activity;
    private WXAMapViewComponent component;
    private WXMapView view;
    private AMap map;

    @Before
    public void createMapComponent() {
        activity = Robolectric.buildActivity(DTPandoraEntryActivity.class).setup().get();
        UniSDKInstance instance = activity.getUniSDKInstance();
        for (String type : new String[]{"polygonselected", "polygonunselected", "polygonchanged", "multipointtap"}) {
            instance.addEventListener(type, new JSFunction(params -> {
                types.add(type);
                // The listener's params is a map whose detail entry is the event's JSON payload.
                details.add((JSONObject) ((java.util.Map<?, ?>) params).get("detail"));
            }));
        }
        component = new WXAMapViewComponent(instance, new AbsVContainer(), new AbsComponentData("map"));
        view = component.getHostView();
        // Laying the view out at 720 by 1280 gives the projection a size to convert against;
        // touches use the same pixels.
        view.layout(0, 0, 720, 1280);
        map = view.getMap();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s and drains the main looper between checks so results posted back
        // from worker threads are seen; the assert turns a hang into a failure.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void touch(int action, Point p) {
        // Each event is stamped with the current uptime and recycled after dispatch, and idling
        // lets work posted by the touch run before the next step.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(Point from, Point... path) {
        // The records are cleared first so assertion indexes count from this gesture; with an
        // empty path the gesture is a tap at from.
        types.clear();
        details.clear();
        touch(MotionEvent.ACTION_DOWN, from);
        for (Point p : path) touch(MotionEvent.ACTION_MOVE, p);
        touch(MotionEvent.ACTION_UP, path.length == 0 ? from : path[path.length - 1]);
    }

    private Point px(LatLng latLng) {
        return map.getProjection().toScreenLocation(latLng);
    }

    private LatLng at(Point p) {
        return map.getProjection().fromScreenLocation(p);
    }

    private <T> List<T> drawn(Class<T> type) {
        // Overlays of every kind share one list, so tests filter by class to count polygons,
        // markers or point overlays.
        return map.getOverlays().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private static LatLng point(JSONObject data, int i) {
        JSONObject p = data.getJSONArray("points").getJSONObject(i);
        return new LatLng(p.getDoubleValue("latitude"), p.getDoubleValue("longitude"));
    }

    private void setPolygon(String json) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        // The call returns before drawing is done; the callback marks the end of the pass.
        component.setPolygon(JSONArray.parseArray(json), new JSFunction(d -> done.set(true)));
        waitFor(done::get);
    }

    @Test
    public void polygonsAreSelectedDraggedScaledRotatedWithTheirPaddingAndSizeLabels() throws Exception {
        setPolygon("[{polygonId:'p1',center:{latitude:39.90923,longitude:116.397428},width:400,height:200,"
                + "drag:true,selectedAble:true,fillColor:'#00FF0080',paddingPolygons:[{paddingX:20,paddingY:20}],"
                + "childMarks:[{markerId:'s',action:'scale',clickAble:true}]}]");
        // main polygon, padding polygon, width and height labels, scale handle
        assertEquals(2, drawn(Polygon.class).size());
        assertEquals(3, drawn(Marker.class).size());
        // Index 1 is the padding polygon, kept so its points can be followed through later moves.
        Polygon padding = drawn(Polygon.class).get(1);

        drag(px(CENTER));
        assertEquals("polygonselected", types.get(0));
        assertEquals("p1", details.get(0).getString("polygonId"));
        // 0.004 degrees east is about 341 m at this latitude, beyond the 200 m half width and the
        // 20 m padding, so the tap misses and unselects.
        drag(px(new LatLng(CENTER.latitude, CENTER.longitude + 0.004)));
        assertEquals("polygonunselected", types.get(0));
        // 210 m east of the centre: outside the 400 m wide polygon, inside its 20 m padding
        drag(px(new LatLng(CENTER.latitude, CENTER.longitude + 210 / 85300.0)));
        assertEquals("polygonselected", types.get(0));

        JSONObject before = component.getPolygonData("p1");
        assertEquals(CENTER.latitude, before.getJSONObject("center").getDoubleValue("latitude"), 1e-6);
        assertEquals(CENTER.longitude, before.getJSONObject("center").getDoubleValue("longitude"), 1e-9);
        // Edge 0-1 of the reported points is the 400 m width.
        assertEquals(400, AMapUtils.calculateLineDistance(point(before, 0), point(before, 1)), 1);
        LatLng paddingCorner = padding.getPoints().get(0);
        Point from = px(CENTER);
        // The polygon moves by the offset from the first move to the last, 50 px right and 20 px
        // down; the first 5 px step does not shift it, which is why dLat and dLng use 20 and 50
        // px.
        drag(from, new Point(from.x + 5, from.y), new Point(from.x + 55, from.y + 20));
        assertEquals("polygonchanged", types.get(types.size() - 1));
        JSONObject moved = details.get(details.size() - 1);
        // dLat is the latitude change for 20 px down, negative because screen y grows southward;
        // dLng is the longitude change for 50 px right.
        double dLat = at(new Point(0, 20)).latitude - at(new Point(0, 0)).latitude;
        double dLng = at(new Point(50, 0)).longitude - at(new Point(0, 0)).longitude;
        for (int i = 0; i < 4; i++) {
            assertEquals(point(before, i).latitude + dLat, point(moved, i).latitude, 1e-9);
            assertEquals(point(before, i).longitude + dLng, point(moved, i).longitude, 1e-9);
        }
        // The padding polygon shifts by the same amount.
        assertEquals(paddingCorner.longitude + dLng, padding.getPoints().get(0).longitude, 1e-9);
        // The width label's title is the width in whole metres, 399m after the move, and it sits
        // midway between points 0 and 1 in latitude.
        Marker widthLabel = drawn(Marker.class).stream().filter(m -> "399m".equals(m.getTitle())).findFirst().get();
        assertEquals((point(moved, 0).latitude + point(moved, 1).latitude) / 2, widthLabel.getPosition().latitude, 1e-9);

        // the scale handle sits on the bottom-right corner; dragging it there makes that corner
        Marker handle = drawn(Marker.class).stream().filter(m -> m.getTitle() == null).findFirst().get();
        // The handle shares point 0's latitude.
        assertEquals(point(moved, 0).latitude, handle.getPosition().latitude, 1e-9);
        Point h = px(handle.getPosition());
        // A single move of 40 px right and 30 px down, applied in full.
        drag(h, new Point(h.x + 40, h.y + 30));
        JSONObject scaled = details.get(details.size() - 1);
        LatLng target = at(new Point(h.x + 40, h.y + 30));
        // Point 0 lands exactly on the dragged-to coordinate while the opposite corner, point 2,
        // stays put, so the polygon grows from that corner.
        assertEquals(target, point(scaled, 0));
        assertEquals(point(moved, 2), point(scaled, 2));
        double width = AMapUtils.calculateLineDistance(point(scaled, 0), point(scaled, 1));
        assertTrue(width > 470);
        // The padding adds 20 m on each side, so the padding polygon stays 40 m wider than the
        // scaled one, within 2 m.
        assertEquals(width + 40, AMapUtils.calculateLineDistance(padding.getPoints().get(0), padding.getPoints().get(1)), 2);
        // The label title is the new width cut to an int with m appended.
        assertTrue(drawn(Marker.class).stream().anyMatch(m -> ((int) width + "m").equals(m.getTitle())));

        // Rotation keeps the centre and the width; after 90 degrees with false, edge 0-1 runs
        // north-south.
        component.rotatePolygon("p1", 90, false);
        JSONObject rotated = component.getPolygonData("p1");
        assertEquals(scaled.getJSONObject("center"), rotated.getJSONObject("center"));
        assertEquals(width, AMapUtils.calculateLineDistance(point(rotated, 0), point(rotated, 1)), 2);
        assertEquals(point(rotated, 0).longitude, point(rotated, 1).longitude, 1e-6);
        // A further 90 with true leaves edge 0-1 east-west again, as a total turn of 180 degrees
        // would.
        component.rotatePolygon("p1", 90, true);
        JSONObject turned = component.getPolygonData("p1");
        assertEquals(point(turned, 0).latitude, point(turned, 1).latitude, 1e-6);

        setPolygon("[{polygonId:'p2',points:[{latitude:39.9,longitude:116.3},{latitude:39.91,longitude:116.3},{latitude:39.91,longitude:116.31}]}]");
        // A new setPolygon replaces the whole set: p1's data is now an empty object and only p2 is
        // drawn, with its three given points.
        assertEquals(new JSONObject(), component.getPolygonData("p1"));
        assertEquals(1, drawn(Polygon.class).size());
        assertEquals(3, component.getPolygonData("p2").getJSONArray("points").size());
        component.clearPolygon();
        // clearPolygon removes every overlay, labels and handle included, and a set made
        // afterwards draws again.
        assertTrue(map.getOverlays().isEmpty());
        setPolygon("[{polygonId:'p3',center:{latitude:39.9,longitude:116.3},width:40,height:20}]");
        assertEquals(1, drawn(Polygon.class).size());
    }

    /** A list whose size() waits for go, holding the worker pass that reads it. */
    private static JSONArray held(String json, CountDownLatch go) {
        JSONArray array = new JSONArray() {
            @Override
            public int size() {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // size() cannot throw a checked exception, so an interrupt is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                return super.size();
            }
        };
        array.addAll(JSONArray.parseArray(json));
        return array;
    }

    @Test
    public void aHandleScalesItsOwnPolygonAndPassesApplyInCallOrderBeforeAClear() throws Exception {
        setPolygon("[{polygonId:'p1',center:{latitude:39.90923,longitude:116.397428},width:400,height:200,drag:true,selectedAble:true,"
                + "childMarks:[{markerId:'s',action:'scale',clickAble:true}]},"
                + "{polygonId:'p2',center:{latitude:39.92,longitude:116.397428},width:100,height:100,drag:true,selectedAble:true,zIndex:2}]");
        // The only untitled marker is p1's scale handle, since p2 has no child marks.
        Point h = px(drawn(Marker.class).stream().filter(m -> m.getTitle() == null).findFirst().get().getPosition());
        drag(h, new Point(h.x + 40, h.y + 30));
        assertEquals("polygonchanged", types.get(types.size() - 1));
        // The change is reported for p1, the polygon the handle belongs to, not for p2.
        assertEquals("p1", details.get(details.size() - 1).getString("polygonId"));

        // three quick passes, the first held: the last list is the one left
        String rect = ",center:{latitude:39.9,longitude:116.3},width:40,height:20}]";
        AtomicInteger done = new AtomicInteger();
        CountDownLatch go = new CountDownLatch(1);
        component.setPolygon(held("[{polygonId:'a'" + rect, go), new JSFunction(d -> done.incrementAndGet()));
        component.setPolygon(JSONArray.parseArray("[{polygonId:'b'" + rect), new JSFunction(d -> done.incrementAndGet()));
        component.setPolygon(JSONArray.parseArray("[{polygonId:'c'" + rect), new JSFunction(d -> done.incrementAndGet()));
        // The sleep lets b and c be made while a's pass is blocked in size(); once released, c
        // must still be the final set.
        Thread.sleep(300);
        go.countDown();
        waitFor(() -> done.get() == 3);
        assertTrue(component.getPolygonData("c").containsKey("points"));
        // Only c is drawn, so neither a nor b was applied over it, and all three callbacks still
        // fired.
        assertEquals(1, drawn(Polygon.class).size());

        // clearPolygon while a pass is half done removes what that pass drew
        CountDownLatch inPass = new CountDownLatch(1), resume = new CountDownLatch(1);
        JSONArray paused = new JSONArray() {
            @Override
            public Object get(int index) {
                // The first element read signals that the pass is under way, then blocks until
                // released.
                inPass.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.get(index);
            }
        };
        paused.addAll(JSONArray.parseArray("[{polygonId:'d'" + rect));
        component.setPolygon(paused, new JSFunction(d -> done.incrementAndGet()));
        inPass.await();
        // A helper thread releases the pass 300 ms later, so clearPolygon below is called while
        // the pass is stuck, whether or not the clear waits for it.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            resume.countDown();
        }).start();
        component.clearPolygon();
        waitFor(() -> done.get() == 4);
        assertTrue(map.getOverlays().isEmpty());
    }

    /**
     * Writes a solid 30 by 30 PNG of the given colour, creating the folder first.
     */
    private static String writeIcon(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void pointGroupsDrawOneOverlayPerIconAndTapsFireTheMarkerId() throws Exception {
        // The icons go in the doc folder under the files directory, and the points name them as
        // _doc/…, so that prefix must resolve to this folder.
        File doc = new File(activity.getFilesDir(), "doc");
        writeIcon(new File(doc, "red.png"), 0xFFFF0000);
        writeIcon(new File(doc, "blue.png"), 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A local server on a free port serves a blank PNG, so one icon is loaded over HTTP.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/green.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/green.png";
            // a and b share red.png, c uses blue.png with a red select style, and d uses the web
            // icon: three icons, so three overlays.
            component.setPointsWithGroup(JSONArray.parseArray("[{id:'a',latitude:39.905,longitude:116.39,iconPath:'_doc/red.png',width:60,height:60},"
                    + "{id:'b',latitude:39.906,longitude:116.392,iconPath:'_doc/red.png'},"
                    + "{id:'c',latitude:39.91,longitude:116.40,iconPath:'_doc/blue.png',selectStyle:{iconPath:'_doc/red.png'}},"
                    + "{id:'d',latitude:39.912,longitude:116.40,iconPath:'" + web + "'}]"));
            // Icons load asynchronously, so this polls until all four points are placed and every
            // overlay has its icon.
            waitFor(() -> drawn(MultiPointOverlay.class).stream().mapToInt(o -> o.getItems().size()).sum() == 4
                    && drawn(MultiPointOverlay.class).stream().allMatch(o -> o.getOptions().getIcon() != null));
        } finally {
            server.stop(0);
        }
        List<MultiPointOverlay> groups = drawn(MultiPointOverlay.class);
        assertEquals(3, groups.size());
        // Sizes are in 1/750 of the screen width; on a 720 px screen, 60 becomes round(57.6) = 58
        // px. The red group's icon takes a's size of 60.
        int size = Math.round(60 * activity.getResources().getDisplayMetrics().widthPixels / 750f);
        MultiPointOverlay red = groups.stream().filter(o -> o.getItems().size() == 2).findFirst().get();
        assertEquals(size, red.getOptions().getIcon().getWidth(), 1);

        // Tapping c fires multipointtap with c's id and adds an overlay drawn in its select style.
        drag(px(new LatLng(39.91, 116.40)));
        assertEquals("multipointtap", types.get(0));
        assertEquals("c", details.get(0).getString("markerId"));
        assertEquals("the select style is drawn", 4, drawn(MultiPointOverlay.class).size());
        // A tap near the corner, away from every point, fires nothing and removes the select
        // overlay.
        drag(new Point(5, 5));
        assertTrue(types.isEmpty());
        assertEquals("touching the map clears it", 3, drawn(MultiPointOverlay.class).size());

        // onActivityDestroy removes every overlay.
        component.onActivityDestroy();
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    public void pointGroupCallsApplyInOrderAndPointsWithoutAnIconAreDrawn() throws Exception {
        // the first call held while the second is made: the second's points are the ones left
        CountDownLatch go = new CountDownLatch(1);
        // Neither point has an iconPath, yet each call must still draw its points.
        component.setPointsWithGroup(held("[{id:'a',latitude:39.905,longitude:116.39}]", go));
        component.setPointsWithGroup(JSONArray.parseArray("[{id:'b',latitude:39.906,longitude:116.392}]"));
        Thread.sleep(300);
        go.countDown();
        Thread.sleep(300);
        // A single overlay whose first item has id b shows that the held call for a was not
        // applied after b's.
        waitFor(() -> drawn(MultiPointOverlay.class).size() == 1
                && "b".equals(drawn(MultiPointOverlay.class).get(0).getItems().get(0).getCustomerId()));
    }
}
