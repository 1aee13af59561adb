/*
 * Runnable that starts the optimal-route lookup. It creates an OptimalRouteTask, stores it in the
 * fragment's routeLegsTask field and executes it with the route point list as its only parameter,
 * logging any exception.
 */
package com.alnomex.evgenie.map;

import java.util.ArrayList;

// Run the routes loading (request with response parsing) in background task
final class OptimalRouteStarter implements Runnable {
    final ArrayList routes;
    final MapNavigationViewFragment fragment;


    OptimalRouteStarter(MapNavigationViewFragment directionsViewFragment, ArrayList arrayList) {
        this.fragment = directionsViewFragment;
        this.routes = arrayList;
    }

    @Override
    public final void run() {
        try {
            this.fragment.routeLegsTask = new OptimalRouteTask(this);
            this.fragment.routeLegsTask.execute(new ArrayList[]{this.routes});
        } catch (Exception e) {
            fragment.log.error(e.getMessage(), e);
        }
    }
}
