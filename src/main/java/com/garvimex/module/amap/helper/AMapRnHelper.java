/*
 * Converts between React Native bridge data and AMap map, location and route-search objects, in
 * both directions. The get* readers take a ReadableMap or ReadableArray and build coordinates,
 * route queries and marker, polyline or ground-overlay options. They read a key only after a hasX
 * or isX check confirms its bridge type, and they return null when a required key is missing or
 * unreadable. The handle* writers turn location fixes and walking-route results into WritableMaps,
 * and the larger writers nest the smaller ones (walk result → paths → path → steps). Colour
 * strings pass through rgbaColorStr2Int, and copyReadableMap and copyReadableArray recurse into
 * each other to deep-copy bridge data.
 */
package com.garvimex.module.amap.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.Path;
import com.amap.api.services.route.RouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

public class AMapRnHelper {
    private static AMapLocation lastLocation = null;

    /**
     * Writes one key per location getter into a new bridge map, including errCode and errorInfo
     * next to the coordinates and address fields. Counts and codes go through putInt, while
     * satellites, accuracy, bearing and altitude are written as doubles. The argument must be
     * non-null because every line dereferences it.
     */
    public static WritableMap handleAMapLocation(AMapLocation l) {
        WritableMap ret = Arguments.createMap();
        ret.putInt("gpsAccuracyStatus", l.getGpsAccuracyStatus());
        ret.putInt("locationType", l.getLocationType());
        ret.putString("locationDetail", l.getLocationDetail());
        ret.putInt("errCode", l.getErrorCode());
        ret.putString("errorInfo", l.getErrorInfo());

        ret.putString("country", l.getCountry());
        ret.putString("road", l.getRoad());
        ret.putString("province", l.getProvince());
        ret.putString("city", l.getCity());
        ret.putString("district", l.getDistrict());
        ret.putString("cityCode", l.getCityCode());
        ret.putString("adCode", l.getAdCode());
        ret.putString("poiName", l.getPoiName());
        ret.putDouble("latitude", l.getLatitude());
        ret.putDouble("longitude", l.getLongitude());
        ret.putDouble("satellites", l.getSatellites());
        ret.putString("street", l.getStreet());
        ret.putString("streetNum", l.getStreetNum());
        ret.putBoolean("isOffset", l.isOffset());
        ret.putString("aoiName", l.getAoiName());
        ret.putDouble("accuracy", l.getAccuracy());
        ret.putDouble("bearing", l.getBearing());
        ret.putDouble("altitude", l.getAltitude());
        ret.putString("provider", l.getProvider());

        return ret;
    }

    /**
     * Writes only latitude and longitude, the same two keys that getLatLng reads back.
     */
    public static WritableMap handleLatLng(LatLng l) {
        WritableMap ret = Arguments.createMap();
        ret.putDouble("latitude", l.latitude);
        ret.putDouble("longitude", l.longitude);
        return ret;
    }

    /**
     * Accepts latitude and longitude either both as numbers or both as numeric strings, and tries
     * the number pair first. A mixed pair (one number, one string) or a missing key falls through
     * and returns null. For example, {latitude:"39.9", longitude:"116.4"} parses to LatLng(39.9,
     * 116.4), while {latitude:"abc", longitude:"1"} logs the NumberFormatException and returns
     * null.
     */
    public static LatLng getLatLng(ReadableMap data) {
        LatLng latLng = null;
        if (hasNumber(data, "latitude") && hasNumber(data, "longitude")) {
            double latitude = data.getDouble("latitude");
            double longitude = data.getDouble("longitude");
            latLng = new LatLng(latitude, longitude);
        } else if (hasString(data, "latitude") && hasString(data, "longitude")) {
            try {
                double latitude = Double.parseDouble(data.getString("latitude"));
                double longitude = Double.parseDouble(data.getString("longitude"));
                latLng = new LatLng(latitude, longitude);
            } catch (NumberFormatException nfe) {
                Log.w("getLatLng", nfe);
            }
        }
        return latLng;
    }

