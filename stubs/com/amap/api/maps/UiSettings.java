// Stands in for the AMap 3D map SDK (com.amap.api.maps.UiSettings): the map's gesture and control switches.
package com.amap.api.maps;

/**
 * Each switch is only stored: no controls are drawn, and of all the flags AMap here reads only
 * scroll, while the SDK shows the controls and obeys every gesture switch.
 */
public class UiSettings {
    private boolean myLocationButton, rotate = true, zoom = true, scroll = true, tilt = true;
    private boolean compass, zoomControls = true, scaleControls, zoomByCenter;

    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setRotateGesturesEnabled(boolean b) { rotate = b; }
    public void setZoomGesturesEnabled(boolean b) { zoom = b; }
    public void setScrollGesturesEnabled(boolean b) { scroll = b; }
    public void setTiltGesturesEnabled(boolean b) { tilt = b; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setScaleControlsEnabled(boolean b) { scaleControls = b; }
    public void setZoomInByScreenCenter(boolean b) { zoomByCenter = b; }

    /** Switches every gesture at once. */
    public void setAllGesturesEnabled(boolean b) {
        rotate = zoom = scroll = tilt = b;
    }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public boolean isCompassEnabled() { return compass; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public boolean isScaleControlsEnabled() { return scaleControls; }
    public boolean isZoomInByScreenCenter() { return zoomByCenter; }
}
