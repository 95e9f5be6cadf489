// Stands in for the AMap 3D map SDK (com.amap.api.maps.model.GroundOverlay): kept on the map until removed.
package com.amap.api.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final GroundOverlayOptions options;
    private final Collection<GroundOverlay> owner;

    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.options = options;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }
    public LatLngBounds getBounds() { return options.getBounds(); }
}