    /**
     * Applies the same number-or-string rules as getLatLng but builds the LatLonPoint type that
     * the route-search classes take.
     */
    public static LatLonPoint getLatLonPoint(ReadableMap data) {
        LatLonPoint point = null;
        if (hasNumber(data, "latitude") && hasNumber(data, "longitude")) {
            double latitude = data.getDouble("latitude");
            double longitude = data.getDouble("longitude");
            point = new LatLonPoint(latitude, longitude);
        } else if (hasString(data, "latitude") && hasString(data, "longitude")) {
            try {
                double latitude = Double.parseDouble(data.getString("latitude"));
                double longitude = Double.parseDouble(data.getString("longitude"));
                point = new LatLonPoint(latitude, longitude);
            } catch (NumberFormatException nfe) {
                Log.w("LatLonPoint", nfe);
            }
        }
        return point;
    }

    /**
     * Skips elements that are not maps or whose coordinates getLatLng cannot read, so the result
     * can be shorter than the input. For example, [{latitude:1,longitude:2}, 5, {}] yields a
     * single point, and an empty input yields an empty array.
     */
    public static LatLng[] getLatLngs(ReadableArray latLngObjects) {
        List<LatLng> list = new ArrayList<LatLng>();
        int size = latLngObjects.size();
        for (int i = 0; i < size; i++) {
            if (isMap(latLngObjects, i)) {
                ReadableMap obj = latLngObjects.getMap(i);
                LatLng latLng = getLatLng(obj);
                if (latLng != null) {
                    list.add(latLng);
                }
            }
        }
        LatLng[] ret = list.toArray(new LatLng[list.size()]);
        return ret;
    }

    /**
     * Follows the same skipping rules as getLatLngs but returns a List; getPolylineOptions uses it
     * for the line's points.
     */
    public static List<LatLng> getLatLngList(ReadableArray latLngObjects) {
        List<LatLng> list = new ArrayList<LatLng>();
        int size = latLngObjects.size();
        for (int i = 0; i < size; i++) {
            if (latLngObjects.getType(i).equals(ReadableType.Map)) {
                ReadableMap obj = latLngObjects.getMap(i);
                LatLng latLng = getLatLng(obj);
                if (latLng != null) {
                    list.add(latLng);
                }
            }
        }
        return list;
    }

    /**
     * Collects a colour only from map elements that carry a string "color" and skips the others
     * instead of padding. The indexes can therefore drift from the point list that getLatLngList
     * builds from the same array.
     */
    public static List<Integer> getLatLngColorList(ReadableArray latLngObjects) {
        List<Integer> list = new ArrayList<Integer>();
        int size = latLngObjects.size();
        for (int i = 0; i < size; i++) {
            if (latLngObjects.getType(i).equals(ReadableType.Map)) {
                ReadableMap obj = latLngObjects.getMap(i);
                if (hasString(obj, "color")) {
                    Integer color = rgbaColorStr2Int(obj.getString("color"));
                    list.add(color);
                }
            }
        }
        // Returns null rather than an empty list when no element has a colour.
        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    /**
     * Passes each map element's getLatLng result to the builder and ignores elements that are not
     * maps; the built bounds enclose every included point.
     */
    public static LatLngBounds getLatLngBounds(ReadableArray latLngObjects) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        int size = latLngObjects.size();
        for (int i = 0; i < size; i++) {
            if (latLngObjects.getType(i).equals(ReadableType.Map)) {
                ReadableMap obj = latLngObjects.getMap(i);
                LatLng latLng = getLatLng(obj);
                builder.include(latLng);
            }
        }
        return builder.build();
    }

