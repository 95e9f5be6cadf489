/*
 * Robolectric tests that call the map module as JS would. Each test starts MainActivity, takes the
 * AMapModule from the React context, and reads answers through one callback that keeps the first
 * argument in ret. Location tests feed fake GPS fixes through the shadow LocationManager and count
 * the onLocationChanged lines logged under ReactNativeJS. The other tests cover distances, walk
 * routes, provider and permission checks, settings screens, the foreground service and route
 * constants.
 */
package com.garvimex.module.amap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;
import com.garvimex.client.R;
import com.garvimex.module.amap.keeper.AMapLocationKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMapModuleTest {

    private Application app;
    private AMapModule m;
    private ReadableMap ret;
    /**
     * Every module call overwrites ret, so each assertion must follow the call it checks.
     */
    private final com.facebook.react.bridge.Callback cb = args -> ret = (ReadableMap) args[0];
    /**
     * Fix timestamps start at the current elapsed time and grow by one second per fix, so each
     * simulated location is newer than the last.
     */
    private long time = SystemClock.elapsedRealtimeNanos();

    @Before
    public void setUp() throws Exception {
        // The keeper is a static singleton: drop the one a previous test built on its own application.
        Field f = AMapLocationKeeper.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        ReactContext ctx = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        m = ctx.getNativeModule(AMapModule.class);
    }

    private static JavaOnlyMap pos(Object lat, Object lon) {
        return JavaOnlyMap.of("latitude", lat, "longitude", lon);
    }

    private LocationManager lm() {
        return (LocationManager) app.getSystemService(LocationManager.class);
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // 1,000,000,000 ns is one second, so consecutive fixes are stamped one second apart.
        time += 1000000000L;
        l.setElapsedRealtimeNanos(time);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm()).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    private List<String> fixesSent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            // Only lines starting with "onLocationChanged " count, so each entry is one logged
            // location event or location error.
            if (item.msg.startsWith("onLocationChanged ")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    private void start(boolean once) {
        // Both permissions are granted and GPS is enabled first, so startLocation does not report
        // errCode 12 or 13, which the missing-permission test provokes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        m.startLocation(once, cb);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void getDistanceSumsThePath() {
        m.getDistance(JavaOnlyArray.of(pos(0.0, 0.0), pos(0.0, 1.0), pos(0.0, 2.0)), cb);
        assertEquals(0, ret.getInt("errCode"));
        // One degree of longitude at the equator is about 111,195 m, so two steps sum to about
        // 222,390 m; the 1200 m tolerance allows for the distance formula used.
        assertEquals(222390, ret.getDouble("distance"), 1200);
    }

    @Test
    public void getDistanceSkipsBadEntriesAndNeedsTwoEntries() {
        // Only entries the module can read as coordinates count; the expected total of one degree,
        // about 111,195 m, is what the remaining entries must add up to.
        m.getDistance(JavaOnlyArray.of(pos("0", "0"), "x", pos("a", "b"), pos(0.0, "1"), pos(0.0, 1.0)), cb);
        assertEquals(0, ret.getInt("errCode"));
        assertEquals(111195, ret.getDouble("distance"), 600);
        m.getDistance(JavaOnlyArray.of(pos(0.0, 0.0)), cb);
        // A single point is no path, so errCode 1 is expected instead of a zero distance.
        assertEquals(1, ret.getInt("errCode"));
    }

    @Test
    public void getDistanceBetweenLocationMeasuresFromTheLastFix() {
        start(false);
        fix(30.0, 120.0);
        m.getDistanceBetweenLocation(pos(30.01, 120.0), cb);
        assertEquals(0, ret.getInt("errCode"));
        // 0.01 degree of latitude is about 1,112 m, measured from the fix at 30.0, 120.0.
        assertEquals(1112, ret.getDouble("distance"), 8);
        m.getDistanceBetweenLocation(pos("x", "y"), cb);
        assertEquals(2, ret.getInt("errCode"));
        m.stopLocation(cb);
        m.getDistanceBetweenLocation(pos(30.01, 120.0), cb);
        // Once stopLocation has cleared the last fix, even a valid target gives errCode 1, which
        // differs from the errCode 2 for unreadable coordinates.
        assertEquals(1, ret.getInt("errCode"));
    }

    private ReadableMap route(double toLat, double toLon) {
        // ret is reset because the route answer arrives only after the main looper runs; a null
        // result then shows the callback never fired.
        ret = null;
        m.searchWalkRoute(JavaOnlyMap.of("fromAndTo",
                JavaOnlyMap.of("from", pos(30.0, 120.0), "to", pos(toLat, toLon)), "mode", 0), cb);
        ShadowLooper.idleMainLooper();
        return ret;
    }

    @Test
    public void searchWalkRouteAnswersTheRoute() {
        ReadableMap r = route(30.01, 120.01);
        assertEquals(0, r.getInt("errCode"));
        assertEquals(30.01, r.getMap("walkRouteQuery").getMap("fromAndTo").getMap("to").getDouble("latitude"), 1e-9);
        ReadableMap path = r.getArray("paths").getMap(0);
        double d = path.getDouble("distance");
        // 1,471 m is the straight-line distance: 0.01 degree is 1,112 m north and about 963 m east
        // at latitude 30, and the hypotenuse is about 1,471 m.
        assertEquals(1471, d, 10);
        // The duration must imply a walking speed between 0.8 and 2 m/s, that is, distance/2 <
        // duration < distance/0.8.
        assertTrue(path.getDouble("duration") > d / 2 && path.getDouble("duration") < d / 0.8);
        JavaOnlyArray steps = (JavaOnlyArray) path.getArray("steps");
        ReadableMap first = steps.getMap(0).getArray("positions").getMap(0);
        JavaOnlyArray lastPos = (JavaOnlyArray) steps.getMap(steps.size() - 1).getArray("positions");
        assertEquals(30.0, first.getDouble("latitude"), 1e-9);
        assertEquals(120.01, lastPos.getMap(lastPos.size() - 1).getDouble("longitude"), 1e-9);
    }

    @Test
    public void searchWalkRouteReportsAnUnroutableQuery() {
        // A destination a whole degree north must come back with a non-zero errCode and an empty
        // paths array.
        ReadableMap r = route(31.0, 120.0);
        assertNotEquals(0, r.getInt("errCode"));
        assertEquals(0, r.getArray("paths").size());
        // A query without "fromAndTo" fails without a result and still answers.
        ret = null;
        m.searchWalkRoute(JavaOnlyMap.of("mode", 0), cb);
        ShadowLooper.idleMainLooper();
        assertNotEquals(0, ret.getInt("errCode"));
    }

    @Test
    public void startLocationSendsFixesUntilStopped() {
        start(false);
        fix(30.0, 120.0);
        fix(30.5, 120.5);
        // Each fix reaches JS as its own event, and the second one carries latitude 30.5 in its
        // JSON.
        assertEquals(2, fixesSent().size());
        assertTrue(fixesSent().get(1), fixesSent().get(1).contains("\"latitude\":30.5"));
        assertEquals(30.5, AMapLocationKeeper.getLastLocation().getLatitude(), 1e-9);
        m.stopLocation(cb);
        // Stopping clears the keeper's last location, and a later fix adds no event, so the count
        // stays at two.
        assertNull(AMapLocationKeeper.getLastLocation());
        fix(31.0, 121.0);
        assertEquals(2, fixesSent().size());
    }

    @Test
    public void startLocationOnceSendsOneFix() {
        start(true);
        fix(30.0, 120.0);
        fix(30.5, 120.5);
        assertEquals(1, fixesSent().size());
    }

    @Test
    public void startLocationReportsMissingPermissionAndProviders() {
        m.startLocation(true, cb);
        ShadowLooper.idleMainLooper();
        // With no permission the event carries errCode 12; with permission but both providers off
        // it carries 13, and the keeper keeps that error as its last location.
        assertTrue(fixesSent().get(0), fixesSent().get(0).contains("\"errCode\":12"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        m.startLocation(true, cb);
        ShadowLooper.idleMainLooper();
        assertTrue(fixesSent().get(1), fixesSent().get(1).contains("\"errCode\":13"));
        assertEquals(13, AMapLocationKeeper.getLastLocation().getErrorCode());
    }

    @Test
    public void providerAndPermissionChecks() {
        // With GPS on and network off, isGPSEnabled answers true while isLBSEnabled answers false,
        // so the LBS check does not count GPS.
        shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        m.isGPSEnabled(cb);
        assertTrue(ret.getBoolean("enabled"));
        m.isLBSEnabled(cb);
        assertFalse(ret.getBoolean("enabled"));
        // With coarse granted and fine denied, the LBS permission check passes and the GPS one
        // fails.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        m.hasLbsPermission(cb);
        assertTrue(ret.getBoolean("hasPermission"));
        m.hasGpsPermission(cb);
        assertFalse(ret.getBoolean("hasPermission"));
    }

    @Test
    public void gotoSettingsStartsTheSettingsScreens() {
        m.gotoLoctionServices(cb);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        m.gotoAppSetting(cb);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.garvimex.client", i.getDataString());
    }

    @Test
    public void foregroundServiceRunsWithTheNotificationAndStops() throws Exception {
        ComponentName service = new ComponentName(app, AMapService.class);
        // The manifest must declare the service with the location foreground type, read here from
        // the package manager.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                app.getPackageManager().getServiceInfo(service, 0).getForegroundServiceType());
        m.startForegroundService(cb);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(service, i.getComponent());
        // The started intent is replayed into a real service instance so the notification built
        // from its extras can be inspected.
        ServiceController<AMapService> sc = Robolectric.buildService(AMapService.class, i).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals("活力圈", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("定向进行中...", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        m.stopForegroundService(cb);
        assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
        sc.destroy();
        assertTrue(shadowOf(sc.get()).isForegroundStopped());
    }

    @Test
    public void getConstantsHasTheRouteModes() {
        // Route-mode names map to fixed integers that JS reads from getConstants.
        assertEquals(1, m.getConstants().get("WalkMultipath"));
        assertEquals(5, m.getConstants().get("BusNoSubway"));
        assertEquals(9, m.getConstants().get("DrivingNoHighAvoidCongestionSaveMoney"));
        assertEquals(2, m.getConstants().get("RidingFast"));
    }
}
