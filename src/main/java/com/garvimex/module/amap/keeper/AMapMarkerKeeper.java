/*
 * Tracks markers on an AMap by their string id, so that data maps can add, replace and remove
 * them. addMarker builds options from the data and the map view. It removes any marker already
 * stored under that id, then adds the new one and records it. Null options leave the existing
 * marker as it is. clearMarker removes every tracked marker from the map and empties the table.
 */
package com.garvimex.module.amap.keeper;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.module.amap.helper.AMapRnHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图标记点管家
 */
public class AMapMarkerKeeper {

    private Map<String, Marker> _markerMap;

    private AMap _aMap = null;
    private View _mapView = null;

    /**
     * 构造函数
     */
    public AMapMarkerKeeper(AMap aMap, View mapView) {
        _markerMap = new HashMap<>();
        _aMap = aMap;
        _mapView = mapView;
    }

    /**
     * 添加标记
     *
     * @param data
     */
    public void addMarker(ReadableMap data) {
        if (data != null && AMapRnHelper.hasString(data, "id")) {
            String id = data.getString("id");
            MarkerOptions mo = AMapRnHelper.getMarkerOptions(data, _mapView);
            if (mo != null) {
                removeMarker(id);
                Marker marker = _aMap.addMarker(mo);
                // The source data is attached here so that the click and drag handlers can copy it
                // into their events.
                marker.setObject(data);
                _markerMap.put(id, marker);
            }
        }
    }

    public void removeMarker(String id) {
        if (id != null && _markerMap.containsKey(id)) {
            _markerMap.get(id).remove();
            _markerMap.remove(id);
        }
    }

    /**
     * 清除标记
     */
    public void clearMarker() {
        for (String key : _markerMap.keySet()) {
            _markerMap.get(key).remove();
        }
        _markerMap.clear();
    }

}