    /**
     * Starts from handleRouteResult's start and target map, then adds the query echo and every
     * walking path. The result's query and path list must be non-null.
     */
    public static WritableMap handleWalkRouteResult(WalkRouteResult result) {
        WritableMap ret = handleRouteResult(result);
        ret.putMap("walkRouteQuery", handleWalkRouteQuery(result.getWalkQuery()));
        ret.putArray("paths", handleWalkPaths(result.getPaths()));

        return ret;
    }

    public static WritableMap handleRouteResult(RouteResult result) {
        WritableMap ret = Arguments.createMap();
        ret.putMap("startPos", handleLatLonPoint(result.getStartPos()));
        ret.putMap("targetPos", handleLatLonPoint(result.getTargetPos()));
        return ret;
    }

    /**
     * Keeps the path order of the SDK result, so JS index i matches paths.get(i).
     */
    public static WritableArray handleWalkPaths(List<WalkPath> paths) {
        WritableArray ret = Arguments.createArray();
        int pathSize = paths.size();
        for (int i = 0; i < pathSize; i++) {
            WalkPath wp = paths.get(i);
            ret.pushMap(handleWalkPath(wp));
        }
        return ret;
    }

    /**
     * Starts from handlePath's distance and duration map and adds "steps", one map per WalkStep in
     * order.
     */
    public static WritableMap handleWalkPath(WalkPath path) {
        WritableMap ret = handlePath(path);
        WritableArray rnStepArray = Arguments.createArray();
        List<WalkStep> steps = path.getSteps();
        for (int j = 0; j < steps.size(); j++) {
            rnStepArray.pushMap(handleWalkStep(steps.get(j)));
        }
        ret.putArray("steps", rnStepArray);
        return ret;
    }

    /**
     * Shared by path subtypes: it writes only the distance and duration that every Path carries.
     */
    public static WritableMap handlePath(Path path) {
        WritableMap ret = Arguments.createMap();
        ret.putDouble("distance", path.getDistance());
        ret.putDouble("duration", path.getDuration());
        return ret;
    }

    /**
     * Writes each optional string only when it is non-null, so the JS object lacks that key
     * instead of holding null. Distance and the positions array are always written.
     */
    public static WritableMap handleWalkStep(WalkStep step) {
        WritableMap ret = Arguments.createMap();
        if (step.getAction() != null) {
            ret.putString("action", step.getAction());
        }
        if (step.getAssistantAction() != null) {
            ret.putString("assistantAction", step.getAssistantAction());
        }
        if (step.getInstruction() != null) {
            ret.putString("instruction", step.getInstruction());
        }
        if (step.getOrientation() != null) {
            ret.putString("orientation", step.getOrientation());
        }
        if (step.getRoad() != null) {
            ret.putString("road", step.getRoad());
        }
        ret.putDouble("distance", step.getDistance());

        // Turns the step's polyline into lat/lon maps in their original order; an empty polyline
        // gives an empty "positions" array.
        WritableArray rnPositions = Arguments.createArray();
        for (int i = 0; i < step.getPolyline().size(); i++) {
            LatLonPoint llp = step.getPolyline().get(i);
            WritableMap rnPosition = Arguments.createMap();
            rnPosition.putDouble("latitude", llp.getLatitude());
            rnPosition.putDouble("longitude", llp.getLongitude());
            rnPositions.pushMap(rnPosition);
        }
        ret.putArray("positions", rnPositions);
        return ret;
    }

    public static WritableMap handleLatLonPoint(LatLonPoint llp) {
        WritableMap ret = Arguments.createMap();
        ret.putDouble("latitude", llp.getLatitude());
        ret.putDouble("longitude", llp.getLongitude());

        return ret;
    }

