// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.MyLocationStyle): the location layer's style.
// Only the type is kept; icon, stroke and fill are for the renderer only: accepted and dropped.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    private int type = 1;

    public MyLocationStyle myLocationIcon(BitmapDescriptor bd) { return this; }
    public MyLocationStyle strokeWidth(float w) { return this; }
    public MyLocationStyle strokeColor(int c) { return this; }
    public MyLocationStyle radiusFillColor(int c) { return this; }
    public MyLocationStyle myLocationType(int t) { type = t; return this; }

    public int getMyLocationType() { return type; }
}
