/*
 * Tracks polylines on an AMap by string id; their options are built from the data map alone,
 * without the map view. Adding an existing id removes the old line from the map before the new one
 * is drawn and stored, while null options leave the old line in place. removePolyline ignores null
 * or unknown ids.
 */
package com.garvimex.module.amap.keeper;

import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.module.amap.helper.AMapRnHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 地图折线管家
 */
public class AMapPolylineKeeper {

    private Map<String, Polyline> _polylines;

    private AMap _aMap = null;
    private View _mapView = null;

    /**
     * 构造函数
     */
    public AMapPolylineKeeper(AMap aMap, View mapView) {
        _polylines = new HashMap<>();
        _aMap = aMap;
        _mapView = mapView;
    }

    /**
     * 添加折线
     *
     * @param data
     */
    public void addPolyline(ReadableMap data) {
        if (data != null && AMapRnHelper.hasString(data, "id")) {
            String id = data.getString("id");
            PolylineOptions po = AMapRnHelper.getPolylineOptions(data);
            if (po != null) {
                removePolyline(id);
                Polyline polyline = _aMap.addPolyline(po);
                _polylines.put(id, polyline);
            }
        }
    }

    public void removePolyline(String id) {
        if (id != null && _polylines.containsKey(id)) {
            _polylines.get(id).remove();
            _polylines.remove(id);
        }
    }

    /**
     * 清除折线
     */
    public void clearPolyline() {
        // Each line is removed from the map inside the loop, and the table is cleared only
        // afterwards, so the key set is not changed while it is being iterated.
        for (String key : _polylines.keySet()) {
            _polylines.get(key).remove();
        }
        _polylines.clear();
    }

}