    /**
     * Returns a query only when "fromAndTo" is a map that getFromAndTo can turn into endpoints;
     * otherwise it returns null. "mode" defaults to 0 when it is absent or not a number, and a
     * fractional number is read through getInt.
     */
    public static RouteSearch.WalkRouteQuery getWalkRouteQuery(ReadableMap data) {
        if (hasMap(data, "fromAndTo")) {
            RouteSearch.FromAndTo fat = getFromAndTo(data.getMap("fromAndTo"));
            if (fat != null) {
                int mode = 0;
                if (hasNumber(data, "mode")) {
                    mode = data.getInt("mode");
                }
                return new RouteSearch.WalkRouteQuery(fat, mode);
            }
        }
        return null;
    }

    /**
     * Echoes a query back using the same "mode" and "fromAndTo" keys that getWalkRouteQuery reads.
     */
    public static WritableMap handleWalkRouteQuery(RouteSearch.WalkRouteQuery walkRouteQuery) {
        WritableMap ret = Arguments.createMap();
        ret.putInt("mode", walkRouteQuery.getMode());
        ret.putMap("fromAndTo", handleFromAndTo(walkRouteQuery.getFromAndTo()));
        return ret;
    }

    /**
     * Always writes "from" and "to" and expects getFrom and getTo to be non-null. The four POI and
     * type strings are added only when set, using the keys getFromAndTo accepts.
     */
    public static WritableMap handleFromAndTo(RouteSearch.FromAndTo data) {
        WritableMap ret = Arguments.createMap();
        WritableMap f = Arguments.createMap();
        f.putDouble("latitude", data.getFrom().getLatitude());
        f.putDouble("longitude", data.getFrom().getLongitude());
        ret.putMap("from", f);

        WritableMap t = Arguments.createMap();
        t.putDouble("latitude", data.getTo().getLatitude());
        t.putDouble("longitude", data.getTo().getLongitude());
        ret.putMap("to", t);

        if (data.getDestinationPoiID() != null) {
            ret.putString("destinationPoiID", data.getDestinationPoiID());
        }
        if (data.getDestinationType() != null) {
            ret.putString("destinationType", data.getDestinationType());
        }
        if (data.getOriginType() != null) {
            ret.putString("originType", data.getOriginType());
        }
        if (data.getStartPoiID() != null) {
            ret.putString("startPoiID", data.getStartPoiID());
        }
        return ret;
    }

    /**
     * Requires both "from" and "to" to be maps with readable coordinates and otherwise returns
     * null. Each of the four optional strings is applied only when it is present as a string.
     */
    public static RouteSearch.FromAndTo getFromAndTo(ReadableMap data) {
        if (hasMap(data, "from") && hasMap(data, "to")) {
            LatLonPoint f = getLatLonPoint(data.getMap("from"));
            LatLonPoint t = getLatLonPoint(data.getMap("to"));
            if (f != null && t != null) {
                RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(f, t);
                if (hasString(data, "destinationPoiID")) {
                    fromAndTo.setDestinationPoiID(data.getString("destinationPoiID"));
                }
                if (hasString(data, "destinationType")) {
                    fromAndTo.setDestinationType(data.getString("destinationType"));
                }
                if (hasString(data, "originType")) {
                    fromAndTo.setOriginType(data.getString("originType"));
                }
                if (hasString(data, "startPoiID")) {
                    fromAndTo.setStartPoiID(data.getString("startPoiID"));
                }
                return fromAndTo;
            }
        }
        return null;
    }

    /**
     * Accepts "#RRGGBB" or "#RRGGBBAA"; any other form, such as no leading '#' or a length other
     * than 7 or 9, yields Color.BLACK. A 7-character string passes to parseColor unchanged. For
     * example, "#FF000080" is reordered to "#80FF0000", which is red with alpha 0x80.
     */
    public static int rgbaColorStr2Int(String colorStr) {

        int color = Color.BLACK;
        if (colorStr.indexOf('#') == 0 && (colorStr.length() == 7 || colorStr.length() == 9)) {
            String str = colorStr;
            if (colorStr.length() == 9) {
                // "#RRGGBBAA" -> "#AARRGGBB" for Color.parseColor
                str = colorStr.substring(0, 1) + colorStr.substring(7, 9) + colorStr.substring(1, 7);
            }

            // Color.parseColor throws IllegalArgumentException on non-hex digits, and the catch
            // leaves the result as black.
            try {
                color = Color.parseColor(str);
            } catch (IllegalArgumentException iae) {
            }
        }
        return color;
    }

