/*
 * Tracks ground image overlays on an AMap by string id. addOverlay needs a string id and options
 * built from the data and the map view. When the options are null nothing changes. Otherwise, any
 * overlay under the same id is removed from the map before the new one is added and stored.
 * removeOverlay ignores null or unknown ids.
 */
package com.garvimex.module.amap.keeper;

import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.module.amap.helper.AMapRnHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 图片覆盖物管家
 */
public class AMapOverlayKeeper {

    private final String LOG_TAG = "AMapOverlayKeeper";

    private Map<String, GroundOverlay> _overlays;

    private AMap _aMap = null;
    private View _mapView = null;

    /**
     * 构造函数
     */
    public AMapOverlayKeeper(AMap aMap, View mapView) {
        _overlays = new HashMap<>();
        _aMap = aMap;
        _mapView = mapView;
    }

    /**
     * 添加覆盖物
     *
     * @param data
     */
    public void addOverlay(ReadableMap data) {
        Log.d(LOG_TAG, "addOverlay");
        if (data != null && AMapRnHelper.hasString(data, "id")) {
            String id = data.getString("id");
            GroundOverlayOptions goo = AMapRnHelper.getOverlayOptions(data, _mapView);
            if (goo != null) {
                // Removing first keeps only one overlay per id on the map when the same id is
                // added again.
                removeOverlay(id);
                GroundOverlay overlay = _aMap.addGroundOverlay(goo);
                _overlays.put(id, overlay);
            }
        }
    }

    public void removeOverlay(String id) {
        if (id != null && _overlays.containsKey(id)) {
            _overlays.get(id).remove();
            _overlays.remove(id);
        }
    }

}
