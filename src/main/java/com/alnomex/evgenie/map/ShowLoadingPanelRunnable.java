/*
 * Runs on the UI thread before the optimal-route request. It inflates a fresh optimal-route
 * layout, puts it into the layoutOptimalRoute container in place of the earlier content, shows its
 * loading panel and invalidates the sliding section so it redraws. Starting from a fresh layout
 * drops the schedule lines and button listener left by a previous result.
 */
package com.alnomex.evgenie.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.app.R;

// Replaces the optimal route section with a fresh layout and shows its loading panel
final class ShowLoadingPanelRunnable implements Runnable {
    final OptimalRouteTask task;


    ShowLoadingPanelRunnable(OptimalRouteTask optimalRouteTask) {
        this.task = optimalRouteTask;
    }

    @Override
    public final void run() {
        try {
            // Inflated with no parent; it is attached to the container by addView below.
            ViewGroup inflated = (ViewGroup) LayoutInflater.from(this.task.runner.fragment.getActivity()).inflate(R.layout.map_navigation_optimal_route, null);
            ViewGroup container = (ViewGroup) this.task.runner.fragment.fragmentView.findViewById(R.id.layoutOptimalRoute);
            container.removeAllViews();
            container.addView(inflated);
            View panel = inflated.findViewById(R.id.loadingPanelOptimalRoute);
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
            }
            this.task.runner.fragment.fragmentView.findViewById(R.id.slidingOptimalRoute).invalidate();
        } catch (Exception e) {
            this.task.runner.fragment.log.error(e.getMessage(), e);
        }
    }
}