    /**
     * Takes the position from top-level latitude/longitude first and then from a nested "position"
     * map. If neither yields a position, the method returns null without reading any other key.
     * Every other option is applied only when its key has the matching bridge type.
     */
    public static MarkerOptions getMarkerOptions(ReadableMap data, View view) {
        MarkerOptions options = null;
        LatLng position = getLatLng(data);
        if (position == null && hasMap(data, "position")) {
            position = getLatLng(data.getMap("position"));
        }

        if (position != null) {
            options = new MarkerOptions();
            options.position(position);
            if (hasString(data, "title")) {
                options.title(data.getString("title"));
            }
            if (hasString(data, "snippet")) {
                options.snippet(data.getString("snippet"));
            }

            if (hasNumber(data, "infoWindowOffsetX") && hasNumber(data, "infoWindowOffsetY")) {
                options.setInfoWindowOffset(data.getInt("infoWindowOffsetX"), data.getInt("infoWindowOffsetY"));
            }
            // Both anchor values must be numbers; otherwise the icon is anchored at its centre,
            // (0.5, 0.5).
            if (hasNumber(data, "anchorX") && hasNumber(data, "anchorY")) {
                options.anchor((float) data.getDouble("anchorX"), (float) data.getDouble("anchorY"));
            } else {
                options.anchor(0.5f, 0.5f);
            }
            if (hasBoolean(data, "isFlat")) {
                options.setFlat(data.getBoolean("isFlat"));
            }
            if (hasBoolean(data, "isGps")) {
                options.setGps(data.getBoolean("isGps"));
            }
            if (hasBoolean(data, "isDraggable")) {
                options.draggable(data.getBoolean("isDraggable"));
            }
            if (hasBoolean(data, "isVisible")) {
                options.visible(data.getBoolean("isVisible"));
            }
            if (hasNumber(data, "zIndex")) {
                options.zIndex((float) data.getDouble("zIndex"));
            }
            if (hasNumber(data, "alpha")) {
                options.alpha((float) data.getDouble("alpha"));
            }
            if (hasBoolean(data, "isInfoWindowAutoOverturn")) {
                options.autoOverturnInfoWindow(data.getBoolean("isInfoWindowAutoOverturn"));
            }
            if (hasNumber(data, "displayLevel")) {
                options.displayLevel(data.getInt("displayLevel"));
            }
            if (hasNumber(data, "rotateAngle")) {
                options.rotateAngle(data.getInt("rotateAngle"));
            }
            // Both "canShowCallout" and "isInfoWindowEnable" feed infoWindowEnable. When both are
            // present, the later "isInfoWindowEnable" call decides the final value.
            if (hasBoolean(data, "canShowCallout")) {
                options.infoWindowEnable(data.getBoolean("canShowCallout"));
            }
            if (hasBoolean(data, "isInfoWindowEnable")) {
                options.infoWindowEnable(data.getBoolean("isInfoWindowEnable"));
            }
            if (hasBoolean(data, "isBelowMaskLayer")) {
                options.belowMaskLayer(data.getBoolean("isBelowMaskLayer"));
            }

            // Starts from the helper's empty descriptor so a marker with no image still has one.
            // "image" takes precedence over "icon".
            BitmapDescriptor bd = AMapImageHelper.getEmptyBitmapDescriptor();
            String img = null;

            if (hasString(data, "image")) {
                img = data.getString("image");
            } else if (hasString(data, "icon")) {
                img = data.getString("icon");
            }

            if (img != null) {
                bd = AMapImageHelper.getBitmapDescriptorByName(view, img);
            }

            // Below, a positive wh[0] or wh[1] is used as the drawing width or height; otherwise
            // the bitmap's own size is used.
            int[] wh = AMapImageHelper.getImageWH(view, img);

            // When "text" is a string, the text is drawn onto the icon bitmap using the size,
            // alignment, offset and colour options below.
            if (hasString(data, "text")) {
                String text = data.getString("text");
                Bitmap bitmap = bd.getBitmap();
                TextPaint textPaint = new TextPaint();

                int orgWidth;
                if (wh[0] > 0) {
                    orgWidth = wh[0];
                } else {
                    orgWidth = bitmap.getWidth();
                }
                int orgHeight;
                if (wh[1] > 0) {
                    orgHeight = wh[1];
                } else {
                    orgHeight = bitmap.getHeight();
                }

                if (hasNumber(data, "fontSize")) {
                    float fontSize = (float) data.getDouble("fontSize");
                    textPaint.setTextSize(fontSize);
                } else {
                    // Uses 48 as the text size when "fontSize" is absent or not a number.
                    textPaint.setTextSize(48.0f);
                }
                // The x value is where the Paint.Align anchor sits, so centred text anchors at
                // orgWidth / 2. This is integer division, so a width of 101 gives 50. "left"
                // anchors at 0, "right" at orgWidth, and any other value stays centred.
                float textX = orgWidth / 2;

                if (hasString(data, "textAlign")) {
                    String textAlign = data.getString("textAlign");
                    if (textAlign.equals("left")) {
                        textPaint.setTextAlign(Paint.Align.LEFT);
                        textX = 0;
                    } else if (textAlign.equals("right")) {
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        textX = orgWidth;
                    } else {
                        textPaint.setTextAlign(Paint.Align.CENTER);
                    }
                    Log.d("getMarkerOptions", "getMarkerOptions: textAlign" + textAlign);
                } else {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                }
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

                // fontMetrics.top is negative (above the baseline) and bottom is positive, so
                // subtracting their mean centres the glyph box on orgHeight / 2. For example,
                // height 100, top -50 and bottom 14 give 50 + 18 = 68. "top" places the glyph top
                // at 0, "bottom" places the glyph bottom at orgHeight, and other values stay
                // centred.
                float textY = orgHeight / 2 - (fontMetrics.top + fontMetrics.bottom) / 2;
                if (hasString(data, "textAlignVertical")) {
                    String textAlignVertical = data.getString("textAlignVertical");
                    if (textAlignVertical.equals("top")) {
                        textY = 0 - fontMetrics.top;
                    } else if (textAlignVertical.equals("bottom")) {
                        textY = orgHeight - fontMetrics.bottom;
                    }
                    Log.d("getMarkerOptions", "getMarkerOptions: textAlignVertical" + textAlignVertical);
                }

                // An explicit textX replaces the alignment position but keeps the Paint.Align
                // chosen above, so it marks the left edge, right edge or centre depending on
                // textAlign.
                if (hasNumber(data, "textX")) {
                    textX = (float) data.getDouble("textX");
                }

                // textY is taken as the top of the text and turned into a baseline by subtracting
                // the negative top. For example, textY 10 with top -40 draws at baseline 50.
                if (hasNumber(data, "textY")) {
                    textY = (float) data.getDouble("textY") - fontMetrics.top;
                }

                // Parsed by rgbaColorStr2Int; when the key is absent, the paint keeps its default
                // colour.
                if (hasString(data, "textColor")) {
                    textPaint.setColor(rgbaColorStr2Int(data.getString("textColor")));
                }
                textPaint.setAntiAlias(true);
                // The Canvas draws straight into the bitmap returned by bd.getBitmap().
                Canvas canvas = new Canvas(bitmap);
                canvas.drawText(text, textX, textY, textPaint);
                BitmapDescriptorFactory.fromBitmap(bitmap);
            }

            // Sets the icon only when a descriptor exists; otherwise the options keep their
            // default icon.
            if (bd != null) {
                options.icon(bd);
            }
        }

        return options;
    }

