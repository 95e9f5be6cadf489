// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.Marker): a marker kept on the map until removed.
package com.amap.api.maps.model;

import java.util.Collection;

public final class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> owner;
    private Object object;
    private boolean clickable = true, infoWindowShown;

    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); infoWindowShown = false; }
    public void setObject(Object o) { object = o; }
    public Object getObject() { return object; }
    public LatLng getPosition() { return options.getPosition(); }
    public void setPosition(LatLng p) { options.position(p); }
    public void setClickable(boolean c) { clickable = c; }
    public boolean isClickable() { return clickable; }
    public void setZIndex(float z) { options.zIndex(z); }
    public void setRotateAngle(float a) { options.rotateAngle(a); }
    public float getRotateAngle() { return options.getRotateAngle(); }
    public MarkerOptions getOptions() { return options; }

    /** Shown only for a marker on the map whose info window is enabled and that has a title or snippet. */
    public void showInfoWindow() {
        infoWindowShown = owner.contains(this) && options.isInfoWindowEnable()
                && (options.getTitle() != null || options.getSnippet() != null);
    }

    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
}
