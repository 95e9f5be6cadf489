// Stand-in for the AMap search SDK's walking route result, filled by RouteSearch's own routing.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteResult extends RouteResult {
    RouteSearch.WalkRouteQuery query;
    final List<WalkPath> paths = new ArrayList<>();

    public RouteSearch.WalkRouteQuery getWalkQuery() {
        return query;
    }

    public List<WalkPath> getPaths() {
        return paths;
    }
}