    /**
     * Returns null unless "positions" is an array. The points come from getLatLngList, so
     * unreadable entries are dropped. Every other property is set only when present with the
     * matching type, and colours use rgbaColorStr2Int.
     */
    public static PolylineOptions getPolylineOptions(ReadableMap data) {
        PolylineOptions options = null;
        if (hasArray(data, "positions")) {
            options = new PolylineOptions();
            ReadableArray arr = data.getArray("positions");
            options.setPoints(getLatLngList(arr));

            if (hasBoolean(data, "isDotted")) {
                options.setDottedLine(data.getBoolean("isDotted"));
            }
            if (hasNumber(data, "width")) {
                options.width((float) data.getDouble("width"));
            }
            if (hasString(data, "color")) {
                options.color(rgbaColorStr2Int(data.getString("color")));
            }
            if (hasBoolean(data, "useGradient")) {
                options.useGradient(data.getBoolean("useGradient"));
            }
            if (hasBoolean(data, "geodesic")) {
                options.geodesic(data.getBoolean("geodesic"));
            }
            if (hasNumber(data, "transparency")) {
                options.transparency((float) data.getDouble("transparency"));
            }
        }
        return options;
    }

    /**
     * Returns null unless all four corner coordinates are numbers, "image" is a string and view is
     * non-null.
     */
    public static GroundOverlayOptions getOverlayOptions(ReadableMap data, View view) {
        GroundOverlayOptions ret = null;
        if (hasNumber(data, "latitude_1")
                && hasNumber(data, "longitude_1")
                && hasNumber(data, "latitude_2")
                && hasNumber(data, "longitude_2")
                && hasString(data, "image")
                && view != null) {

            ret = new GroundOverlayOptions();

            // min and max sort the two corners so p1 is the south-west and p2 the north-east
            // corner whatever the input order. For example, (40, 116) and (39, 117) become p1 (39,
            // 116) and p2 (40, 117), the order the LatLngBounds constructor takes.
            double lat1 = Math.min(data.getDouble("latitude_1"), data.getDouble("latitude_2"));
            double lat2 = Math.max(data.getDouble("latitude_1"), data.getDouble("latitude_2"));

            double lon1 = Math.min(data.getDouble("longitude_1"), data.getDouble("longitude_2"));
            double lon2 = Math.max(data.getDouble("longitude_1"), data.getDouble("longitude_2"));

            LatLng p1 = new LatLng(lat1, lon1);
            LatLng p2 = new LatLng(lat2, lon2);

            LatLngBounds bounds = new LatLngBounds(p1, p2);
            ret.positionFromBounds(bounds);

            // "alpha" takes precedence over "transparency"; both feed transparency(). "alpha" is the
            // opacity (1 is opaque), so it is sent as 1 - alpha.
            if (hasNumber(data, "alpha")) {
                // For example, an alpha of 0.8 gives a transparency of about 0.2.
                ret.transparency(1 - (float) data.getDouble("alpha"));
            } else if (hasNumber(data, "transparency")) {
                ret.transparency((float) data.getDouble("transparency"));
            }

            String img = data.getString("image");
            // Attaches the image only when the name lookup returns a descriptor.
            BitmapDescriptor bd = AMapImageHelper.getBitmapDescriptorByName(view, img);
            if (bd != null) {
                ret.image(bd);
            }
        }
        return ret;
    }

