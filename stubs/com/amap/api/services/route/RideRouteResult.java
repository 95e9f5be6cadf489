// Stand-in for the AMap search SDK's ride route result (only walking routes are computed here).
package com.amap.api.services.route;

public class RideRouteResult extends RouteResult {
}
