/*
 * Compares two map bounds by their centres and spans on both axes, with a tolerance that scales
 * with the smaller span, so the test is as strict zoomed in as zoomed out.
 */
package com.garvimex.module.amap.other;

import com.amap.api.maps.model.LatLngBounds;

public class LatLngBoundsUtils {

    /**
     * 中心或跨度的变化超过较小跨度的 1/2560 (256 像素宽地图上的十分之一像素) 时视为不同.
     */
    public static boolean BoundsAreDifferent(LatLngBounds a, LatLngBounds b) {
        double latA = a.northeast.latitude - a.southwest.latitude, latB = b.northeast.latitude - b.southwest.latitude;
        double lngA = a.northeast.longitude - a.southwest.longitude, lngB = b.northeast.longitude - b.southwest.longitude;
        // Two bounds both 0.256 degrees tall give a latitude tolerance of 0.0001, so centres
        // 0.00005 apart count as equal and centres 0.0002 apart as different.
        double latEps = Math.min(latA, latB) / 2560, lngEps = Math.min(lngA, lngB) / 2560;
        return Math.abs(a.southwest.latitude + latA / 2 - b.southwest.latitude - latB / 2) > latEps
                || Math.abs(a.southwest.longitude + lngA / 2 - b.southwest.longitude - lngB / 2) > lngEps
                || Math.abs(latA - latB) > latEps
                || Math.abs(lngA - lngB) > lngEps;
    }
}
