// Stand-in for the AMap search SDK's route search (the real one asks the vendor's route server).
// Walking routes are computed here: the great-circle line from start to target, cut into steps
// of at most 1 km with a point every 100 m at most, timed at walking pace.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class RouteSearch {

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_INVALID_PARAMS = 1901;
    private static final int CODE_OVER_DIRECTION_RANGE = 3003;
    private static final double EARTH_RADIUS = 6371000;
    private static final double MAX_WALK = 100000;
    private static final double STEP_LENGTH = 1000;
    private static final double POINT_SPACING = 100;
    private static final double WALK_SPEED = 1.25;
    private static final String[] ORIENTATIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int code);

        void onDriveRouteSearched(DriveRouteResult result, int code);

        void onWalkRouteSearched(WalkRouteResult result, int code);

        void onRideRouteSearched(RideRouteResult result, int code);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;
        private String destinationPoiID;
        private String destinationType;
        private String originType;
        private String startPoiID;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() { return from; }
        public LatLonPoint getTo() { return to; }
        public String getDestinationPoiID() { return destinationPoiID; }
        public void setDestinationPoiID(String id) { destinationPoiID = id; }
        public String getDestinationType() { return destinationType; }
        public void setDestinationType(String type) { destinationType = type; }
        public String getOriginType() { return originType; }
        public void setOriginType(String type) { originType = type; }
        public String getStartPoiID() { return startPoiID; }
        public void setStartPoiID(String id) { startPoiID = id; }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }

        public FromAndTo getFromAndTo() { return fromAndTo; }
        public int getMode() { return mode; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    /**
     * The context is ignored here, since nothing in this class talks to a server.
     */
    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /** Answers the listener on the main thread, as the SDK does. */
    public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
        // Unlike the SDK, which searches on a worker thread, this stub computes the whole route
        // inside the posted task, on the main thread.
        final OnRouteSearchListener l = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (l == null) {
                    return;
                }
                if (query == null || query.getFromAndTo() == null
                        || query.getFromAndTo().getFrom() == null || query.getFromAndTo().getTo() == null) {
                    l.onWalkRouteSearched(null, CODE_INVALID_PARAMS);
                    return;
                }
                WalkRouteResult result = new WalkRouteResult();
                l.onWalkRouteSearched(result, route(query, result));
            }
        });
    }

    private static int route(WalkRouteQuery query, WalkRouteResult result) {
        LatLonPoint a = query.getFromAndTo().getFrom();
        LatLonPoint b = query.getFromAndTo().getTo();
        result.query = query;
        result.startPos = a;
        result.targetPos = b;
        if (!valid(a) || !valid(b)) {
            return CODE_INVALID_PARAMS;
        }
        double[] va = vector(a);
        double[] vb = vector(b);
        double angle = Math.atan2(norm(cross(va, vb)), dot(va, vb));
        double distance = angle * EARTH_RADIUS;
        // The limit here applies to the straight great-circle distance, not to a distance walked
        // along roads as the SDK measures it.
        if (distance > MAX_WALK) {
            return CODE_OVER_DIRECTION_RANGE;
        }
        WalkPath path = new WalkPath();
        path.distance = (float) distance;
        // Duration comes from the fixed pace of 1.25 m/s, so 2500 m gives 2000 s.
        path.duration = Math.round(distance / WALK_SPEED);
        // For example, 2500 m gives steps = 3 and points = ceil(833.3 / 100) = 9, so each step
        // holds 10 points about 83 m apart. Next to each other, a step's last point and the
        // following step's first point are the same point. A distance of 0 still yields one step
        // of two identical points.
        int steps = Math.max(1, (int) Math.ceil(distance / STEP_LENGTH));
        int points = Math.max(1, (int) Math.ceil(distance / steps / POINT_SPACING));
        for (int i = 0; i < steps; i++) {
            WalkStep step = new WalkStep();
            for (int j = 0; j <= points; j++) {
                step.polyline.add(interpolate(va, vb, angle, (i + (double) j / points) / steps));
            }
            step.distance = (float) (distance / steps);
            step.orientation = orientation(step.polyline.get(0), step.polyline.get(points));
            step.instruction = "向" + step.orientation + "步行" + Math.round(step.distance) + "米";
            path.steps.add(step);
        }
        result.paths.add(path);
        return CODE_SUCCESS;
    }

    private static boolean valid(LatLonPoint p) {
        return Math.abs(p.getLatitude()) <= 90 && Math.abs(p.getLongitude()) <= 180;
    }

    private static double[] vector(LatLonPoint p) {
        double lat = Math.toRadians(p.getLatitude());
        double lon = Math.toRadians(p.getLongitude());
        return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** The point at fraction f of the great-circle arc from a to b (angle apart). */
    private static LatLonPoint interpolate(double[] a, double[] b, double angle, double f) {
        double wa = 1 - f;
        double wb = f;
        if (angle > 1e-12) {
            wa = Math.sin((1 - f) * angle) / Math.sin(angle);
            wb = Math.sin(f * angle) / Math.sin(angle);
        }
        double x = wa * a[0] + wb * b[0];
        double y = wa * a[1] + wb * b[1];
        double z = wa * a[2] + wb * b[2];
        return new LatLonPoint(Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x)));
    }

    private static String orientation(LatLonPoint p, LatLonPoint q) {
        double lat1 = Math.toRadians(p.getLatitude());
        double lat2 = Math.toRadians(q.getLatitude());
        double dLon = Math.toRadians(q.getLongitude() - p.getLongitude());
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        return ORIENTATIONS[(int) Math.round((bearing + 360) / 45) % 8];
    }
}
