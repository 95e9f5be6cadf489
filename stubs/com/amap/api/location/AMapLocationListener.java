// Stand-in for the AMap location SDK's fix callback (the real SDK needs the device's positioning
// and the vendor's servers).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
