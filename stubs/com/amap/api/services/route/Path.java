// Stand-in for the AMap search SDK's route path: length in metres, duration in seconds.
package com.amap.api.services.route;

public class Path {
    float distance;
    long duration;

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
