// Stands in for the AMap 3D map SDK (com.amap.api.maps.Projection): screen pixels <-> coordinates, Web Mercator
// with 256-pixel tiles (the world is 256 * 2^zoom pixels wide), the camera target at the view's centre.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
    static final double TILE = 256;
    private final double cx, cy, scale;
    private final int w, h;

    Projection(CameraPosition cp, int w, int h) {
        cx = x(cp.target.longitude);
        cy = y(cp.target.latitude);
        scale = TILE * Math.pow(2, cp.zoom);
        this.w = w;
        this.h = h;
    }

    /** World x in [0, 1) from west to east. */
    static double x(double lng) {
        return (lng + 180) / 360;
    }

    /** World y in [0, 1] from north to south. */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(w / 2.0 + (x(p.longitude) - cx) * scale),
                (int) Math.round(h / 2.0 + (y(p.latitude) - cy) * scale));
    }

    public LatLng fromScreenLocation(Point p) {
        return latLng(cx + (p.x - w / 2.0) / scale, cy + (p.y - h / 2.0) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, h)),
                fromScreenLocation(new Point(w, 0))));
    }
}
