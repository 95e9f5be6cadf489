// Stand-in for the AMap location SDK's client: takes fixes from Android's LocationManager (GPS
// and network providers) instead of the vendor's positioning.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient implements LocationListener {

    /**
     * These codes reach the listener as an AMapLocation built from the code and text, posted to
     * the main thread, so they arrive after startLocation returns and started stays true until
     * stopLocation.
     */
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_PROVIDER = 13;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void startLocation() {
        if (started) {
            return;
        }
        started = true;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!coarse) {
            fail(ERROR_NO_PERMISSION, "missing location permission");
            return;
        }
        boolean any = false;
        // GPS needs the fine permission; the network provider does with either.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Each enabled provider is asked for updates every option.interval ms with no minimum
            // distance, so with GPS and network both on the listener gets two interleaved streams;
            // gpsFirst and the location mode are never read here, though the SDK uses them to
            // choose its sources.
            if ((fine || provider.equals(LocationManager.NETWORK_PROVIDER)) && lm.isProviderEnabled(provider)) {
                lm.requestLocationUpdates(provider, option.interval, 0, this, Looper.getMainLooper());
                any = true;
            }
        }
        if (!any) {
            fail(ERROR_NO_PROVIDER, "no location provider enabled");
        }
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void fail(final int code, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(new AMapLocation(code, info));
            }
        });
    }

    private void deliver(AMapLocation location) {
        if (option.once) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (started) {
            deliver(new AMapLocation(location));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
