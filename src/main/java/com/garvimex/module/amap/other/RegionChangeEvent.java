/*
 * Carries one map region change to JavaScript as the onRegionChange event for a view tag; it
 * stores the bounds, centre and continuous flag when constructed and turns them into a map only
 * when React Native dispatches it.
 */
package com.garvimex.module.amap.other;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * onRegionChange 事件: region 为中心经纬度及经纬度跨度, continuous 表示是否仍在连续变化.
 */
public class RegionChangeEvent extends Event<RegionChangeEvent> {
    private final LatLngBounds bounds;
    private final LatLng center;
    private final boolean continuous;

    public RegionChangeEvent(int viewTag, LatLngBounds bounds, LatLng center, boolean continuous) {
        super(viewTag);
        this.bounds = bounds;
        this.center = center;
        this.continuous = continuous;
    }

    @Override
    public String getEventName() {
        return "onRegionChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap region = Arguments.createMap();
        // The centre comes from the passed point, not from the bounds, while each delta is
        // northeast minus southwest; a box from latitude 30.0 to 30.2 sends latitudeDelta 0.2.
        region.putDouble("latitude", center.latitude);
        region.putDouble("longitude", center.longitude);
        region.putDouble("latitudeDelta", bounds.northeast.latitude - bounds.southwest.latitude);
        region.putDouble("longitudeDelta", bounds.northeast.longitude - bounds.southwest.longitude);
        WritableMap event = Arguments.createMap();
        event.putMap("region", region);
        event.putBoolean("continuous", continuous);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
