// Stand-in for the AMap search SDK's drive route result (only walking routes are computed here).
package com.amap.api.services.route;

public class DriveRouteResult extends RouteResult {
}
