// Stand-in for the AMap search SDK's walking step: its points, length and heading. Road names
// and turn actions need the vendor's road data, so those stay null.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class WalkStep {
    final List<LatLonPoint> polyline = new ArrayList<>();
    float distance;
    String orientation;
    String instruction;

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }

    public float getDistance() {
        return distance;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getAction() {
        return null;
    }

    public String getAssistantAction() {
        return null;
    }

    public String getRoad() {
        return null;
    }
}
