/*
 * Bridges AMap map, marker, camera, location and route-search callbacks to one AMapView and sends
 * them as named events through AMapViewManager.pushEvent. Point-based events share the payload
 * from makeClickEventData, which holds a geographic coordinate and its screen position. Each event
 * adds an action string, and marker events add a copy of the data stored on the marker.
 * lastClickMarker links a marker tap to the next map tap, which hides that marker's info window.
 * As the map's location source, activate and deactivate attach this object to the
 * AMapLocationKeeper singleton and detach it again; the keeper delivers fixes to
 * onLocationChanged.
 */
package com.garvimex.module.amap.other;

import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.garvimex.module.amap.AMapView;
import com.garvimex.module.amap.AMapViewManager;
import com.garvimex.module.amap.helper.AMapRnHelper;
import com.garvimex.module.amap.keeper.AMapLocationKeeper;

public class AMapListener implements
        LocationSource,
        AMapLocationListener,
        AMap.OnMapLoadedListener,
        AMap.InfoWindowAdapter,
        AMap.OnMarkerDragListener,
        AMap.OnMarkerClickListener,
        AMap.OnInfoWindowClickListener,
        AMap.OnMapClickListener,
        AMap.OnMapLongClickListener,
        AMap.OnCameraChangeListener,
        RouteSearch.OnRouteSearchListener {

    // 地图容器控件
    private AMapView view;
    // 地图管理控件
    private AMapViewManager manager;
    // 上一次点击的标记对象
    private Marker lastClickMarker;

    /**
     * 构造函数
     *
     * @param view    地图容器控件
     * @param manager 地图管理控件
     */
    public AMapListener(AMapView view, AMapViewManager manager) {
        this.view = view;
        this.manager = manager;
    }

    @Override
    public void onMapLoaded() {
        Log.i("AMap", "mapLoaded");
        // The ready event carries an empty payload.
        manager.pushEvent(view, "onMapReady", Arguments.createMap());
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        pushMarkerEvent(marker, "onMarkerDragStart", "marker-drag-start");
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        pushMarkerEvent(marker, "onMarkerDrag", "marker-drag");
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        pushMarkerEvent(marker, "onMarkerDragEnd", "marker-drag-end");
    }

    // 拖动事件与 onMarkerPress 同形: coordinate, position, action, data.
    private void pushMarkerEvent(Marker marker, String name, String action) {
        // Markers without attached data send no drag events.
        if (marker.getObject() != null) {
            WritableMap event = makeClickEventData(marker.getPosition());
            event.putString("action", action);
            event.putMap("data", AMapRnHelper.copyReadableMap((ReadableMap) marker.getObject()));
            manager.pushEvent(view, name, event);
        }
    }

    /**
     * 标记被点击
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers that carry data push an event and show their info window. True is still
        // returned for every marker, so the map treats each marker tap as handled.
        if (marker.getObject() != null) {
            ReadableMap readableMap = (ReadableMap) marker.getObject();
            WritableMap event = makeClickEventData(marker.getPosition());
            event.putString("action", "marker-press");
            event.putMap("data", AMapRnHelper.copyReadableMap(readableMap));
            manager.pushEvent(view, "onMarkerPress", event);
            // Kept so that onMapClick can hide this info window; a later marker tap simply
            // replaces it.
            lastClickMarker = marker;
            marker.showInfoWindow();
        }
        return true;
    }

    /**
     * 气泡被点击
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker.getObject() != null) {
            ReadableMap rdata = (ReadableMap) marker.getObject();
            WritableMap event = makeClickEventData(marker.getPosition());
            event.putString("action", "callout-press");
            event.putMap("data", AMapRnHelper.copyReadableMap(rdata));
            manager.pushEvent(view, "onCalloutPress", event);
        }
    }

    /**
     * 地图被点击
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // The press event is sent whether or not an info window was open.
        if (lastClickMarker != null) {
            lastClickMarker.hideInfoWindow();
        }
        WritableMap event = makeClickEventData(latLng);
        event.putString("action", "press");
        manager.pushEvent(view, "onPress", event);
    }

    /**
     * 地图被长按
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        WritableMap event = makeClickEventData(latLng);
        event.putString("action", "long-press");
        manager.pushEvent(view, "onLongPress", event);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Camera changes are handed to the view; this class pushes no camera event itself.
        view.onCameraChange(cameraPosition);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        view.onCameraChangeFinish(cameraPosition);
    }

    public WritableMap makeClickEventData(LatLng point) {
        // The map projection turns the coordinate into pixel coordinates, which are stored as
        // doubles under x and y.
        Point screenPoint = view.getMap().getProjection().toScreenLocation(point);
        WritableMap position = Arguments.createMap();
        position.putDouble("x", screenPoint.x);
        position.putDouble("y", screenPoint.y);

        WritableMap event = Arguments.createMap();
        event.putMap("coordinate", AMapRnHelper.handleLatLng(point));
        event.putMap("position", position);

        return event;
    }

    /**
     * 当步行导航完成
     *
     * @param walkRouteResult 步行导航结果
     * @param errCode         错误码
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int errCode) {
        // errCode is passed through as the search returned it, and errMsg is always an empty
        // string.
        WritableMap event = AMapRnHelper.handleWalkRouteResult(walkRouteResult);
        event.putString("action", "on-walk-route-searched");
        event.putInt("errCode", errCode);
        event.putString("errMsg", "");
        manager.pushEvent(view, "onWalkRouteSearch", event);
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int errCode) {

    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int errCode) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int errCode) {

    }

    /**
     * 当定位完成
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            int errCode = amapLocation.getErrorCode();
            // A failed fix is only logged here; it still reaches the view and the
            // onLocationChanged event.
            if (errCode != 0) {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
            view.onLocationChanged(amapLocation);
            WritableMap event = AMapRnHelper.handleAMapLocation(amapLocation);
            event.putString("action", "on-location-changed");
            manager.pushEvent(view, "onLocationChanged", event);
        }
    }

    /**
     * 定位控件激活
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // getInstance(null) only returns an instance that was created earlier with a context. Both
        // setters return the keeper. After this, this object gets every fix, and the map's
        // listener gets only fixes with error code 0.
        AMapLocationKeeper.getInstance(null)
                .setLocationListener(this)
                .setLocationListener(onLocationChangedListener);
    }

    /**
     * 定位控件停用
     */
    @Override
    public void deactivate() {
        // Both listeners are cleared together; the location client itself is not stopped.
        AMapLocationKeeper.getInstance(null).removeLocationListener();
    }

}
