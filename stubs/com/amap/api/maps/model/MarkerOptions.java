// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.MarkerOptions): how a marker looks and acts.
// Hints only the renderer uses (flat, gps, alpha, display level, overturn, mask layer) are accepted and dropped.
package com.amap.api.maps.model;

/**
 * Stores each setting in a plain field that Marker reads back and, for position, z-index and
 * rotation, later overwrites; every setter returns this so calls can be chained.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private int offsetX, offsetY;
    private float anchorU = 0.5f, anchorV = 1f, zIndex, rotateAngle;
    private boolean draggable, visible = true, infoWindowEnable = true;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions setInfoWindowOffset(int x, int y) { offsetX = x; offsetY = y; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions setFlat(boolean flat) { return this; }
    public MarkerOptions setGps(boolean gps) { return this; }
    public MarkerOptions draggable(boolean d) { draggable = d; return this; }
    public MarkerOptions visible(boolean v) { visible = v; return this; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public MarkerOptions alpha(float a) { return this; }
    public MarkerOptions autoOverturnInfoWindow(boolean b) { return this; }
    public MarkerOptions displayLevel(int level) { return this; }
    public MarkerOptions rotateAngle(float a) { rotateAngle = a; return this; }
    public MarkerOptions infoWindowEnable(boolean e) { infoWindowEnable = e; return this; }
    public MarkerOptions belowMaskLayer(boolean b) { return this; }
    public MarkerOptions icon(BitmapDescriptor bd) { icon = bd; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public int getInfoWindowOffsetX() { return offsetX; }
    public int getInfoWindowOffsetY() { return offsetY; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public float getZIndex() { return zIndex; }
    public float getRotateAngle() { return rotateAngle; }
    public boolean isInfoWindowEnable() { return infoWindowEnable; }
    public BitmapDescriptor getIcon() { return icon; }
}
