// Stands in for the AMap 3D map SDK (com.amap.api.maps.MapView): the Android view that holds an AMap and passes it
// the host's lifecycle and the touches on it.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String CAMERA = "amap.camera";
    private final AMap map;

    public MapView(Context context) {
        super(context);
        BitmapDescriptorFactory.setContext(context);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores the camera a saved state holds; the map then reports it has loaded. */
    public void onCreate(Bundle state) {
        double[] c = state == null ? null : state.getDoubleArray(CAMERA);
        if (c != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(c[0], c[1]), (float) c[2]));
        map.created();
    }

    // Pausing, resuming and memory trimming concern only the renderer, which the stand-in has not.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle state) {
        CameraPosition cp = map.getCameraPosition();
        state.putDoubleArray(CAMERA, new double[]{cp.target.latitude, cp.target.longitude, cp.zoom});
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
