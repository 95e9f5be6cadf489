// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.GroundOverlayOptions): an image laid on an area.
// Its image and transparency are for the renderer only: accepted and dropped.
package com.amap.api.maps.model;

import com.amap.api.maps.AMapUtils;

public final class GroundOverlayOptions {
    private LatLngBounds bounds;

    public GroundOverlayOptions positionFromBounds(LatLngBounds b) { bounds = b; return this; }
    public GroundOverlayOptions transparency(float t) { return this; }
    public GroundOverlayOptions image(BitmapDescriptor bd) { return this; }

    public LatLngBounds getBounds() { return bounds; }

    /** East-west extent in metres, across the middle of the area. */
    public float getWidth() {
        double mid = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        return AMapUtils.calculateLineDistance(new LatLng(mid, bounds.southwest.longitude),
                new LatLng(mid, bounds.northeast.longitude));
    }

    /** North-south extent in metres. */
    public float getHeight() {
        return AMapUtils.calculateLineDistance(bounds.southwest,
                new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));
    }
}
