// Stands in for the AMap 3D map SDK (com.amap.api.maps.AMap): the map controller. It keeps the camera, the
// switches and the markers, lines and overlays added to it, and turns touches on its MapView into map events.
// Nothing is rendered: the SDK's renderer loads native libraries found only on devices.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_NIGHT = 3, MAP_TYPE_NAVI = 4;
    private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
    private static final int NONE = 0, PENDING = 1, PAN = 2, DRAG = 3;

    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker m); View getInfoContents(Marker m); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker m);
        void onMarkerDrag(Marker m);
        void onMarkerDragEnd(Marker m);
    }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker m); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker m); }
    public interface OnMapClickListener { void onMapClick(LatLng p); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng p); }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cp);
        void onCameraChangeFinish(CameraPosition cp);
    }
    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
        void onMapScreenShot(Bitmap bitmap, int status);
    }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0);
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> overlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, myLocationEnabled, loaded;
    private MyLocationStyle myLocationStyle;
    private OnMapLoadedListener loadedListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerDragListener dragListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener clickListener;
    private OnMapLongClickListener longClickListener;
    private OnCameraChangeListener cameraListener;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private int touchMode = NONE;
    private float downX, downY, lastX, lastY;
    private Marker dragMarker;

    AMap(View view) {
        this.view = view;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) { loadedListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }
    public void setOnMarkerDragListener(OnMarkerDragListener l) { dragListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { longClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean b) { traffic = b; }
    public boolean isTrafficEnabled() { return traffic; }
    public void setMyLocationEnabled(boolean b) { myLocationEnabled = b; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationStyle(MyLocationStyle s) { myLocationStyle = s; }
    public MyLocationStyle getMyLocationStyle() { return myLocationStyle; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, markers);
        markers.add(m);
        return m;
    }

    /** null options add nothing and answer null. */
    public Polyline addPolyline(PolylineOptions o) {
        if (o == null) return null;
        Polyline p = new Polyline(o, polylines);
        polylines.add(p);
        return p;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions o) {
        GroundOverlay g = new GroundOverlay(o, overlays);
        overlays.add(g);
        return g;
    }

    /**
     * Returns every marker added and not yet removed or cleared, on screen or not, while the SDK
     * returns only the markers inside the current view.
     */
    public List<Marker> getMapScreenMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<GroundOverlay> getGroundOverlays() { return new ArrayList<>(overlays); }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(update.apply(camera, view.getWidth(), view.getHeight()));
        report(true, true);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    /** Moves the camera over duration ms (Mercator space, linear), then reports the change and calls back. */
    public void animateCamera(CameraUpdate update, final long duration, final CancelableCallback callback) {
        stopAnimation();
        final CameraPosition from = camera, to = clamp(update.apply(camera, view.getWidth(), view.getHeight()));
        final long start = SystemClock.uptimeMillis();
        animationCallback = callback;
        animation = new Runnable() {
            public void run() {
                double t = duration <= 0 ? 1 : Math.min(1, (SystemClock.uptimeMillis() - start) / (double) duration);
                double x = Projection.x(from.target.longitude), y = Projection.y(from.target.latitude);
                x += (Projection.x(to.target.longitude) - x) * t;
                y += (Projection.y(to.target.latitude) - y) * t;
                // Frames in between only move the camera and report nothing, so the listener hears
                // one change and one finish at the end, whereas the SDK reports onCameraChange as
                // the camera moves.
                camera = new CameraPosition(Projection.latLng(x, y), (float) (from.zoom + (to.zoom - from.zoom) * t), to.bearing);
                if (t < 1) {
                    handler.postDelayed(this, 16);
                    return;
                }
                camera = to;
                animation = null;
                animationCallback = null;
                report(true, true);
                if (callback != null) callback.onFinish();
            }
        };
        handler.postDelayed(animation, 16);
    }

    private void stopAnimation() {
        if (animation == null) return;
        handler.removeCallbacks(animation);
        animation = null;
        CancelableCallback cb = animationCallback;
        animationCallback = null;
        if (cb != null) cb.onCancel();
    }

    private static CameraPosition clamp(CameraPosition cp) {
        return new CameraPosition(cp.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, cp.zoom)), cp.bearing);
    }

    private void setCamera(CameraPosition cp) { camera = clamp(cp); }

    private void report(boolean change, boolean finish) {
        if (cameraListener == null) return;
        if (change) cameraListener.onCameraChange(camera);
        if (finish) cameraListener.onCameraChangeFinish(camera);
    }

    /** Draws the view into a bitmap, on the main thread after this call; status 1 once the view has a size. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        handler.post(new Runnable() {
            public void run() {
                Bitmap b = null;
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    // The bitmap holds only the view's own drawing (its background and any child
                    // views), with no map picture in it, unlike the SDK's shot of the map.
                    b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(b));
                }
                listener.onMapScreenShot(b);
                listener.onMapScreenShot(b, b == null ? 0 : 1);
            }
        });
    }

    /** The map has been created: onMapLoaded is reported once, after the current work on the main thread. */
    void created() {
        handler.post(new Runnable() {
            public void run() {
                if (loaded) return;
                loaded = true;
                if (loadedListener != null) loadedListener.onMapLoaded();
            }
        });
    }

    void destroy() {
        stopAnimation();
        handler.removeCallbacksAndMessages(null);
        markers.clear();
        polylines.clear();
        overlays.clear();
    }

    /**
     * A tap hits a shown info window, then a marker's icon, then the map; a long press picks up a draggable
     * marker under it, else is a map long click; moving past the touch slop pans the camera.
     */
    boolean onTouch(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        // A long press is only noticed when a later MOVE or UP arrives past the timeout, so a
        // finger held quite still fires nothing until it moves or lifts, while the SDK fires the
        // long click once the timeout passes.
        boolean longPress = e.getEventTime() - e.getDownTime() >= ViewConfiguration.getLongPressTimeout();
        // Only one finger is followed: pinch, rotate, tilt and double-tap are not handled, so the
        // zoom, rotate and tilt gesture switches change nothing here, though the SDK obeys them.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                touchMode = PENDING;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == PENDING) {
                    if (longPress) longPress();
                    else if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop())
                        touchMode = uiSettings.isScrollGesturesEnabled() ? PAN : NONE;
                }
                if (touchMode == PAN) {
                    Projection p = getProjection();
                    camera = new CameraPosition(p.fromScreenLocation(new Point(
                            Math.round(view.getWidth() / 2f - x + lastX), Math.round(view.getHeight() / 2f - y + lastY))),
                            camera.zoom, camera.bearing);
                    report(true, false);
                } else if (touchMode == DRAG) {
                    dragMarker.setPosition(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
                    dragListener.onMarkerDrag(dragMarker);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (touchMode == PENDING) {
                    if (longPress) longPress();
                    else tap();
                }
                if (touchMode == DRAG) dragListener.onMarkerDragEnd(dragMarker);
                if (touchMode == PAN) report(false, true);
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                break;
        }
        return true;
    }

    private void longPress() {
        Marker m = markerAt(downX, downY);
        if (m != null && m.getOptions().isDraggable() && dragListener != null) {
            dragMarker = m;
            touchMode = DRAG;
            dragListener.onMarkerDragStart(m);
            return;
        }
        touchMode = NONE;
        if (longClickListener != null) longClickListener.onMapLongClick(at(downX, downY));
    }

    private void tap() {
        for (Marker m : markers) {
            if (m.isInfoWindowShown() && infoWindowRect(m).contains(downX, downY)) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(m);
                return;
            }
        }
        Marker m = markerAt(downX, downY);
        if (m != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) m.showInfoWindow();
        } else if (clickListener != null) {
            clickListener.onMapClick(at(downX, downY));
        }
    }

    private LatLng at(float x, float y) {
        return getProjection().fromScreenLocation(new Point((int) x, (int) y));
    }

    /** The topmost (highest zIndex, then latest) visible, clickable marker whose icon covers the point. */
    private Marker markerAt(float x, float y) {
        Marker hit = null;
        for (Marker m : markers) {
            if (m.isClickable() && m.getOptions().isVisible() && iconRect(m).contains(x, y)
                    && (hit == null || m.getOptions().getZIndex() >= hit.getOptions().getZIndex())) hit = m;
        }
        return hit;
    }

    /** The icon placed with its anchor on the marker's point. */
    private RectF iconRect(Marker m) {
        MarkerOptions o = m.getOptions();
        Point p = getProjection().toScreenLocation(o.getPosition());
        BitmapDescriptor icon = o.getIcon();
        float w = icon == null ? 0 : icon.getWidth(), h = icon == null ? 0 : icon.getHeight();
        float left = p.x - o.getAnchorU() * w, top = p.y - o.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * The info window stands centred above the icon, moved by the marker's offset: the adapter's view at its
     * measured size, else the default window sized for its title and snippet lines.
     */
    private RectF infoWindowRect(Marker m) {
        MarkerOptions o = m.getOptions();
        RectF icon = iconRect(m);
        // When the adapter's getInfoWindow gives null, getInfoContents is never asked and the
        // default size below is used, unlike the SDK, which puts the contents view inside its
        // default frame.
        View v = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(m);
        float w, h;
        if (v != null) {
            v.measure(0, 0);
            w = v.getMeasuredWidth();
            h = v.getMeasuredHeight();
        } else {
            String t = o.getTitle() == null ? "" : o.getTitle(), s = o.getSnippet() == null ? "" : o.getSnippet();
            // The default window is estimated rather than measured from a drawn window: 16 px of
            // margin plus 8 px per character of the longer line, and 20 px for each line that is
            // not empty; title "Home" with no snippet gives 16 + 8 * 4 = 48 wide and 16 + 20 = 36
            // high.
            w = 16 + 8 * Math.max(t.length(), s.length());
            h = 16 + 20 * ((t.isEmpty() ? 0 : 1) + (s.isEmpty() ? 0 : 1));
        }
        float cx = icon.centerX() + o.getInfoWindowOffsetX(), bottom = icon.top + o.getInfoWindowOffsetY();
        return new RectF(cx - w / 2, bottom - h, cx + w / 2, bottom);
    }
}
