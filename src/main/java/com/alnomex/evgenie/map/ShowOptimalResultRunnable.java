/*
 * Shows the outcome of OptimalRouteTask on the UI thread. With no route points it clears the route
 * legs. Otherwise it hides the loading panel and chooses what to show from the result: a null
 * result gives a "can't find route" message, cancelled false gives "no route", and success true
 * gives a green "already optimal" message. Any other result shows the optimized distance, the
 * duration and a numbered stop list, and wires the optimize button to OptimizeClickListener. The
 * sliding section is invalidated at the end on every path.
 */
package com.alnomex.evgenie.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

final class ShowOptimalResultRunnable implements Runnable {
    /**
     * Null when the task failed, a latitude was missing or there were fewer than three points.
     */
    final MapNavigationViewFragment.RouteResult result;
    final OptimalRouteTask task;


    ShowOptimalResultRunnable(OptimalRouteTask optimalRouteTask, MapNavigationViewFragment.RouteResult routeResult) {
        this.task = optimalRouteTask;
        this.result = routeResult;
    }

    @Override
    public final void run() {
        // routePoints stays null if the background step never assigned it.
        if (this.task.routePoints == null || this.task.routePoints.size() == 0) {
            this.task.runner.fragment.clearRouteLegs();
        } else {
            View panel = this.task.runner.fragment.fragmentView.findViewById(R.id.loadingPanelOptimalRoute);
            if (panel != null) {
                panel.setVisibility(View.INVISIBLE);
            }
            int i;

            if (this.result == null) {
                String text = this.task.runner.fragment.getResources().getString(R.string.map__msg_cant_find_route_between_events);
                this.task.runner.fragment.showRouteMessage(text, this.task.runner.fragment.getResources().getColor(R.color.red_dark));
            } else {
                if (!this.result.cancelled) {
                    this.task.runner.fragment.showRouteMessage(this.task.runner.fragment.getResources().getString(R.string.map__msg_no_route_between_events), this.task.runner.fragment.getResources().getColor(R.color.red_dark));
                } else if (this.result.success) {
                    String text;
                    // With FIRST_EVENT both ends are events and both labels are named; otherwise
                    // only the last point's label goes into the message.
                    if (this.task.runner.fragment.startOption == MapNavigationViewFragment.StartOption.FIRST_EVENT) {
                        text = this.task.runner.fragment.getResources().getString(R.string.map__msg_is_optimal_route_between_events, this.task.routePoints.get(0).getLabel(), this.task.routePoints.get(this.task.routePoints.size() - 1).getLabel());
                    } else {
                        text = this.task.runner.fragment.getResources().getString(R.string.map__msg_is_optimal_route_between_location_and_first_event, this.task.routePoints.get(this.task.routePoints.size() - 1).getLabel());
                    }
                    this.task.runner.fragment.showRouteMessage(text, this.task.runner.fragment.getResources().getColor(R.color.colorGreen));
                } else {
                    TextView textView;
                    // items is filled only by the task's reordered-route branch; without it the
                    // route legs are cleared instead.
                    if (this.result.items != null) {
                        // The distance is shown divided by 1000 (15230 becomes 15.23, followed by
                        // the kilometre string), and the duration seconds are divided by 60 into
                        // minutes.
                        ViewGroup container = (ViewGroup) this.task.runner.fragment.fragmentView.findViewById(R.id.layoutOptimalRouteMain);
                        ViewGroup containerItems = (ViewGroup) container.findViewById(R.id.layoutOptimalRouteContainer);
                        ((TextView) container.findViewById(R.id.textViewOptimalDistance)).setText((this.result.totalDistance / 1000.0d) + " " + this.task.runner.fragment.getResources().getString(R.string.kilometer));
                        ((TextView) container.findViewById(R.id.textViewOptimalDuration)).setText(GeneralUtils.formatShortDuration(this.result.totalDuration / 60));
                        textView = new TextView(this.task.runner.fragment.getActivity());
                        textView.setText(this.task.runner.fragment.getResources().getString(R.string.map__txt_optimal_schedule));
                        textView.setTextColor(this.task.runner.fragment.getResources().getColor(R.color.colorGreen));
                        containerItems.addView(textView);
                        // One white line per stop, numbered from 1, including origin and
                        // destination. After the list the button is enabled, and its listener
                        // keeps this runnable so a click can reach the result and the task.
                        for (i = 0; i < this.result.items.size(); i++) {
                            MapNavigationViewFragment.MapItem routeItem = this.result.items.get(i);
                            TextView itemView = new TextView(this.task.runner.fragment.getActivity());
                            itemView.setTextColor(this.task.runner.fragment.getActivity().getResources().getColor(android.R.color.white));
                            itemView.setText("\t" + (i + 1) + ". " + routeItem.getLabel());
                            containerItems.addView(itemView);
                        }
                        ((Button) container.findViewById(R.id.buttonOptimizeRoute)).setEnabled(true);
                        ((Button) container.findViewById(R.id.buttonOptimizeRoute)).setOnClickListener(new OptimizeClickListener(this));
                    } else {
                        this.task.runner.fragment.clearRouteLegs();
                    }
                }
            }
        }
        // Runs on every path, including those that cleared the route legs.
        this.task.runner.fragment.fragmentView.findViewById(R.id.slidingOptimalRoute).invalidate();
    }
}
