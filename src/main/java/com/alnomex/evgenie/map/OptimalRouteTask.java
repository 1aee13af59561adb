/*
 * AsyncTask that asks the directions service for an optimized order of a route's intermediate
 * stops. onPreExecute posts ShowLoadingPanelRunnable to the UI thread. doInBackground builds the
 * waypoint URL, fetches it through the fragment and turns the JSON into a RouteResult.
 * onPostExecute posts ShowOptimalResultRunnable with that result. Every path except a thrown
 * exception leaves the fragment's optimizing flag set to true.
 */
package com.alnomex.evgenie.map;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// Background AsyncTask requesting an optimized waypoint order for the route points and parsing the response
final class OptimalRouteTask extends AsyncTask {
    /**
     * Set from the first background parameter. The first and last entries are the route ends, and
     * the entries between them are the waypoints to reorder; ShowOptimalResultRunnable later reads
     * labels from this list.
     */
    public ArrayList<MapNavigationViewFragment.MapItem> routePoints;
    /**
     * Gives access to the fragment, whose logger, URL helpers and flags the task uses.
     */
    final OptimalRouteStarter runner;


    OptimalRouteTask(OptimalRouteStarter optimalRouteStarter) {
        this.runner = optimalRouteStarter;
    }

    // Run in background - do the request
    @Override
    protected final Object doInBackground(Object[] params) {
        // Only the first ArrayList passed to execute is used.
        return this.findOptimalRoute((ArrayList[]) params);
    }

    // Finally update the main panel
    @Override
    protected final void onPostExecute(Object o) {
        MapNavigationViewFragment.RouteResult result = (MapNavigationViewFragment.RouteResult) o;
        try {
            super.onPostExecute(result);
            // A null result is posted too; ShowOptimalResultRunnable shows it as a "can't find
            // route" message.
            this.runner.fragment.getActivity().runOnUiThread(new ShowOptimalResultRunnable(this, result));
        } catch (Exception e) {
            this.runner.fragment.log.error(e.getMessage(), e);
        }
    }

    // Before async load data, show loading panel
    @Override
    protected final void onPreExecute() {
        try {
            super.onPreExecute();
            this.runner.fragment.getActivity().runOnUiThread(new ShowLoadingPanelRunnable(this));
        } catch (Exception e) {
            this.runner.fragment.log.error(e.getMessage(), e);
        }
    }

    // Build the waypoints from the inner route points, request the optimized order and parse the result
    private MapNavigationViewFragment.RouteResult findOptimalRoute(ArrayList<MapNavigationViewFragment.MapItem>... routePoints) {
        MapNavigationViewFragment.RouteResult result = null;
        this.routePoints = routePoints[0];
        try {
            // With fewer than three points there is nothing between the ends to reorder, so the
            // result stays null.
            if (this.routePoints.size() >= 3) {
                StringBuffer url = new StringBuffer();

                // Builds "&waypoints=optimize:true|" followed by lat,lng pairs joined by "|". For
                // points A,B,C,D this gives "…|latB,lngB|latC,lngC"; no separator is added after
                // index size-2, the last waypoint.
                url.append("&waypoints=optimize:true|");
                for (int i = 1; i < this.routePoints.size() - 1; i++) {
                    MapNavigationViewFragment.MapItem item = this.routePoints.get(i);

                    Double latitude = item.getLocation().getLatitude();
                    // A missing latitude stops the lookup with a null result.
                    if (latitude == null) {
                        this.runner.fragment.optimizing = true;
                        return null;
                    }
                    url.append(Double.toString(latitude));
                    url.append(",");
                    double longitude = item.getLocation().getLongitude();
                    if (latitude == null) {
                        this.runner.fragment.optimizing = true;
                        return null;
                    }
                    url.append(Double.toString(longitude));
                    if (i != this.routePoints.size() - 2) {
                        url.append("|");
                    }
                }
                // The waypoint query is appended to the origin-to-destination URL the fragment
                // builds from the first and last points.
                String urlString = this.runner.fragment.buildDirectionsUrl(this.routePoints.get(0), this.routePoints.get(this.routePoints.size() - 1)) + url;
                this.runner.fragment.log.debug("Optimal route URL:" + urlString);

                // The fetch runs on this background thread; a network or JSON error is caught
                // below and gives null.
                JSONObject json = new JSONObject(this.runner.fragment.fetchUrlContent(urlString));
                JSONArray routes = json.getJSONArray("routes");
                if (routes != null && routes.length() > 0) {
                    JSONObject route = routes.getJSONObject(0);
                    // waypoint_order holds indices into the waypoints, which are the routePoints
                    // shifted by one.
                    JSONArray order = route.getJSONArray("waypoint_order");
                    boolean notChange = true;
                    int value = 0;
                    // The order counts as unchanged only if it reads 0,1,2,… in sequence. For
                    // example, [0,1,2] keeps notChange true, and [1,0,2] clears it at the first
                    // entry.
                    for (int i = 0; i < order.length(); i++) {
                        if (order.getInt(i) != value) {
                            notChange = false;
                            break;
                        } else {
                            value++;
                        }
                    }
                    if (notChange) {
                        // An unchanged order sets success and cancelled both true, which the
                        // result runnable shows as an already optimal route.
                        result = this.runner.fragment.new RouteResult();
                        result.success = true;
                        result.cancelled = true;
                        this.runner.fragment.optimizing = true;
                    } else {
                        // A changed order sets cancelled to true with success false, which the
                        // result runnable shows as a new schedule.
                        result = this.runner.fragment.new RouteResult();
                        result.success = false;
                        result.cancelled = true;

                        JSONArray legs = route.getJSONArray("legs");
                        int totalDistance = 0;
                        int totalDuration = 0;
                        // Distance and duration are summed over all legs; the directions service
                        // gives these values in metres and seconds.
                        for (int i = 0; i < legs.length(); i++) {
                            JSONObject leg = legs.getJSONObject(i);
                            totalDistance += leg.getJSONObject("distance").getInt("value");
                            totalDuration += leg.getJSONObject("duration").getInt("value");
                        }
                        result.totalDistance = totalDistance;
                        result.totalDuration = totalDuration;

                        // The reordered list is the origin, then the waypoint at routePoints index
                        // order[i]+1 for each i, then the destination. For example, order [1,0] on
                        // A,B,C,D gives A,C,B,D.
                        ArrayList<MapNavigationViewFragment.MapItem> items = new ArrayList<MapNavigationViewFragment.MapItem>();
                        items.add(this.routePoints.get(0));
                        for (int i = 0; i < order.length(); i++) {
                            items.add(this.routePoints.get(order.getInt(i) + 1));
                        }
                        // dates[i] is the start time of the stop that was at position i+1 before
                        // reordering, so the new i-th stop takes the old i-th time slot. In the
                        // example, C takes B's start time and B takes C's.
                        Date[] dates = new Date[order.length()];
                        for (int i = 0; i < order.length(); i++) {
                            dates[i] = this.routePoints.get(i + 1).getEvent().getStart();
                        }
                        result.dates = dates;
                        items.add(this.routePoints.get(this.routePoints.size() - 1));
                        result.items = items;
                    }
                } else {
                    // An empty routes array sets cancelled to false, which the result runnable
                    // shows as "no route between events".
                    result = this.runner.fragment.new RouteResult();
                    result.cancelled = false;
                }
            }
            this.runner.fragment.optimizing = true;
        } catch (Exception e) {
            this.runner.fragment.log.error(e.getMessage(), e);
            // On any exception the result is null and optimizing keeps its previous value.
            return null;
        }
        return result;
    }
}
