// Stand-in for the AMap search SDK's bus route result (only walking routes are computed here).
package com.amap.api.services.route;

public class BusRouteResult extends RouteResult {
}
