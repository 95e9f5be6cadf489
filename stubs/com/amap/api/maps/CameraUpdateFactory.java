// Stands in for the AMap 3D map SDK (com.amap.api.maps.CameraUpdateFactory): builds camera updates.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition cur, int w, int h) {
                return new CameraPosition(target, cur.zoom, cur.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition cur, int w, int h) {
                return new CameraPosition(target, zoom, cur.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition cur, int w, int h) {
                return new CameraPosition(cur.target, zoom, cur.bearing);
            }
        };
    }

    /** Fits the bounds into the map view, keeping padding pixels free on every side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition cur, int w, int h) {
                return fit(bounds, w, h, padding, cur.bearing);
            }
        };
    }

    /** Fits the bounds into a view of the given size (for a view not laid out yet). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition cur, int w, int h) {
                return fit(bounds, width, height, padding, cur.bearing);
            }
        };
    }

    /** Centre of the box in Mercator space, and the largest zoom at which its larger side still fits. */
    private static CameraPosition fit(LatLngBounds b, int w, int h, int pad, float bearing) {
        double x1 = Projection.x(b.southwest.longitude), x2 = Projection.x(b.northeast.longitude);
        double y1 = Projection.y(b.northeast.latitude), y2 = Projection.y(b.southwest.latitude);
        double sx = Math.max(1, w - 2 * pad) / (Projection.TILE * (x2 - x1));
        double sy = Math.max(1, h - 2 * pad) / (Projection.TILE * (y2 - y1));
        float zoom = (float) (Math.log(Math.min(sx, sy)) / Math.log(2));
        return new CameraPosition(Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2), zoom, bearing);
    }
}
