/*
 * Exposes AMap location, distance and walking-route features to React Native JS as the module
 * AMapAPI. Query methods answer through a JS callback with a map whose errCode is 0 on success,
 * and most methods act only while a current activity exists. Location fixes come from
 * AMapLocationKeeper: startLocation and stopLocation drive it, getDistanceBetweenLocation reads
 * its last fix, and the static onLocationChanged forwards each fix to JS as an event through the
 * context saved by the constructor. The static ICON is assigned by MainApplication and sent to
 * AMapService when the foreground service starts.
 */
package com.garvimex.module.amap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.garvimex.module.amap.helper.AMapRnHelper;
import com.garvimex.module.amap.keeper.AMapLocationKeeper;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class AMapModule extends ReactContextBaseJavaModule {

    public static final String moduleName = "AMapAPI";

    /**
     * Static so that onLocationChanged can reach JS without a module instance. Each constructor
     * call overwrites it, so it holds the most recently created module's context, and it stays
     * null until a module exists.
     */
    public static ReactApplicationContext reactContext = null;

    /**
     * Resource id of the foreground service's small notification icon; it is 0 until assigned.
     */
    public static int ICON;

    @Override
    public String getName() {
        return moduleName;
    }

    public AMapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        AMapModule.reactContext = reactContext;
    }

    /**
     * Sums the straight-line distances between consecutive usable points of arr, in order. Entries
     * that aren't maps, or that AMapRnHelper can't turn into a LatLng, are skipped, so the next
     * usable point joins to the last one. Example: A, a string, B, C with A–B 100 and B–C 50 gives
     * 150 and errCode 0. Fewer than two entries gives errCode 1, "fail" and distance 0. Two or
     * more entries with under two usable points give distance 0 with errCode 0.
     */
    @ReactMethod
    public void getDistance(ReadableArray arr, Callback onRet) {
        int count = arr.size();
        LatLng lastLatLng = null;
        float distance = 0.0f;
        String errMsg = "success";
        int errCode = 0;
        if (count >= 2) {
            for (int i = 0; i < count; i++) {
                if (arr.getType(i).equals(ReadableType.Map)) {
                    ReadableMap rm = arr.getMap(i);
                    LatLng latLng = AMapRnHelper.getLatLng(rm);
                    if (latLng != null) {
                        if (lastLatLng != null) {
                            distance += AMapUtils.calculateLineDistance(lastLatLng, latLng);
                        }
                        lastLatLng = latLng;
                    }
                }
            }
        } else {
            errCode = 1;
            errMsg = "fail";
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("errCode", errCode);
        writableMap.putString("errMsg", errMsg);
        writableMap.putDouble("distance", distance);
        onRet.invoke(writableMap);
    }

    /**
     * Measures from the given point to the last fix held by AMapLocationKeeper. A missing fix is
     * checked first, so when both are missing errCode is 1. errCode 2 means only the given point
     * was unusable, and distance stays 0 on either error.
     */
    @ReactMethod
    public void getDistanceBetweenLocation(ReadableMap rm, Callback onRet) {
        LatLng latLng1 = AMapRnHelper.getLatLng(rm);
        float distance = 0.0f;
        String errMsg = "success";
        int errCode = 0;
        AMapLocation location = AMapLocationKeeper.getLastLocation();
        if (latLng1 == null || location == null) {
            if (location == null) {
                errMsg = "location invaild";
                errCode = 1;
            } else {
                errMsg = "position invaild";
                errCode = 2;
            }
        } else {
            LatLng latLng2 = new LatLng(location.getLatitude(), location.getLongitude());
            distance = AMapUtils.calculateLineDistance(latLng1, latLng2);
        }
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("errCode", errCode);
        writableMap.putString("errMsg", errMsg);
        writableMap.putDouble("distance", distance);
        onRet.invoke(writableMap);
    }

    private RouteSearch routeSearch;

    /**
     * Creates a single RouteSearch lazily and reuses it on every later call. searchWalkRoute does not
     * use it: each of its searches has its own instance.
     */
    public void checkRouteSearch() {
        if (routeSearch == null) {
            routeSearch = new RouteSearch(this.getReactApplicationContext());
        }
    }

    @ReactMethod
    public void searchWalkRoute(ReadableMap rm, final Callback onRet) {
        final RouteSearch routeSearch = new RouteSearch(this.getReactApplicationContext());
        RouteSearch.WalkRouteQuery walkRouteQuery = AMapRnHelper.getWalkRouteQuery(rm);
        // Each call has its own instance, so its listener answers only this call's query and a
        // search still in flight keeps its own callback.
        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult result, int code) {}

            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int code) {}

            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int code) {
                // 1000 is the AMap success code, reported to JS as 0
                int errCode = code == 1000 ? 0 : code;
                // A failed search may come back without a result; then only errCode is sent.
                WritableMap writableMap = result != null ? AMapRnHelper.handleWalkRouteResult(result) : Arguments.createMap();
                writableMap.putInt("errCode", errCode);
                if (onRet != null) {
                    onRet.invoke(writableMap);
                }
            }

            @Override
            public void onRideRouteSearched(RideRouteResult result, int code) {}
        });
        // Returns at once; the answer reaches onRet later from onWalkRouteSearched, and the other
        // three listener methods drop their results.
        routeSearch.calculateWalkRouteAsyn(walkRouteQuery);
    }

    /**
     * Does nothing until a module has been constructed; otherwise it sends the fix to JS as an
     * onLocationChanged event, in the shape AMapRnHelper builds.
     */
    public static void onLocationChanged(AMapLocation location) {
        if (AMapModule.reactContext != null) {
            RCTNativeAppEventEmitter eventEmitter = AMapModule.reactContext.getJSModule(RCTNativeAppEventEmitter.class);
            if (eventEmitter != null) {
                WritableMap params = AMapRnHelper.handleAMapLocation(location);
                eventEmitter.emit("onLocationChanged", params);
            }
        }
    }

    @ReactMethod
    public void startLocation(boolean isOnce, Callback onRet) {
        // With no current activity nothing starts; otherwise isOnce goes to the keeper obtained
        // for this activity.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            AMapLocationKeeper.getInstance(activity).startLocation(isOnce);
        }
    }

    @ReactMethod
    public void isGPSEnabled(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Reports only whether the GPS provider is switched on, not whether permission is
            // granted; isLBSEnabled does the same for the network provider.
            boolean isEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            int errCode = 0;
            String errMsg = "";
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", errCode);
            writableMap.putString("errMsg", errMsg);
            writableMap.putBoolean("enabled", isEnable);
            onRet.invoke(writableMap);
        }
    }

    @ReactMethod
    public void isLBSEnabled(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean isEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            int errCode = 0;
            String errMsg = "";
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", errCode);
            writableMap.putString("errMsg", errMsg);
            writableMap.putBoolean("enabled", isEnable);
            onRet.invoke(writableMap);
        }
    }

    /**
     * Reads the app's targetSdkVersion through the current activity. It returns 0 when there is no
     * activity or the lookup fails, which sends the permission checks down their PermissionChecker
     * branch.
     */
    private int getTargetSdkVersion() {
        int targetSdkVersion = 0;
        Activity activity = getCurrentActivity();
        if (activity != null) {
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdkVersion;
    }

    @ReactMethod
    public void hasLbsPermission(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            boolean hasPermission = true;
            String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
            // Below API 23 location permission is granted at install, so true is reported. From
            // API 23, an app targeting 23 or higher checks the runtime grant directly. An app with
            // an older target uses PermissionChecker, which also reflects app-op revocation that
            // checkPermission would not report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = getTargetSdkVersion();
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    // Outside a binder transaction, getCallingPid and getCallingUid return this
                    // process's own ids, so this checks the app itself.
                    hasPermission = activity.checkPermission(permission, Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
                }
            }
            int errCode = 0;
            String errMsg = "";
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", errCode);
            writableMap.putString("errMsg", errMsg);
            writableMap.putBoolean("hasPermission", hasPermission);
            onRet.invoke(writableMap);
        }
    }

    /**
     * Makes the same decision as hasLbsPermission, applied to fine rather than coarse location.
     */
    @ReactMethod
    public void hasGpsPermission(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            boolean hasPermission = true;
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = getTargetSdkVersion();
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    hasPermission = activity.checkPermission(permission, Binder.getCallingPid(), Binder.getCallingUid()) == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
                }
            }
            int errCode = 0;
            String errMsg = "";
            WritableMap writableMap = Arguments.createMap();
            writableMap.putInt("errCode", errCode);
            writableMap.putString("errMsg", errMsg);
            writableMap.putBoolean("hasPermission", hasPermission);
            onRet.invoke(writableMap);
        }
    }

    @ReactMethod
    public void gotoLoctionServices(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Opens the system screen where location providers are switched on or off.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
        }
    }

    @ReactMethod
    public void gotoAppSetting(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName = activity.getPackageName();
            // API 9 and up opens the app's details page by package URI. API 8 and below needs the
            // old settings class, with the package name passed as an extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.setData(Uri.fromParts("package", packageName, null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                localIntent.setAction(Intent.ACTION_VIEW);
                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                localIntent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
            activity.startActivity(localIntent);
        }
    }

    @ReactMethod
    public void startForegroundService(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // The notification's small icon, title and text go to AMapService as extras under
            // smallIcon, contentTitle and contentText; the icon is whatever ICON holds at this
            // moment.
            Intent i = new Intent(activity, AMapService.class);
            Bundle b = new Bundle();
            b.putInt("smallIcon", ICON);
            b.putString("contentTitle", "活力圈");
            b.putString("contentText", "定向进行中...");
            i.putExtras(b);
            activity.startService(i);
        }
    }

    @ReactMethod
    public void stopForegroundService(final Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Stopping needs only the service class, with no extras.
            Intent stopIntent = new Intent(activity, AMapService.class);
            activity.stopService(stopIntent);
        }
    }

    @ReactMethod
    public void stopLocation(Callback onRet) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Needs a current activity to reach the keeper, just as startLocation does.
            AMapLocationKeeper.getInstance(activity).stopLocation();
        }
    }


    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Exported to JS as this module's constants. Numbering restarts at 0 in each of the Bus,
        // Driving, Walk and Riding groups, so a value only has meaning together with its mode.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("BusDefault", 0);
        constants.put("BusSaveMoney", 1);
        constants.put("BusLeaseChange", 2);
        constants.put("BusLeaseWalk", 3);
        constants.put("BusComfortable", 4);
        constants.put("BusNoSubway", 5);
        constants.put("DrivingDefault", 0);
        constants.put("DrivingSaveMoney", 1);
        constants.put("DrivingShortDistance", 2);
        constants.put("DrivingNoExpressways", 3);
        constants.put("DrivingAvoidCongestion", 4);
        constants.put("DrivingMultiStrategy", 5);
        constants.put("DrivingNoHighWay", 6);
        constants.put("DrivingNoHighWaySaveMoney", 7);
        constants.put("DrivingSaveMoneyAvoidCongestion", 8);
        constants.put("DrivingNoHighAvoidCongestionSaveMoney", 9);
        constants.put("WalkDefault", 0);
        constants.put("WalkMultipath", 1);
        constants.put("RidingDefault", 0);
        constants.put("RidingRecommend", 1);
        constants.put("RidingFast", 2);
        return constants;
    }
}
