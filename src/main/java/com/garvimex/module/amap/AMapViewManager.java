/*
 * Bridges a native AMap map view into React Native: it creates and drops AMapView instances,
 * copies JS props onto map settings, runs numbered commands sent from JS and declares the event
 * names JS may subscribe to. Each view it creates is also added to the static aMapViews list, so
 * the static lifecycle methods can pass host Activity calls to every live map. A view leaves that
 * list when React drops it, or all at once in onDestroy. Commands reach receiveCommand with ids
 * taken from getCommandsMap, read their arguments by position and hand the work to the view or to
 * its marker, polyline and overlay keepers. View events go back to JS through pushEvent, keyed by
 * the view's id.
 */
package com.garvimex.module.amap;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.garvimex.module.amap.helper.AMapRnHelper;
import com.garvimex.module.amap.keeper.AMapLocationKeeper;
import com.garvimex.module.amap.other.SizeReportingShadowNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AMapViewManager extends ViewGroupManager<AMapView> {
  public static final String LOG_TAG = "AMapViewManager";
  public static final String REACT_CLASS = "RCTAMap";

  /**
   * Command ids. getCommandsMap publishes them to JS by name and receiveCommand switches on the
   * same values, so each id must stay unique and both places must agree.
   */
  public static final int ANIMATE_TO_REGION = 1;
  public static final int ANIMATE_TO_COORDINATE = 2;
  public static final int FIT_TO_ELEMENTS = 3;
  public static final int ANIMATE_TO_ZOOM_LEVEL = 4;
  public static final int SET_ANNOTATION_INFOS = 5;
  public static final int GET_MAP_SCREEN_SHOT = 6;
  public static final int ANIMATE_TO_POSITIONS = 7;
  public static final int SEARCH_WALK_ROUTE = 8;
  public static final int ADD_POLYLINE = 9;
  public static final int REMOVE_POLYLINE = 10;
  public static final int CLEAR_POLYLINE = 11;
  public static final int ADD_MARKER = 12;
  public static final int REMOVE_MARKER = 13;
  public static final int CLEAR_MARKER = 14;
  public static final int COMPONENT_DID_MOUNT = 15;
  public static final int COMPONENT_WILL_UNMOUNT = 16;
  public static final int ADD_GROUND_OVERLAY = 17;
  public static final int REMOVE_GROUND_OVERLAY = 18;


  /**
   * Lookup table from the JS mapType string to the AMap map type constant, read only by
   * setMapType.
   */
  private final Map<String, Integer> MAP_TYPES = MapBuilder.of(
    "normal", AMap.MAP_TYPE_NORMAL,
    "satellite", AMap.MAP_TYPE_SATELLITE,
    "night", AMap.MAP_TYPE_NIGHT,
    "navi", AMap.MAP_TYPE_NAVI
  );

  /**
   * Static, so it is shared by every manager instance. It holds each view created and not yet
   * dropped, and the static lifecycle forwarders at the end of the class walk it.
   */
  static List<MapView> aMapViews = new ArrayList<>();

  /**
   * Overwritten with the context of the most recently created view. emitMapError depends on it, so
   * it is null until the first view has been created.
   */
  private ReactContext reactContext;

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected AMapView createViewInstance(ThemedReactContext context) {
    // Calls onCreate with no saved state and then onResume right away, so the map runs before any
    // host lifecycle call arrives. Only after that is the view registered for the static
    // forwarders.
    reactContext = context;
    final AMapView view = new AMapView(context, this);
    view.onCreate(null);
    view.onResume();
    aMapViews.add(view);
    return view;
  }

  @Override
  public void onDropViewInstance(AMapView view) {
    // The view is taken out of aMapViews before it is destroyed, so the static forwarders never
    // reach a destroyed map.
    super.onDropViewInstance(view);
    aMapViews.remove(view);
    view.onDestroy();
  }

  /**
   * Sends a global "onError" device event that carries no view id, unlike pushEvent, which targets
   * a single view.
   */
  private void emitMapError(String message, String type) {
    WritableMap event = Arguments.createMap();
    event.putString("message", message);
    event.putString("type", type);
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onError", event);
  }

  @ReactProp(name = "allGesturesEnabled", defaultBoolean = true)
  public void setAllGesturesEnabled(final AMapView view, boolean allGesturesEnabled) {
    view.getMap().getUiSettings().setAllGesturesEnabled(allGesturesEnabled);
  }

  @ReactProp(name = "rotateEnabled", defaultBoolean = true)
  public void setRotateGesturesEnabled(final AMapView view, final boolean enable) {
    view.setRotateGesturesEnabled(enable);

  }

  @ReactProp(name = "zoomEnabled", defaultBoolean = true)
  public void setZoomGesturesEnabled(final AMapView view, final boolean enable) {
    view.setZoomGesturesEnabled(enable);
  }

  @ReactProp(name = "scrollEnabled", defaultBoolean = true)
  public void setScrollGesturesEnabled(final AMapView view, final boolean enable) {
    view.setScrollGesturesEnabled(enable);
  }

  @ReactProp(name = "rotateCameraEnabled", defaultBoolean = true)
  public void setTiltGesturesEnabled(final AMapView view, final boolean enable) {
    view.setTiltGesturesEnabled(enable);
  }

  @ReactProp(name = "showsCompass", defaultBoolean = true)
  public void setCompassEnabled(final AMapView view, final boolean enable) {
    view.setCompassEnabled(enable);
  }

  @ReactProp(name = "showsScale", defaultBoolean = true)
  public void setScaleControlsEnabled(final AMapView view, final boolean enable) {
    view.setScaleControlsEnabled(enable);
  }

  @ReactProp(name = "showZoomControls", defaultBoolean = true)
  public void setZoomControlsEnabled(final AMapView view, final boolean enable) {
    view.setZoomControlsEnabled(enable);
  }

  @ReactProp(name = "showLocationButton", defaultBoolean = true)
  public void setMyLocationButtonEnabled(final AMapView view, final boolean enable) {
    view.setMyLocationButtonEnabled(enable);
  }

  @ReactProp(name = "showsUserLocation", defaultBoolean = true)
  public void setMyLocationMarkerEnabled(final AMapView view, final boolean enable) {
    view.setMyLocationMarkerEnabled(enable);
  }

  @ReactProp(name = "isZoomInByScreenCenter", defaultBoolean = true)
  public void setZoomInByScreenCenter(final AMapView view, final boolean enable) {
    view.setZoomInByScreenCenter(enable);
  }

  @ReactProp(name = "locationEnabled", defaultBoolean = true)
  public void setMyLocationEnabled(final AMapView view, final boolean enable) {
    view.setMyLocationEnabled(enable);
  }

  @ReactProp(name = "locationType")
  public void setLocationType(final AMapView view, @Nullable String type) {
    // A null type or an unknown string leaves LOCATION_TYPE_FREE, and the other names map to 0
    // through 4. For example "follow" gives 2 and "abc" stays free.
    int lt = AMapView.LOCATION_TYPE_FREE;
    if (type != null) {
      switch (type) {
        case "free": lt = AMapView.LOCATION_TYPE_FREE; break;
        case "show": lt = 0; break;
        case "locate": lt = 1; break;
        case "follow": lt = 2; break;
        case "mapRotate": lt = 3; break;
        case "locationRotate": lt = 4; break;
      }
    }
    view.setLocationType(lt);
  }

  @ReactProp(name = "region")
  public void setRegion(final AMapView view, final ReadableMap region) {
    view.setRegion(region);
  }

  @ReactProp(name = "mapType")
  public void setMapType(final AMapView view, @Nullable String typeName) {
    // Looks up the map type id for the string sent from JavaScript. A null (removed) or unknown
    // name gives the normal map.
    Integer typeId = MAP_TYPES.get(typeName);
    view.map.setMapType(typeId != null ? typeId : AMap.MAP_TYPE_NORMAL);
  }

  @ReactProp(name = "showsTraffic", defaultBoolean = false)
  public void setShowTraffic(final AMapView view, boolean showTraffic) {
    view.map.setTrafficEnabled(showTraffic);
  }

  /**
   * When the prop is removed React passes the default of 10, and the double is narrowed to the
   * float the view expects.
   */
  @ReactProp(name = "zoomLevel", defaultDouble = 10D)
  public void setZoomLevel(final AMapView view, final double level) {
    view.setZoomLevel((float)level);
  }

  @ReactProp(name = "annotations")
  public void setAnnotations(final AMapView view, final ReadableArray annotations) {
    view.setAnnotationInfos(annotations);
  }

  @ReactProp(name = "polyline")
  public void setPolyline(final AMapView view, final ReadableMap polyline) {
    view.setPolyline(polyline);
  }

  @Override
  public void receiveCommand(AMapView view, int commandId, @Nullable ReadableArray args) {
    // A null argument array ends every command here, even commands that read no arguments, such as
    // clearMarker or getMapScreenShot.
    if (null == args) return;

    switch (commandId) {
      case ANIMATE_TO_REGION: {
        if (AMapRnHelper.isMap(args,0)){
          ReadableMap region = args.getMap(0);
          // Runs only when all four keys are present and numeric. If any key is missing or has the
          // wrong type, the command does nothing.
          if (region.hasKey("longitude") && region.hasKey("latitude") && region.hasKey("longitudeDelta") && region.hasKey("latitudeDelta")
            && region.getType("longitude").equals(ReadableType.Number) && region.getType("latitude").equals(ReadableType.Number)
            && region.getType("longitudeDelta").equals(ReadableType.Number) && region.getType("latitudeDelta").equals(ReadableType.Number))
          {
          double lng = region.getDouble("longitude");
          double lat = region.getDouble("latitude");
          double lngDelta = region.getDouble("longitudeDelta");
          double latDelta = region.getDouble("latitudeDelta");


          // Builds bounds centred on the coordinate and spanning the full deltas. For latitude 30
          // with delta 2 and longitude 120 with delta 4, the result runs from 29,118 to 31,122.
          LatLngBounds bounds = new LatLngBounds(new LatLng(lat - latDelta / 2, lng - lngDelta / 2),
            new LatLng(lat + latDelta / 2, lng + lngDelta / 2));
          int duration = 0;
          int paddingTop = 0;

          // Argument 1 is the duration, truncated to an int with no lower limit here. It stays 0
          // when the argument is absent or not a number.
          if (AMapRnHelper.isNumber(args,1)){
            double temp = args.getDouble(1);
            duration = (int)temp;
          }

          // Argument 2 is the top padding, clamped to at least 1 when given. For example 0.5
          // truncates to 0 and then becomes 1, and an absent argument leaves it at 0.
          if (AMapRnHelper.isNumber(args,2)) {
            double temp = args.getDouble(2);
            paddingTop = Math.max(1, (int)temp);
          }

          AMapLocation location = AMapLocationKeeper.getLastLocation();

          // If argument 3 is true and a last known location exists, the bounds grow to include the
          // user's position. False, or no stored location, keeps the bounds as they are.
          if (AMapRnHelper.isBoolean(args,3)) {
            boolean ignoreUserLocation = args.getBoolean(3);
            if ( ignoreUserLocation && location != null ) {
              LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
              bounds = bounds.including(latlng);
            }
          }

          view.animateToRegion(bounds, duration, paddingTop);
        }
      }} break;

      case ANIMATE_TO_COORDINATE: {
        if (AMapRnHelper.isMap(args,0)){
          ReadableMap param0 = args.getMap(0);
          LatLng latlng = AMapRnHelper.getLatLng(param0);
          // Only animates when argument 1 is a number, with the duration clamped to at least 1.
          // Without that argument the command does nothing, even when the coordinate is valid.
          if (AMapRnHelper.isNumber(args,1)){
            double param1 = args.getDouble(1);
            view.animateToCoordinate(latlng, Math.max(1, (int) param1));
          }
        }
      } break;

      case ANIMATE_TO_ZOOM_LEVEL: {
        // Argument 0 is read without a type check, and the zoom animates the underlying AMap
        // directly instead of going through an AMapView helper.
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo((float) args.getDouble(0));
        view.getMap().animateCamera(cameraUpdate);
      } break;

      case SET_ANNOTATION_INFOS: {
        // Sends the array through the same path as the annotations prop, so the command and the
        // prop behave the same.
        setAnnotations( view, args.getArray(0));
      }break;

      case GET_MAP_SCREEN_SHOT: {
        view.createScreenShot();
      }break;
      case ANIMATE_TO_POSITIONS: {

        if (AMapRnHelper.isArray(args,0)){
          ReadableArray param0 = args.getArray(0);

          // Two or more points fit the camera to their bounds, and exactly one point that is a map
          // just centres on it. An empty array, or a single entry that is not a map, does nothing.
          if (param0.size() > 1) {
            LatLngBounds bounds = AMapRnHelper.getLatLngBounds(param0);
            // getLatLngBounds can return null, and then the command ends with no animation.
            if (bounds != null) {

              int duration = 0;
              int paddingTop = 0;

              if (AMapRnHelper.isNumber(args,1)){
                double time = args.getDouble(1);
                // Unlike ANIMATE_TO_REGION, here a given duration is clamped to at least 1 and the
                // padding to at least 0. For example a padding of -5 becomes 0, and an absent
                // padding stays 0.
                duration = Math.max(1, (int) time);
              }

              if (AMapRnHelper.isNumber(args,2)){
                double padding = args.getDouble(2);
                paddingTop = Math.max(0, (int) padding);
              }

              AMapLocation location = AMapLocationKeeper.getLastLocation();

              if (AMapRnHelper.isBoolean(args,3)){
                boolean ignoreUserLocation = args.getBoolean(3);
                if ( ignoreUserLocation && location != null ) {
                  LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
                  LatLngBounds withUser = bounds.including(latlng);
                  // The widened bounds replace the originals only when including returns a
                  // non-null result.
                  if (withUser != null) {
                    bounds = withUser;
                  }
                }
              }

              view.animateToRegion(bounds, duration, paddingTop);
            }
          } else if (param0.size() == 1 && AMapRnHelper.isMap(param0, 0)) {
            LatLng latlng = AMapRnHelper.getLatLng(param0.getMap(0));
            int duration = 0;

            // For a single point, the duration is 0 when argument 1 is absent, and otherwise at
            // least 1.
            if (AMapRnHelper.isNumber(args, 1)) {
              double time = args.getDouble(1);
              duration = Math.max(1, (int) time);
            }
            view.animateToCoordinate(latlng, duration);
          }
        }
      }break;

      case SEARCH_WALK_ROUTE: {
        if (AMapRnHelper.isMap(args,0)){
          ReadableMap param0 = args.getMap(0);
          LatLng latlng = AMapRnHelper.getLatLng(param0);
          // Only the destination is taken from the arguments, and the search itself runs in the
          // view.
          view.searchWalkRoute(latlng);
        }
      }break;

      case ADD_POLYLINE: {
        // The keeper commands read argument 0 with no type check. The add commands expect a map
        // and the remove commands expect a string id.
        view.polylineKeeper.addPolyline(args.getMap(0));
      }break;

      case REMOVE_POLYLINE: {
        view.polylineKeeper.removePolyline(args.getString(0));
      }break;

      case CLEAR_POLYLINE: {
        view.polylineKeeper.clearPolyline();
      }break;

      case ADD_MARKER: {
        view.markerKeeper.addMarker(args.getMap(0));
      }break;

      case REMOVE_MARKER: {
        view.markerKeeper.removeMarker(args.getString(0));
      }break;

      case CLEAR_MARKER: {
        view.markerKeeper.clearMarker();
      }break;
      case ADD_GROUND_OVERLAY: {
        // Each ground overlay command is logged at debug level before it is passed to the overlay
        // keeper.
        Log.d(LOG_TAG, "ADD_GROUND_OVERLAY");
        view.overlayKeeper.addOverlay(args.getMap(0));
      }break;
      case REMOVE_GROUND_OVERLAY: {
        Log.d(LOG_TAG, "REMOVE_GROUND_OVERLAY");
        view.overlayKeeper.removeOverlay(args.getString(0));
      }break;

    }
  }

  @Nullable
  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    Map<String, Map> map = new HashMap<>();
    // Flat list of pairs: each even index holds the native event name and the next index holds its
    // JS registration name. Here both are the same, so the JS prop name equals the native event
    // name. The array length must stay even, or reading index i + 1 goes out of bounds.
    String[] kvArr = {
            "onMapReady",            "onMapReady",
            "onPress",               "onPress",
            "onLongPress",           "onLongPress",
            "onMarkerPress",         "onMarkerPress",
            "onMarkerSelect",        "onMarkerSelect",
            "onRegionChange",        "onRegionChange",
            "onCalloutPress",        "onCalloutPress",
            "onMarkerDragStart",     "onMarkerDragStart",
            "onMarkerDrag",          "onMarkerDrag",
            "onMarkerDragEnd",       "onMarkerDragEnd",
            "onMapScreenShot",       "onMapScreenShot",
            "onLocationChanged",     "onLocationChanged",
            "onWalkRouteSearch",     "onWalkRouteSearch",
            "onLocationFailed",      "onLocationFailed",
            "onHeadingChange",       "onHeadingChange"
    };
    for (int i = 0; i < kvArr.length; i += 2) {
      final String k = kvArr[i];
      final Map v = MapBuilder.of("registrationName", kvArr[i + 1]);
      map.put(k, v);
    }
    return map;
  }

  @Nullable
  @Override
  public Map<String, Integer> getCommandsMap() {
    // Names JS uses to call commands. Each value is matched against the cases in receiveCommand,
    // and an id with no case there is accepted but does nothing.
    Map<String, Integer> map = new HashMap<>();
    map.put("animateToRegion", ANIMATE_TO_REGION);
    map.put("animateToCoordinate", ANIMATE_TO_COORDINATE);
    map.put("animateToZoomLevel", ANIMATE_TO_ZOOM_LEVEL);
    map.put("animateToPositions", ANIMATE_TO_POSITIONS);
    map.put("setAnnotationInfos", SET_ANNOTATION_INFOS);
    map.put("getMapScreenShot", GET_MAP_SCREEN_SHOT);
    map.put("searchWalkRoute", SEARCH_WALK_ROUTE);
    map.put("addPolyline", ADD_POLYLINE);
    map.put("removePolyline", REMOVE_POLYLINE);
    map.put("clearPolyline", CLEAR_POLYLINE);
    map.put("addMarker", ADD_MARKER);
    map.put("removeMarker", REMOVE_MARKER);
    map.put("clearMarker", CLEAR_MARKER);
    map.put("addGroundOverlay", ADD_GROUND_OVERLAY);
    map.put("removeGroundOverlay", REMOVE_GROUND_OVERLAY);
    map.put("componentDidMount", COMPONENT_DID_MOUNT);
    map.put("componentWillUnmount", COMPONENT_WILL_UNMOUNT);
    return map;
  }

  @Override
  public LayoutShadowNode createShadowNodeInstance() {
    // Custom shadow node that reports size updates of the map view.
    return new SizeReportingShadowNode();
  }

  @Override
  public void updateExtraData(AMapView root, Object extraData) {
    // Passes whatever the custom shadow node produced for this view straight to the view to
    // handle.
    root.updateExtraData(extraData);
  }

  public void pushEvent(View view, String name, WritableMap data) {
    // Casts the view's own context to a ReactContext and sends the event to that view's id. The
    // name must be one of the direct events declared above for JS to receive it.
    ReactContext reactContext = (ReactContext) view.getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), name, data);
  }

  public static void onCreate(Bundle saveInstanceBundle) {
    // Passes the host's onCreate to every registered view. An IllegalStateException from one view
    // is printed and skipped, so the remaining views still get the call.
    for(MapView view : aMapViews) {
      try {
        view.onCreate(saveInstanceBundle);
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  public static void onResume() {
    // Same handling as onCreate: a view that throws IllegalStateException is skipped and the loop
    // goes on.
    for(MapView view : aMapViews){
      try {
        view.onResume();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  public static void onPause() {
    // No exception is caught here, so a failure in one view stops the loop and the views after it
    // are not paused.
    for(MapView view: aMapViews){
      view.onPause();
    }
  }

  public static void onDestroy() {
    // Destroys every registered view and then empties the list, so views created later start a
    // fresh registry.
    for(MapView view: aMapViews){
      view.onDestroy();
    }
    aMapViews.clear();
  }

  public static void onLowMemory() {
    // Passes the host's low memory signal to each registered map view.
    for(MapView view:aMapViews){
      view.onLowMemory();
    }
  }

  public static void onSaveInstanceState(Bundle saveInstanceBundle) {
    // Every view writes into the same Bundle that the host passes in.
    for(MapView view:aMapViews){
      view.onSaveInstanceState(saveInstanceBundle);
    }
  }
}
