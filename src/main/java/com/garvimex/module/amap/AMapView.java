/*
 * Wraps the AMap MapView as a React Native view: props arrive through public setters that adjust
 * UI settings, the camera, the user-location display, annotations and a single polyline, while
 * map, marker, camera and route callbacks all go to one AMapListener. Region changes reach
 * JavaScript as RegionChangeEvent objects through the UI manager's event dispatcher. Touch moves
 * and animate calls start a 100 ms polling loop that emits only when the visible bounds differ
 * from the last emitted ones; onCameraChange and onCameraChangeFinish emit and stop that loop. A
 * setRegion span that arrives before the view has a size is held in boundsToMove until
 * updateExtraData supplies width and height. The custom location marker is created lazily on a
 * successful fix and handed to the SensorEventHelper, which also reports heading changes.
 */
package com.garvimex.module.amap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.MotionEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RouteSearch;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.garvimex.module.amap.helper.AMapImageHelper;
import com.garvimex.module.amap.helper.AMapRnHelper;
import com.garvimex.module.amap.helper.SensorEventHelper;
import com.garvimex.module.amap.keeper.AMapLocationKeeper;
import com.garvimex.module.amap.keeper.AMapMarkerKeeper;
import com.garvimex.module.amap.keeper.AMapOverlayKeeper;
import com.garvimex.module.amap.keeper.AMapPolylineKeeper;
import com.garvimex.module.amap.other.AMapListener;
import com.garvimex.module.amap.other.LatLngBoundsUtils;
import com.garvimex.module.amap.other.RegionChangeEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The constructor needs the React context and the manager, so the standard View constructors are
 * absent and the lint check for them is suppressed.
 */
@SuppressLint("ViewConstructor")
public class AMapView extends MapView {

    private final String TAG = this.getClass().toString();


    /**
     * Assigned once in the constructor from getMap(); createScreenShot checks it for null, but
     * most other methods dereference it directly.
     */
    public AMap map;
    private final ThemedReactContext themedReactContext;
    private final EventDispatcher eventDispatcher;
    private final AMapViewManager manager;
    /**
     * Bounds carried by the last RegionChangeEvent sent; the polling runnable compares against it
     * so an unchanged region is not sent again.
     */
    private LatLngBounds lastBoundsEmitted;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; the camera callbacks pass it as the last
     * RegionChangeEvent argument.
     */
    private boolean isTouchDown = false;

    private boolean paused = false;
    /**
     * Guards against posting timerRunnable twice, which would start two self-rescheduling loops.
     */
    private boolean isMonitoringRegion = false;
    private Polyline polyline;
    private RouteSearch routeSearch;
    /**
     * Live markers keyed by the "id" string from the JS annotation info.
     */
    private Map<String, Marker> annotations = new HashMap<>();
    /**
     * Ids seen since the last setAnnotationInfos pass; anything in annotations but not here is
     * deleted at the end of that pass.
     */
    private Map<String, String> tempMarkIds = new HashMap<>();
    private Integer targetSdkVersion = null;
    /**
     * Pending span from setRegion, kept only while the view has no width or height yet.
     */
    private LatLngBounds boundsToMove;

    /**
     * hasPermissions reads these by index, so entry 0 and entry 1 must stay in this order.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private AMapListener aMapListener = null;

    /**
     * LOCATION_TYPE_FREE turns the map's location layer off; any other value is handed to
     * MyLocationStyle.myLocationType.
     */
    private int _locationType = LOCATION_TYPE_FREE;
    private boolean isMyLocationEnabled = false;
    /**
     * Remembered request for the location button, so re-enabling location can restore a button
     * that disabling had hidden.
     */
    private boolean isMyLocationButtonEnabled;

    /**
     * When false, getLocationMarker creates no marker and location fixes move nothing.
     */
    private boolean isMyLocationMarkerEnabled = true; // 默认显示
    private final SensorEventHelper sensorHelper;
    private Marker locationMarker;
    /**
     * The three keepers share this view's map and receive this view in their constructors.
     */
    public final AMapMarkerKeeper markerKeeper;
    public final AMapPolylineKeeper polylineKeeper;
    public final AMapOverlayKeeper overlayKeeper;


