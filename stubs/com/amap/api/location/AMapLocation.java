// Stand-in for the AMap location SDK's fix: an Android Location plus the AMap error code and
// the address fields (no reverse geocoding here, so those stay null).
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";

    /** A fix taken from an Android location provider. */
    public AMapLocation(Location location) {
        super(location);
    }

    /** A failed fix. */
    public AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    private boolean isGps() {
        return LocationManager.GPS_PROVIDER.equals(getProvider());
    }

    /** 1: GPS, 5: network positioning, 0: failed. */
    public int getLocationType() {
        return errorCode != 0 ? 0 : isGps() ? 1 : 5;
    }

    /** 1: good GPS signal (4+ satellites), 0: weak, -1: not a GPS fix. */
    public int getGpsAccuracyStatus() {
        return isGps() ? (getSatellites() >= 4 ? 1 : 0) : -1;
    }

    public int getSatellites() {
        return getExtras() == null ? 0 : getExtras().getInt("satellites");
    }

    public String getLocationDetail() {
        return errorCode == 0 ? getProvider() : errorInfo;
    }

    /** Coordinates are passed on as the provider gave them, not shifted. */
    public boolean isOffset() {
        return false;
    }

    public String getCountry() { return null; }
    public String getProvince() { return null; }
    public String getCity() { return null; }
    public String getDistrict() { return null; }
    public String getCityCode() { return null; }
    public String getAdCode() { return null; }
    public String getRoad() { return null; }
    public String getStreet() { return null; }
    public String getStreetNum() { return null; }
    public String getPoiName() { return null; }
    public String getAoiName() { return null; }

    @Override
    public String toString() {
        return "AMapLocation[errorCode=" + errorCode + ", errorInfo=" + errorInfo + ", " + super.toString() + "]";
    }
}
