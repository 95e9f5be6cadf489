// Stands in for the AMap 3D map SDK (com.amap.api.maps.CameraUpdate): a change of camera, applied by AMap.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after this update, from the current one and the view's size in pixels. */
    abstract CameraPosition apply(CameraPosition cur, int width, int height);
}
