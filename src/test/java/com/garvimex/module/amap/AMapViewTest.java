/*
 * Robolectric tests that drive an AMapView through the React Native UI manager. Each test builds
 * the main activity, creates the view as tag 2 under root tag 1 from alternating prop keys and
 * values, then sends manager commands, fakes touches, location fixes or sensor readings, and
 * checks the map object and the emitted events. Events are read back from log lines tagged
 * ReactNativeJS in the form "<name> 2 <json>". Timers, animations and callbacks only run when the
 * main looper is idled. setUp resets a static location keeper before each activity is built, so no
 * test sees another test's application.
 */
package com.garvimex.module.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;
import com.garvimex.module.amap.helper.AMapRnHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMapViewTest {
    /**
     * Rebuilt in setUp for every test and torn down in tearDown; one test destroys it itself and
     * puts a fresh one in its place.
     */
    private ActivityController<MainActivity> controller;
    private ReactContext ctx;
    private UIManagerModule ui;

    @Before
    public void setUp() throws Exception {
        // The location keeper is a static singleton: drop the one a previous test built on its own application.
        java.lang.reflect.Field f = com.garvimex.module.amap.keeper.AMapLocationKeeper.class.getDeclaredField("_instance");
        f.setAccessible(true);
        // The first null is the receiver, ignored for a static field; the second clears the
        // instance so the next use builds one bound to this test's application.
        f.set(null, null);
        // setup() takes the activity through create, start and resume, and the React context is
        // read only after that; the test expects it to exist by then.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ctx = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        ui = ctx.getNativeModule(UIManagerModule.class);
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy in lifecycle order, so there must still be a live
        // controller at this point.
        controller.pause().stop().destroy();
    }

    /**
     * Attaches view 2 as the only child of root 1, then clears the log so the events a test checks
     * start after creation. Any earlier setup events, such as location ones, are dropped.
     */
    private AMapView create(Object... props) {
        ui.createView(2, "RCTAMap", 1, JavaOnlyMap.of(props));
        ui.setChildren(1, JavaOnlyArray.of(2));
        ShadowLog.clear();
        return (AMapView) ui.resolveView(2);
    }

    /**
     * Appends a 400 by 800 size to the given props, for example sized("a", 1) becomes create("a",
     * 1, "width", 400, "height", 800). Region fits, padding and screen projections all need a
     * laid-out size.
     */
    private AMapView sized(Object... props) {
        List<Object> all = new ArrayList<>(java.util.Arrays.asList(props));
        all.addAll(java.util.Arrays.asList("width", 400, "height", 800));
        return create(all.toArray());
    }

    /**
     * Sends command id to view 2, with the arguments packed into a bridge array in the order
     * given.
     */
    private void cmd(int id, Object... args) {
        ui.dispatchViewManagerCommand(2, id, JavaOnlyArray.of(args));
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that is due by then.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Payloads of the view's events with this name, in order. */
    private static List<JSONObject> events(String name) throws Exception {
        // The prefix "<name> 2 " matches only this view's tag. The substring skips the name plus
        // three characters, so "onPress 2 {..}" is cut at index 10.
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            if (item.msg.startsWith(name + " 2 ")) out.add(new JSONObject(item.msg.substring(name.length() + 3)));
        }
        return out;
    }

    private static JavaOnlyMap ll(double lat, double lng, Object... more) {
        // The extra pairs go in first, so the latitude and longitude arguments override any same
        // keys passed in more.
        JavaOnlyMap m = JavaOnlyMap.of(more);
        m.putDouble("latitude", lat);
        m.putDouble("longitude", lng);
        return m;
    }

    private static void touch(AMapView v, long down, int action, long at, float x, float y) {
        // The event time is down plus at, so one down value shared by a DOWN and an UP makes at
        // the length of the hold: 50 ms is a tap and 1000 ms a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + at, action, x, y, 0));
    }

    private static void near(double want, double got) {
        // A tolerance of 1e-3 degrees, used for map positions that pass through camera and
        // projection math.
        assertEquals(want, got, 1e-3);
    }

    /**
     * Grants both location permissions and enables GPS, then starts location updates through the
     * module with a no-op callback. It then injects a GPS fix and idles 10 ms so the listeners
     * receive it.
     */
    private void fix(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ctx.getNativeModule(AMapModule.class).startLocation(false, args -> { });
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(lm).simulateLocation(l);
        idle(10);
    }

    @Test
    public void followsHostLifecycleAndReportsMapReady() throws Exception {
        AMapView v = create();
        // Map-ready is not sent while the view is being created; it only arrives once the looper
        // runs.
        assertTrue(events("onMapReady").isEmpty());
        idle(0);
        assertEquals(1, events("onMapReady").size());
        cmd(AMapViewManager.ADD_MARKER, ll(30, 120, "id", "m"));
        assertTrue(AMapViewManager.aMapViews.contains(v));
        // Removing the view from its container takes it out of the manager's static list and
        // clears its markers.
        ui.removeSubviewsFromContainerWithID(1);
        assertFalse(AMapViewManager.aMapViews.contains(v));
        assertTrue(v.map.getMapScreenMarkers().isEmpty());

        AMapView w = create();
        cmd(AMapViewManager.ADD_MARKER, ll(30, 120, "id", "m"));
        // Destroying the host activity must do the same for every view still alive.
        controller.pause().stop().destroy();
        assertTrue(AMapViewManager.aMapViews.isEmpty());
        assertTrue(w.map.getMapScreenMarkers().isEmpty());
        // The old controller is already destroyed, so a new one is built for tearDown to run on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void propsReachTheMap() {
        AMapView v = create("rotateEnabled", false, "zoomEnabled", false, "showsCompass", true,
                "showsScale", true, "showZoomControls", false, "showLocationButton", true, "mapType", "satellite",
                "showsTraffic", true, "zoomLevel", 15.0, "locationType", "follow");
        UiSettings s = v.map.getUiSettings();
        assertFalse(s.isRotateGesturesEnabled());
        assertFalse(s.isZoomGesturesEnabled());
        // rotateEnabled and zoomEnabled turn off only their own gestures; scrolling stays on.
        assertTrue(s.isScrollGesturesEnabled());
        assertTrue(s.isCompassEnabled() && s.isScaleControlsEnabled() && s.isMyLocationButtonEnabled());
        assertFalse(s.isZoomControlsEnabled());
        assertEquals(AMap.MAP_TYPE_SATELLITE, v.map.getMapType());
        assertTrue(v.map.isTrafficEnabled());
        assertEquals(15f, v.map.getCameraPosition().zoom, 0);
        assertEquals(2, v.map.getMyLocationStyle().getMyLocationType());
        assertTrue(v.map.isMyLocationEnabled());

        // allGesturesEnabled false also turns off scroll and tilt, and locationType "free" turns
        // the my-location layer off.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("allGesturesEnabled", false, "locationType", "free"));
        assertFalse(s.isScrollGesturesEnabled() || s.isTiltGesturesEnabled());
        assertFalse(v.map.isMyLocationEnabled());

        // An unknown or removed (null) map type gives the normal map.
        for (String type : new String[]{"terrain", null}) {
            // Switching to night first makes the next assertion prove a change back to normal, not
            // just an untouched default.
            ui.updateView(2, "RCTAMap", JavaOnlyMap.of("mapType", "night"));
            ui.updateView(2, "RCTAMap", JavaOnlyMap.of("mapType", type));
            assertEquals(AMap.MAP_TYPE_NORMAL, v.map.getMapType());
        }
    }

    @Test
    public void regionWaitsForTheSizeAndIsAppliedOnce() {
        AMapView v = create("region", JavaOnlyMap.of("latitude", 30.0, "longitude", 120.0,
                "latitudeDelta", 2.0, "longitudeDelta", 4.0));
        CameraPosition before = v.map.getCameraPosition();
        // Before any size exists the centre is already applied; only the span fit has to wait.
        near(30, before.target.latitude);
        // When the size arrives, the 4-degree longitude span is fitted across the 400 px width.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("width", 400, "height", 800));
        CameraPosition cp = v.map.getCameraPosition();
        assertEquals(30, cp.target.latitude, 0.01);
        near(120, cp.target.longitude);
        com.amap.api.maps.model.LatLngBounds seen = v.map.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(4, seen.northeast.longitude - seen.southwest.longitude, 0.05);

        // Once applied, a later layout does not fit the region again; a region set with a size moves the centre.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("zoomLevel", 12.0, "width", 400, "height", 800));
        assertEquals(12f, v.map.getCameraPosition().zoom, 0);
        // Without deltas, the region moves only the centre and the zoom is kept.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("region", JavaOnlyMap.of("latitude", 31.0, "longitude", 121.0)));
        near(31, v.map.getCameraPosition().target.latitude);
        assertEquals(12f, v.map.getCameraPosition().zoom, 0);
        // With deltas, a sized view shows the region's span at once.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("region", JavaOnlyMap.of("latitude", 31.0, "longitude", 121.0,
                "latitudeDelta", 1.0, "longitudeDelta", 1.0)));
        seen = v.map.getProjection().getVisibleRegion().latLngBounds;
        assertEquals(1, seen.northeast.longitude - seen.southwest.longitude, 0.05);
        near(121, v.map.getCameraPosition().target.longitude);
    }

    @Test
    public void regionWithoutDeltasKeepsTheZoomWhenTheSizeComes() {
        // The region has no deltas, so when the size comes the camera keeps zoom 12 rather than
        // fitting a span.
        AMapView v = create("region", JavaOnlyMap.of("latitude", 30.0, "longitude", 120.0), "zoomLevel", 12.0);
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("width", 400, "height", 800));
        assertEquals(12f, v.map.getCameraPosition().zoom, 0);
        near(120, v.map.getCameraPosition().target.longitude);
    }

    @Test
    public void annotationsAreAddedReplacedAndRemovedById() {
        AMapView v = create("annotations", JavaOnlyArray.of(ll(30, 120, "id", "a"), ll(31, 121, "id", "b")));
        assertEquals(2, v.map.getMapScreenMarkers().size());
        // Marker a is replaced at latitude 32 and c is added. The string "junk" and d, which has
        // no coordinates, add nothing, and b is removed because it is not listed. That leaves 2
        // markers, in the order a then c.
        cmd(AMapViewManager.SET_ANNOTATION_INFOS, JavaOnlyArray.of(ll(32, 122, "id", "a"), "junk",
                ll(33, 123, "id", "c"), JavaOnlyMap.of("id", "d")));
        List<Marker> ms = v.map.getMapScreenMarkers();
        assertEquals(2, ms.size());
        near(32, ms.get(0).getPosition().latitude);
        near(33, ms.get(1).getPosition().latitude);
        // Each marker keeps the map it was built from as its object, which is how ids are matched.
        assertEquals("a", ((com.facebook.react.bridge.ReadableMap) ms.get(0).getObject()).getString("id"));
        // An empty list removes every annotation marker.
        cmd(AMapViewManager.SET_ANNOTATION_INFOS, JavaOnlyArray.of());
        assertTrue(v.map.getMapScreenMarkers().isEmpty());
    }

    @Test
    public void polylinesAreKept() {
        JavaOnlyArray pts = JavaOnlyArray.of(ll(30, 120), ll(30.5, 120.5), ll(31, 121));
        AMapView v = create("polyline", JavaOnlyMap.of("positions", pts, "color", "#FF000080", "width", 5.0));
        // Setting the polyline prop again replaces the one line it draws instead of adding a
        // second.
        ui.updateView(2, "RCTAMap", JavaOnlyMap.of("polyline", JavaOnlyMap.of("positions", pts, "isDotted", true)));
        List<Polyline> ls = v.map.getPolylines();
        assertEquals(1, ls.size());
        assertTrue(ls.get(0).isDottedLine());
        assertEquals(3, ls.get(0).getPoints().size());

        cmd(AMapViewManager.ADD_POLYLINE, JavaOnlyMap.of("id", "p", "positions", pts, "color", "#00FF00"));
        cmd(AMapViewManager.ADD_POLYLINE, JavaOnlyMap.of("id", "q", "positions", pts));
        // Reusing id p replaces that line, so the count stays 3 (the prop line, q and p), and the
        // new p, blue as 0xFF0000FF, is last.
        cmd(AMapViewManager.ADD_POLYLINE, JavaOnlyMap.of("id", "p", "positions", pts, "color", "#0000FF"));
        assertEquals(3, v.map.getPolylines().size());
        assertEquals(0xFF0000FF, v.map.getPolylines().get(2).getColor());
        cmd(AMapViewManager.REMOVE_POLYLINE, "q");
        assertEquals(2, v.map.getPolylines().size());
        // Clearing removes the lines added by command; the line from the polyline prop stays.
        cmd(AMapViewManager.CLEAR_POLYLINE);
        assertEquals(1, v.map.getPolylines().size());
    }

    @Test
    public void markersAndGroundOverlaysAreKept() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pin.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 40 by 30 PNG in the cache dir serves as a file-path icon.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AMapView v = create();
        cmd(AMapViewManager.ADD_MARKER, ll(30, 120, "id", "m", "image", "amap_location_marker", "text", "7",
                "textColor", "#00FF00"));
        cmd(AMapViewManager.ADD_MARKER, ll(31, 121, "id", "n", "icon", png.getPath(), "text", "8"));
        cmd(AMapViewManager.ADD_MARKER, ll(32, 122, "id", "o", "image", "no_such_image"));
        List<Marker> ms = v.map.getMapScreenMarkers();
        assertEquals(3, ms.size());
        // A drawable named by image is expected at 24 px wide, and a file icon at its own 40 px.
        assertEquals(24, ms.get(0).getOptions().getIcon().getWidth());
        assertEquals(40, ms.get(1).getOptions().getIcon().getWidth());
        assertTrue(ms.get(1).getOptions().getIcon().getBitmap().isMutable());
        // An image name that is not found still adds the marker, just with no icon.
        assertNull(ms.get(2).getOptions().getIcon());
        cmd(AMapViewManager.REMOVE_MARKER, "m");
        assertEquals(2, v.map.getMapScreenMarkers().size());
        cmd(AMapViewManager.CLEAR_MARKER);
        assertTrue(v.map.getMapScreenMarkers().isEmpty());

        cmd(AMapViewManager.ADD_GROUND_OVERLAY, JavaOnlyMap.of("id", "g", "latitude_1", 31.0, "longitude_1", 120.0,
                "latitude_2", 30.0, "longitude_2", 121.0, "image", "amap_location_marker", "alpha", 0.5));
        assertEquals(1, v.map.getGroundOverlays().size());
        // The corners are given as 31/120 and 30/121, and the bounds' southwest latitude is the
        // lower one, 30.
        near(30, v.map.getGroundOverlays().get(0).getBounds().southwest.latitude);
        cmd(AMapViewManager.REMOVE_GROUND_OVERLAY, "g");
        assertTrue(v.map.getGroundOverlays().isEmpty());
    }

    @Test
    public void colourStringsParse() {
        // The string is read as #RRGGBBAA and alpha moves to the top byte: #FF000080 becomes
        // 0x80FF0000.
        assertEquals(0x80FF0000, AMapRnHelper.rgbaColorStr2Int("#FF000080"));
        // Six digits get alpha FF. A wrong length or a non-hex digit gives opaque black,
        // 0xFF000000.
        assertEquals(0xFF00FF00, AMapRnHelper.rgbaColorStr2Int("#00FF00"));
        assertEquals(0xFF000000, AMapRnHelper.rgbaColorStr2Int("#12345"));
        assertEquals(0xFF000000, AMapRnHelper.rgbaColorStr2Int("#GG0000"));
    }

    @Test
    public void animateToRegionTakesDurationThenPadding() throws Exception {
        AMapView v = sized();
        // The arguments are the region, then a duration of 1000 ms, then 50 px of padding.
        cmd(AMapViewManager.ANIMATE_TO_REGION, JavaOnlyMap.of("latitude", 30.0, "longitude", 120.0,
                "latitudeDelta", 2.0, "longitudeDelta", 4.0), 1000, 50);
        // Halfway through, the camera has not arrived and region changes are reported as
        // continuous.
        idle(500);
        assertNotEquals(120, v.map.getCameraPosition().target.longitude, 0.5);
        List<JSONObject> polled = events("onRegionChange");
        assertTrue(polled.size() >= 3);
        assertTrue(polled.get(0).getBoolean("continuous"));
        idle(600);
        near(120, v.map.getCameraPosition().target.longitude);
        // The northeast corner is 30+1, 120+2, and it lands at 400 - 50 = 350 px because of the
        // padding.
        Point ne = v.map.getProjection().toScreenLocation(new LatLng(31, 122));
        assertEquals(350, ne.x, 1);
        List<JSONObject> all = events("onRegionChange");
        JSONObject last = all.get(all.size() - 1);
        assertFalse(last.getBoolean("continuous"));
        assertEquals(120, last.getJSONObject("region").getDouble("longitude"), 1e-3);
        // The padding leaves 300 of the 400 px for 4 degrees, so the full width shows 4*400/300,
        // about 5.33 degrees.
        assertEquals(4 * 400 / 300.0, last.getJSONObject("region").getDouble("longitudeDelta"), 0.05);
    }

    @Test
    public void animateToCoordinateZoomLevelAndPositions() {
        AMapView v = sized();
        cmd(AMapViewManager.ANIMATE_TO_COORDINATE, ll(25, 110), 300);
        idle(400);
        near(110, v.map.getCameraPosition().target.longitude);
        cmd(AMapViewManager.ANIMATE_TO_ZOOM_LEVEL, 13.0);
        idle(400);
        assertEquals(13f, v.map.getCameraPosition().zoom, 0);
        // With a 300 ms duration and 20 px of padding, the farthest point 31/122 sits at 400 - 20
        // = 380 px.
        cmd(AMapViewManager.ANIMATE_TO_POSITIONS, JavaOnlyArray.of(ll(30, 120), ll(31, 122)), 300, 20);
        idle(400);
        assertEquals(380, v.map.getProjection().toScreenLocation(new LatLng(31, 122)).x, 1);
        // A single position, given with no padding, just centres the camera on it.
        cmd(AMapViewManager.ANIMATE_TO_POSITIONS, JavaOnlyArray.of(ll(20, 100)), 300);
        idle(400);
        near(100, v.map.getCameraPosition().target.longitude);
    }

    @Test
    public void screenShotIsWrittenToAFile() throws Exception {
        sized();
        // The screenshot is reported on the next looper pass with errCode 0 and a file path. The
        // file must be non-empty and handed to the media scanner.
        cmd(AMapViewManager.GET_MAP_SCREEN_SHOT);
        idle(0);
        JSONObject e = events("onMapScreenShot").get(0);
        assertEquals(0, e.getInt("errCode"));
        File f = new File(e.getString("file"));
        assertTrue(f.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getAbsolutePath()));
    }

    @Test
    public void touchesBecomeMapAndMarkerEvents() throws Exception {
        AMapView v = sized();
        CameraPosition cp = v.map.getCameraPosition();
        // The marker sits on the camera target, which for a 400 by 800 view is the screen centre
        // 200, 400.
        cmd(AMapViewManager.ADD_MARKER, ll(cp.target.latitude, cp.target.longitude, "id", "m",
                "image", "amap_location_marker", "title", "T", "isDraggable", true));
        long t = 1000;
        touch(v, t, MotionEvent.ACTION_DOWN, 0, 50, 60);
        touch(v, t, MotionEvent.ACTION_UP, 50, 50, 60);
        assertEquals(60, events("onPress").get(0).getJSONObject("position").getInt("y"));
        // A 50 ms tap on the marker point presses the marker, not the map.
        touch(v, t, MotionEvent.ACTION_DOWN, 0, 200, 400);
        touch(v, t, MotionEvent.ACTION_UP, 50, 200, 400);
        assertEquals("m", events("onMarkerPress").get(0).getJSONObject("data").getString("id"));
        // A tap 20 px above the marker point is expected to press its callout, which exists
        // because the marker has a title.
        touch(v, t, MotionEvent.ACTION_DOWN, 0, 200, 380);
        touch(v, t, MotionEvent.ACTION_UP, 50, 200, 380);
        assertEquals("callout-press", events("onCalloutPress").get(0).getString("action"));
        touch(v, t, MotionEvent.ACTION_DOWN, 0, 50, 60);
        // The same empty-map point held for 1000 ms gives a long press instead of a press.
        touch(v, t, MotionEvent.ACTION_UP, 1000, 50, 60);
        assertEquals(1, events("onLongPress").size());

        touch(v, t, MotionEvent.ACTION_DOWN, 0, 200, 400);
        // Holding on the draggable marker for 1000 ms before moving starts a drag. The drag and
        // drag-end events report the finger's screen point, 250, 450.
        touch(v, t, MotionEvent.ACTION_MOVE, 1000, 250, 450);
        touch(v, t, MotionEvent.ACTION_UP, 1100, 250, 450);
        assertEquals(1, events("onMarkerDragStart").size());
        assertEquals(450, events("onMarkerDrag").get(0).getJSONObject("position").getInt("y"));
        JSONObject end = events("onMarkerDragEnd").get(0);
        assertEquals("m", end.getJSONObject("data").getString("id"));
        assertEquals(250, end.getJSONObject("position").getInt("x"));

        // Cleared so the pan below is checked alone.
        ShadowLog.clear();
        touch(v, t, MotionEvent.ACTION_DOWN, 0, 100, 100);
        // A 50 px swipe to the right within 40 ms pans the map, so the centre longitude drops.
        // Region changes run continuous and end non-continuous, and no press is sent.
        touch(v, t, MotionEvent.ACTION_MOVE, 20, 150, 100);
        touch(v, t, MotionEvent.ACTION_UP, 40, 150, 100);
        assertTrue(v.map.getCameraPosition().target.longitude < cp.target.longitude);
        List<JSONObject> rc = events("onRegionChange");
        assertTrue(rc.get(0).getBoolean("continuous"));
        assertFalse(rc.get(rc.size() - 1).getBoolean("continuous"));
        assertTrue(events("onPress").isEmpty());
    }

    @Test
    public void locationFixMovesTheMarkerAndTheSensorTurnsIt() throws Exception {
        SensorManager sm = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor is added before the view is created, so the view can find it.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        AMapView v = create("locationEnabled", true);
        fix(31, 121);
        assertEquals(31, events("onLocationChanged").get(0).getDouble("latitude"), 1e-6);
        Marker m = v.map.getMapScreenMarkers().get(0);
        near(121, m.getPosition().longitude);
        // The location marker is the first screen marker, moved to the fix, with the 24 px icon.
        assertEquals(24, m.getOptions().getIcon().getWidth());

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{90, 0, 0}).build());
        // A heading of 90 turns the marker to 360 - 90 = 270 and is reported as 90.
        assertEquals(270, m.getRotateAngle(), 1e-3);
        assertEquals(90, events("onHeadingChange").get(0).getDouble("heading"), 1e-3);
        // A dropped view leaves the sensor.
        ui.removeSubviewsFromContainerWithID(1);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void walkRouteRunsFromTheLastFix() throws Exception {
        create();
        fix(30, 120);
        cmd(AMapViewManager.SEARCH_WALK_ROUTE, ll(30.01, 120.01));
        // The route search completes off the main thread, so the loop polls up to 100 times,
        // idling 50 ms of looper time and sleeping 10 ms of real time each round.
        for (int i = 0; i < 100 && events("onWalkRouteSearch").isEmpty(); i++) {
            idle(50);
            Thread.sleep(10);
        }
        JSONObject e = events("onWalkRouteSearch").get(0);
        // The start point is the last fix, 30/120, not a point passed in the command.
        assertEquals(30, e.getJSONObject("startPos").getDouble("latitude"), 1e-6);
        assertEquals(30.01, e.getJSONObject("targetPos").getDouble("latitude"), 1e-6);
        assertTrue(e.getJSONArray("paths").getJSONObject(0).getDouble("distance") > 1000);
    }
}