    // 用一个Handler每100毫秒检查一次地图区域变化.
    Handler timerHandler = new Handler();
    /**
     * Reschedules itself every 100 ms until stopMonitoringRegion removes it. The first tick always
     * emits, because lastBoundsEmitted may be null; later ticks emit only when BoundsAreDifferent
     * reports a change, and always pass true as the last event argument.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            LatLngBounds curBounds = map.getProjection().getVisibleRegion().latLngBounds;
            if (lastBoundsEmitted == null ||
                    LatLngBoundsUtils.BoundsAreDifferent(curBounds, lastBoundsEmitted)) {
                // 如果目前地图区域与上次发出的事件对应的区域有差异才处理, 否则什么都不做.
                CameraPosition cameraPosition = map.getCameraPosition();
                // Without a camera position there is no center to report, so this tick emits
                // nothing and lastBoundsEmitted stays as it was.
                if (cameraPosition != null) {
                    LatLng center = cameraPosition.target;
                    lastBoundsEmitted = curBounds;
                    eventDispatcher.dispatchEvent(new RegionChangeEvent
                            (getId(), curBounds, center, true));
                }
            }
            // Re-posted whether or not an event was sent, so polling continues until it is stopped
            // explicitly.
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Asynchronous: the outcome arrives later as an onMapScreenShot event carrying action
     * "screen-shot", and nothing at all happens if map is null.
     */
    public void createScreenShot() {
        if (map != null) {
            map.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    String errMsg = null;
                    File appDir = null;
                    String fileName = null;

                    WritableMap event = Arguments.createMap();
                    event.putString("action", "screen-shot");
                    // Only status 1 leads to saving; any other status is reported with the
                    // rendering-not-finished message.
                    if (status == 1) {
                        appDir = AMapImageHelper.getImagePath();
                        fileName = AMapImageHelper.getImageName();
                        // A null return from saveImageToGallery counts as success; any other
                        // string becomes errMsg with errCode 1.
                        errMsg = AMapImageHelper.saveImageToGallery(getContext(), appDir, fileName, bitmap);
                    } else {
                        errMsg = "渲染尚未完成";
                    }
                    if (errMsg != null) {
                        event.putInt("errCode", 1);
                        event.putString("errMsg", errMsg);
                    } else {
                        event.putInt("errCode", 0);
                        event.putString("errMsg", "success");
                        // The reported path joins the directory and file name with "/", and appDir
                        // is only non-null on this success path.
                        event.putString("file", appDir + "/" + fileName);
                    }
                    manager.pushEvent(AMapView.this, "onMapScreenShot", event);
                }
            });
        }
    }


    /**
     * Emits the current bounds and then stops polling, since the camera callback now reports the
     * region itself.
     */
    public void onCameraChange(CameraPosition cameraPosition) {
        LatLngBounds curBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng center = cameraPosition.target;
        lastBoundsEmitted = curBounds;
        eventDispatcher.dispatchEvent(new RegionChangeEvent
                (getId(), curBounds, center, isTouchDown));
        stopMonitoringRegion();
    }

    /**
     * Same emission as onCameraChange; recording lastBoundsEmitted keeps a polling tick that is
     * still running from sending the same bounds again.
     */
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLngBounds curBounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng center = cameraPosition.target;
        lastBoundsEmitted = curBounds;
        eventDispatcher.dispatchEvent(new RegionChangeEvent
                (getId(), curBounds, center, isTouchDown));
        stopMonitoringRegion();
    }

    private boolean hasPermissions() {
        Context context = this.getContext();
        // 精确定位和粗略定位两个权限都必须已授予.
        return PermissionChecker.checkSelfPermission(context, PERMISSIONS[0]) == PermissionChecker.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(context, PERMISSIONS[1]) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Keys are read in the order longitude, latitude, longitudeDelta, latitudeDelta, and the first
     * missing key stops reading. With only latitude and longitude given, both deltas stay 0,
     * hasSpan is false and the current zoom is kept. If latitude alone is missing, the new
     * longitude is paired with the current center latitude.
     */
    public void setRegion(ReadableMap region) {
        if (region == null) return;

        CameraPosition cp = map.getCameraPosition();
        LatLng center = cp.target;
        float zoom = cp.zoom;

        double lng = center.longitude;
        double lat = center.latitude;

        double lngDelta = 0;
        double latDelta = 0;

        try {
            lng = region.getDouble("longitude");
            lat = region.getDouble("latitude");
            lngDelta = region.getDouble("longitudeDelta");
            latDelta = region.getDouble("latitudeDelta");
        } catch (NoSuchKeyException e) {
            Log.e("AMap", e.getMessage());
        }

        // 根据经纬度设置区域
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(lat - latDelta / 2,
                        lng - lngDelta / 2),
                new LatLng(lat + latDelta / 2,
                        lng + lngDelta / 2));

        // 两个分支都先按当前缩放级别把中心移过去. 给了 delta 时再套用 bounds: 视图还没有尺寸时先保存, 等 updateExtraData 拿到宽高后再用
        // newLatLngBounds 移动; 已有尺寸时直接移动. 没有 delta 时保持当前缩放级别.
        boolean hasSpan = latDelta > 0 || lngDelta > 0;
        if (super.getHeight() <= 0 || super.getWidth() <= 0) {

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));

            boundsToMove = hasSpan ? bounds : null;

        } else {

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
            if (hasSpan) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
            }

            boundsToMove = null;

        }
    }

    /**
     * The stored flag is also checked by getLocationMarker before any marker is created.
     */
    public void setMyLocationEnabled(boolean isMyLocationEnabled) {
        this.isMyLocationEnabled = isMyLocationEnabled;
        _setMyLocationEnabled(isMyLocationEnabled);
    }

    /**
     * Public, static and not final; setLocationType and _setMyLocationEnabled compare against its
     * current value.
     */
    public static int LOCATION_TYPE_FREE = -1; // 自由型
    /**
     * Does nothing when the type is unchanged. It switches the map's location layer on or off
     * without consulting isMyLocationEnabled.
     */
    public void setLocationType(int t) {
        if (_locationType != t) {
            _locationType = t;
            if (t != LOCATION_TYPE_FREE) {
                MyLocationStyle mms = createLocationStyle();
                map.setMyLocationStyle(mms); // 设置定位蓝点的Style
                map.setMyLocationEnabled(true); // 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            } else {
                map.setMyLocationEnabled(false);
            }
        }
    }

    /**
     * Uses the icon from getEmptyBitmapDescriptor, zero stroke width and transparent stroke and
     * fill colors; the visible marker is the separate one from getLocationMarker.
     */
    private MyLocationStyle createLocationStyle() {
        return new MyLocationStyle()
                .myLocationIcon(AMapImageHelper.getEmptyBitmapDescriptor())
                .strokeWidth(0)
                .strokeColor(Color.TRANSPARENT)
                .radiusFillColor(Color.TRANSPARENT)
                .myLocationType(_locationType);
    }

    /**
     * The map's location layer is only touched when a non-free type is set, while listener
     * registration with the shared AMapLocationKeeper happens for every type. Disabling also
     * removes the custom marker.
     */
    public void _setMyLocationEnabled(boolean isMyLocationEnabled) {
        if (_locationType != LOCATION_TYPE_FREE) {
            if (isMyLocationEnabled) {

                MyLocationStyle mms = createLocationStyle();
                map.setMyLocationStyle(mms);

                // The button comes back only if it was requested earlier through
                // setMyLocationButtonEnabled.
                if (isMyLocationButtonEnabled) {
                    setMyLocationButtonEnabled(true);
                }
            }
            else {
                // 只隐藏按钮, 不改记下的 isMyLocationButtonEnabled, 重新开启定位时按钮才能回来.
                map.getUiSettings().setMyLocationButtonEnabled(false);
            }
            map.setMyLocationEnabled(isMyLocationEnabled);
        }

        AMapLocationKeeper locationKeeper = AMapLocationKeeper.getInstance(themedReactContext);

        if (isMyLocationEnabled) {
            locationKeeper.setLocationListener(aMapListener);
        }
        else {
            removeLocationMarker();
            locationKeeper.removeLocationListener();
        }
    }

    /**
     * Also clears the sensor helper's marker, so the helper no longer holds the removed marker.
     */
    public void removeLocationMarker() {
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
            sensorHelper.setCurrentMarker(null);
        }
    }

    /**
     * Disabling removes the current marker at once. Enabling creates nothing now; the marker
     * appears on the next successful fix through getLocationMarker.
     */
    public void setMyLocationMarkerEnabled(boolean isMyLocationMarkerEnabled) {
        this.isMyLocationMarkerEnabled = isMyLocationMarkerEnabled;
        _setMyLocationMarkerEnabled(this.isMyLocationMarkerEnabled);
    }

    // 用于更改是否显示定位标志
    public void _setMyLocationMarkerEnabled(boolean isMyLocationMarkerEnabled) {
        if (!isMyLocationMarkerEnabled) {
            if (locationMarker != null) {
                locationMarker.remove();
                locationMarker = null;
                sensorHelper.setCurrentMarker(null);
            }
        }
    }

    // 设置定位按钮是否显示，非必需设置。
    public void setMyLocationButtonEnabled(boolean isMyLocationButtonEnabled) {
        // Stored so _setMyLocationEnabled can restore the button after location has been turned
        // off and on again.
        this.isMyLocationButtonEnabled = isMyLocationButtonEnabled;
        map.getUiSettings().setMyLocationButtonEnabled(isMyLocationButtonEnabled);
    }

    /**
     * This setter and the ones below forward straight to the map's UiSettings and keep no local
     * copy.
     */
    public void setRotateGesturesEnabled(boolean rotateGesturesEnabled) {
        map.getUiSettings().setRotateGesturesEnabled(rotateGesturesEnabled);
    }

    public void setAllGesturesEnabled(boolean allGesturesEnabled) {
        map.getUiSettings().setAllGesturesEnabled(allGesturesEnabled);
    }

    public void setCompassEnabled(boolean compassEnabled) {
        map.getUiSettings().setCompassEnabled(compassEnabled);
    }

    public void setZoomControlsEnabled(boolean zoomControlsEnabled) {
        map.getUiSettings().setZoomControlsEnabled(zoomControlsEnabled);
    }

    public void setZoomGesturesEnabled(boolean zoomGesturesEnabled) {
        map.getUiSettings().setZoomGesturesEnabled(zoomGesturesEnabled);
    }

    public void setScrollGesturesEnabled(boolean scrollGesturesEnabled) {
        map.getUiSettings().setScrollGesturesEnabled(scrollGesturesEnabled);
    }

    public void setScaleControlsEnabled(boolean scaleControlsEnabled) {
        map.getUiSettings().setScaleControlsEnabled(scaleControlsEnabled);
    }

    public void setTiltGesturesEnabled(boolean tiltGesturesEnabled) {
        map.getUiSettings().setTiltGesturesEnabled(tiltGesturesEnabled);
    }
    public void setZoomInByScreenCenter(boolean centerZoom){
        map.getUiSettings().setZoomInByScreenCenter(centerZoom);
    }

    /**
     * Moves instantly with no animation; only the zoom level changes.
     */
    public void setZoomLevel(float level) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(level);
        map.moveCamera(cameraUpdate);
    }

    /**
     * Returns {coordinate, position}, where position holds the screen pixel x and y that the map
     * projection gives for the tapped LatLng.
     */
    public WritableMap makeClickEventData(LatLng point) {
        Point screenPoint = map.getProjection().toScreenLocation(point);
        WritableMap position = Arguments.createMap();
        position.putDouble("x", screenPoint.x);
        position.putDouble("y", screenPoint.y);

        WritableMap event = Arguments.createMap();
        event.putMap("coordinate", AMapRnHelper.handleLatLng(point));
        event.putMap("position", position);
        return event;
    }

    public void updateExtraData(Object extraData) {
        // boundsToMove 只在 setRegion 时给了 delta 且视图尚无尺寸的情况下才非空. 无论宽高是否可用, 最后都会清空, 所以保存的区域最多应用一次.
        if (boundsToMove != null && extraData instanceof HashMap) {
            HashMap data = (HashMap)extraData;
            Object w = data.get("width");
            Object h = data.get("height");
            // Only Float values are accepted. For example, width 360.7f and height 640.2f give a
            // 360 by 640 pixel move with zero padding; with any other type the move is skipped,
            // yet boundsToMove is still cleared below.
            if (w instanceof Float && h instanceof Float) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsToMove,
                        ((Float) w).intValue(), ((Float) h).intValue(), 0);
                map.moveCamera(cu);
            }

            boundsToMove = null;
        }
    }

    /**
     * Polling starts first so frames of the animation emit region events. A duration of 0 or less
     * moves instantly instead of animating.
     */
    public void animateToRegion(LatLngBounds bounds, int duration, int padding) {
        startMonitoringRegion();
        CameraUpdate llb = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        if (duration > 0) {
            map.animateCamera(llb, duration, null);
        } else {
            map.moveCamera(llb);
        }
    }

    /**
     * Same as animateToRegion, but recenters on the coordinate without changing the zoom.
     */
    public void animateToCoordinate(LatLng coordinate, int duration) {
        startMonitoringRegion();
        CameraUpdate ll = CameraUpdateFactory.newLatLng(coordinate);
        if (duration > 0) {
            map.animateCamera(ll, duration, null);
        } else {
            map.moveCamera(ll);
        }
    }

    /**
     * Only observes touches; every event is still passed to MapView, so map gestures keep working.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isTouchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging updates the sensor helper's bearing and starts region polling, which
                // the next camera callback stops.
                sensorHelper.updateCameraBearing();
                startMonitoringRegion();
                break;
            case MotionEvent.ACTION_UP:
                isTouchDown = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void startMonitoringRegion() {
        if (!isMonitoringRegion) {
            // The first poll runs 100 ms after this call, not immediately.
            timerHandler.postDelayed(timerRunnable, 100);
            isMonitoringRegion = true;
        }
    }

    public void stopMonitoringRegion() {
        if (isMonitoringRegion) {
            timerHandler.removeCallbacks(timerRunnable);
            isMonitoringRegion = false;
        }
    }


    /**
     * 所有地图、标记和相机事件都交给同一个 AMapListener 处理. 方向传感器在构造时就开始注册监听, 在 onDestroy 注销.
     */
    public AMapView(final ThemedReactContext context, AMapViewManager manager) {
        // map must be obtained before any listener is set, and the dispatcher is taken from
        // UIManagerModule so events reach this view's React id.
        super(context);
        themedReactContext = context;
        this.manager = manager;
        this.map = this.getMap();
        aMapListener = new AMapListener(this, manager);
        // 监听地图加载事件
        this.map.setOnMapLoadedListener(aMapListener);
        // 标记点相关事件
        this.map.setInfoWindowAdapter(aMapListener);
        this.map.setOnMarkerDragListener(aMapListener);
        this.map.setOnMarkerClickListener(aMapListener);

        this.map.setOnInfoWindowClickListener(aMapListener);
        this.map.setOnMapClickListener(aMapListener);
        this.map.setOnMapLongClickListener(aMapListener);
        // 监听地图视角变化事件
        this.map.setOnCameraChangeListener(aMapListener);

        this.eventDispatcher = context.getNativeModule(UIManagerModule.class).getEventDispatcher();

        // The orientation sensor is registered for the view's whole life and unregistered in
        // onDestroy.
        sensorHelper = new SensorEventHelper(this.getContext(), this.map);
        sensorHelper.registerSensorListener();

        markerKeeper = new AMapMarkerKeeper(this.map, this);
        polylineKeeper = new AMapPolylineKeeper(this.map, this);
        overlayKeeper = new AMapOverlayKeeper(this.map, this);
    }


    @Override
    public void onDestroy() {
        // The sensor listener is unregistered before the map itself is destroyed.
        sensorHelper.unRegisterSensorListener();
        super.onDestroy();
    }

    private boolean isFirstLocationChanged = true;

    /**
     * Creates the marker at most once, and only while location and marker display are both
     * enabled; otherwise it returns the existing marker, which may be null. With location on but
     * markers off, it returns null and fixes are ignored.
     */
    private Marker getLocationMarker() {
        boolean useMarker = isMyLocationEnabled
                && isMyLocationMarkerEnabled
                && locationMarker == null
                && map != null
                && sensorHelper != null;

        if (useMarker) {
            MarkerOptions options = new MarkerOptions()
                    .icon(AMapImageHelper.defaultLocationMarker())
                    .anchor(0.5f, 0.5f)
                    .draggable(false)
                    .infoWindowEnable(false);

            locationMarker = map.addMarker(options);
            locationMarker.setClickable(false);
            // A z-index of 1000 draws it above markers with lower z-index values.
            locationMarker.setZIndex(1000);


            sensorHelper.setCurrentMarker(locationMarker);

            // Set together with each newly created marker; every heading from the helper is pushed
            // to JS as an onHeadingChange event with errCode 0.
            sensorHelper.setOrientationListener(new SensorEventHelper.OrientationListener() {
                @Override
                public void onOrientationChange(float heading) {
                    WritableMap event = Arguments.createMap();
                    event.putInt("errCode", 0);
                    event.putString("errMsg", "success");
                    event.putDouble("heading", heading);
                    event.putString("action", "orientation-change");
                    manager.pushEvent(AMapView.this, "onHeadingChange", event);
                }
            });
        }

        return locationMarker;
    }

    /**
     * Fixes with a non-zero error code are ignored; a good fix may create the marker and then
     * moves it to the new position.
     */
    public void onLocationChanged(AMapLocation amapLocation) {
        int errCode = amapLocation.getErrorCode();
        if (errCode == 0) {
            // 标记处理
            Marker curLocationMarker = getLocationMarker();
            if (curLocationMarker != null) {
                double lat = amapLocation.getLatitude();
                double lon = amapLocation.getLongitude();
                LatLng location = new LatLng(lat, lon);
                curLocationMarker.setPosition(location);
            }
        }
    }

    /**
     * Needs a string id and a readable LatLng. The id is recorded in tempMarkIds before the
     * options are built, so if getMarkerOptions returns null an existing marker with that id is
     * kept rather than removed by setAnnotationInfos.
     */
    public void addAnnotation(ReadableMap info) {
        if (AMapRnHelper.hasString(info, "id")) {
            LatLng latLng = AMapRnHelper.getLatLng(info);
            if (latLng != null) {
                String markerId = info.getString("id");
                tempMarkIds.put(markerId, markerId);

                MarkerOptions mo = AMapRnHelper.getMarkerOptions(info, this);
                if (mo != null) {
                    // Same id means replace: the old marker is removed from the map before the new
                    // one is stored under that key.
                    if (annotations.containsKey(markerId)) {
                        // 如果已经存在, 删除之
                        annotations.get(markerId).remove();
                    }

                    Marker mark = map.addMarker(mo);
                    // The raw info map travels with the marker, so marker callbacks can read the
                    // JS data back.
                    mark.setObject(info); // 用于传递参数
                    annotations.put(markerId, mark);
                }
            }
        }
    }

    /**
     * Reconciles markers with the array. Example: annotations {a, b} and infos [a, c] leaves a
     * replaced, c added and b removed. Entries that are not maps are skipped and so count as
     * absent.
     */
    public void setAnnotationInfos(ReadableArray infos) {
        int len = infos.size();
        for (int i = 0; i < len; i++) {
            if (AMapRnHelper.isMap(infos, i)) {
                ReadableMap info = infos.getMap(i);
                addAnnotation(info);
            }
        }

        // 删除已经被清除的标记点(tempMarkIds 中不包含的)
        Iterator<String> iterator = annotations.keySet().iterator();
        while (iterator.hasNext()) {
            String markerId = iterator.next();
            if (!tempMarkIds.containsKey(markerId)) {
                annotations.get(markerId).remove();
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the key loop.
                iterator.remove();
            }
        }

        // Cleared so the next pass starts empty; ids added by direct addAnnotation calls stay here
        // until that pass.
        tempMarkIds.clear(); // 清除临时标记id信息
    }

    /**
     * Only one polyline is kept: the previous one is removed from the map before the new one is
     * added.
     */
    public void setPolyline(ReadableMap polylineInfo) {
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }

        PolylineOptions po = AMapRnHelper.getPolylineOptions(polylineInfo);

        polyline = map.addPolyline(po);
    }

    /**
     * Created lazily on first use; route results are delivered to aMapListener.
     */
    public void checkRouteSearch() {
        if (routeSearch == null) {
            routeSearch = new RouteSearch(getContext());
            routeSearch.setRouteSearchListener(aMapListener);
        }
    }

    /**
     * Starts from AMapLocationKeeper's last fix and does nothing when there has been no fix yet.
     */
    public void searchWalkRoute(LatLng endPosition) {
        AMapLocation location = AMapLocationKeeper.getLastLocation();
        if (location != null) {
            searchWalkRoute(
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    endPosition
                    );
        }
    }

    public void searchWalkRoute(LatLng beginPosition, LatLng endPosition) {



        checkRouteSearch();

        LatLonPoint beginPoint = new LatLonPoint(
                beginPosition.latitude, beginPosition.longitude);
        LatLonPoint endPoint = new LatLonPoint(
                endPosition.latitude, endPosition.longitude);

        RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(beginPoint, endPoint);

        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(ft, 0);

        // Asynchronous; the walking route comes back through the listener set in checkRouteSearch.
        routeSearch.calculateWalkRouteAsyn(query);
    }
}
