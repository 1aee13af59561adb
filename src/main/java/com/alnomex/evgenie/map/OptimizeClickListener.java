/*
 * Click handler for the optimize button. It applies an optimized schedule by rescheduling each
 * reordered event whose start differs from the time slot it now fills. It then asks the fragment
 * to rebuild the route.
 */
package com.alnomex.evgenie.map;

import android.view.View;

import com.alnomex.evgenie.controller.EventNativeController;

final class OptimizeClickListener implements View.OnClickListener {
    final ShowOptimalResultRunnable resultRunnable;


    OptimizeClickListener(ShowOptimalResultRunnable showOptimalRouteTask) {
        this.resultRunnable = showOptimalRouteTask;
    }

    @Override
    public final void onClick(View view) {
        try {
            this.resultRunnable.task.runner.fragment.optimizing = false;
            // Entries with a null date are skipped.
            for (int i = 0; i < this.resultRunnable.result.dates.length; i++) {
                if (this.resultRunnable.result.dates[i] != null) {
                    // items holds the origin at index 0, so slot i of dates belongs to items entry
                    // i+1.
                    MapNavigationViewFragment.MapItem event = this.resultRunnable.result.items.get(i + 1);
                    // Events that already start at their slot time are left unchanged.
                    if (!event.getEvent().getStart().equals(this.resultRunnable.result.dates[i])) {
                        EventNativeController.getInstance().rescheduleEvent(this.resultRunnable.task.runner.fragment, event.getEvent(), this.resultRunnable.result.dates[i], null);
                    }
                }
            }
            this.resultRunnable.task.runner.fragment.updateRoute();
        } catch (Exception e) {
            this.resultRunnable.task.runner.fragment.log.error(e.getMessage(), e);
        }
    }
}