    /**
     * The key must exist and have exactly the given bridge type. A key holding null passes only
     * hasNull, and integers and fractions both report Number.
     */
    public static boolean hasMember(ReadableMap data, String key, ReadableType type) {
        return data.hasKey(key) && data.getType(key).equals(type);
    }

    public static boolean hasString(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.String);
    }

    public static boolean hasNumber(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.Number);
    }

    public static boolean hasMap(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.Map);
    }

    public static boolean hasArray(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.Array);
    }

    public static boolean hasBoolean(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.Boolean);
    }

    public static boolean hasNull(ReadableMap data, String key) {
        return hasMember(data, key, ReadableType.Null);
    }

    /**
     * An index at or past size returns false before getType is called.
     */
    public static boolean isType(ReadableArray array, int index, ReadableType type) {
        return index < array.size() && array.getType(index).equals(type);
    }

    public static boolean isString(ReadableArray array, int index) {
        return isType(array, index, ReadableType.String);
    }

    public static boolean isNumber(ReadableArray array, int index) {
        return isType(array, index, ReadableType.Number);
    }

    public static boolean isMap(ReadableArray array, int index) {
        return isType(array, index, ReadableType.Map);
    }

    public static boolean isArray(ReadableArray array, int index) {
        return isType(array, index, ReadableType.Array);
    }

    public static boolean isBoolean(ReadableArray array, int index) {
        return isType(array, index, ReadableType.Boolean);
    }

    public static boolean isNull(ReadableArray array, int index) {
        return isType(array, index, ReadableType.Null);
    }

    /**
     * Deep-copies by dispatching on each key's bridge type and recursing into copyReadableArray
     * for arrays and into itself for maps. Numbers are written with putDouble, so an integer comes
     * back as a double. Nesting depth is limited only by the call stack.
     */
    public static WritableMap copyReadableMap(ReadableMap source) {
        WritableMap ret = Arguments.createMap();
        ReadableMapKeySetIterator itr = source.keySetIterator();
        while (itr.hasNextKey()) {
            String key = itr.nextKey();
            if (source.getType(key).equals(ReadableType.String)) {
                ret.putString(key, source.getString(key));
            } else if (source.getType(key).equals(ReadableType.Number)) {
                ret.putDouble(key, source.getDouble(key));
            } else if (source.getType(key).equals(ReadableType.Boolean)) {
                ret.putBoolean(key, source.getBoolean(key));
            } else if (source.getType(key).equals(ReadableType.Null)) {
                ret.putNull(key);
            } else if (source.getType(key).equals(ReadableType.Map)) {
                ReadableMap sourceChild = source.getMap(key);
                WritableMap copyChild = copyReadableMap(sourceChild);
                ret.putMap(key, copyChild);
            } else if (source.getType(key).equals(ReadableType.Array)) {
                ReadableArray sourceChild = source.getArray(key);
                WritableArray copyChild = copyReadableArray(sourceChild);
                ret.putArray(key, copyChild);
            }
        }
        return ret;
    }

    /**
     * Copies each element in order, choosing the push call from its bridge type, and recurses into
     * copyReadableMap for maps and into itself for arrays. The copy has the same length and
     * element order as the source.
     */
    public static WritableArray copyReadableArray(ReadableArray source) {
        WritableArray ret = Arguments.createArray();
        int size = source.size();
        for (int i = 0; i < size; i++) {
            if (isString(source, i)) {
                ret.pushString(source.getString(i));
            } else if (isNumber(source, i)) {
                ret.pushDouble(source.getDouble(i));
            } else if (isBoolean(source, i)) {
                ret.pushBoolean(source.getBoolean(i));
            } else if (isNull(source, i)) {
                ret.pushNull();
            } else if (isMap(source, i)) {
                ReadableMap sourceChild = source.getMap(i);
                WritableMap copyChild = copyReadableMap(sourceChild);
                ret.pushMap(copyChild);
            } else if (isArray(source, i)) {
                ReadableArray sourceChild = source.getArray(i);
                WritableArray copyChild = copyReadableArray(sourceChild);
                ret.pushArray(copyChild);
            }
        }
        return ret;
    }
}
