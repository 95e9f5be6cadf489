// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.LatLngBounds): a southwest/northeast box.
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The smallest box holding this one and the point. */
    public LatLngBounds including(LatLng p) {
        return builder().include(southwest).include(northeast).include(p).build();
    }

    public static final class Builder {
        private double s = Double.NaN, w, n, e;

        /** A null point is skipped. */
        public Builder include(LatLng p) {
            if (p == null) return this;
            if (Double.isNaN(s)) {
                s = n = p.latitude;
                w = e = p.longitude;
            } else {
                s = Math.min(s, p.latitude);
                n = Math.max(n, p.latitude);
                w = Math.min(w, p.longitude);
                e = Math.max(e, p.longitude);
            }
            return this;
        }

        /** null when no point was included. */
        public LatLngBounds build() {
            return Double.isNaN(s) ? null : new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
        }
    }
}
