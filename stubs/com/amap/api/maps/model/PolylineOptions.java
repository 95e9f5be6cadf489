// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.PolylineOptions): a line's points and style.
// Hints only the renderer uses (width, gradient, geodesic, transparency) are accepted and dropped.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private List<LatLng> points = new ArrayList<>();
    private boolean dotted;
    private int color = 0xff000000;

    public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); }
    public PolylineOptions setDottedLine(boolean d) { dotted = d; return this; }
    public PolylineOptions width(float w) { return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions useGradient(boolean g) { return this; }
    public PolylineOptions geodesic(boolean g) { return this; }
    public PolylineOptions transparency(float t) { return this; }

    public List<LatLng> getPoints() { return points; }
    public boolean isDottedLine() { return dotted; }
    public int getColor() { return color; }
}
