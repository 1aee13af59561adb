/*
 * UI-thread runnable that shows the route once its legs are loaded. It hides the legs loading
 * panel, unlocks the route drawer and writes the totals. The distance is shown divided by 1000
 * (12345 becomes 12.345, followed by the kilometre string), and the duration is divided by 60 into
 * minutes before formatting. It then hands the items from collectRouteItems(true) to the legs list
 * and sets refreshing to true. Any exception is logged, and the steps after it are skipped.
 */
package com.alnomex.evgenie.map;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.ArrayList;

// Fills in the route totals and the route legs list on the fragment's view
final class RouteLegsUiUpdater implements Runnable {
    final MapNavigationViewFragment fragment;

    RouteLegsUiUpdater(MapNavigationViewFragment directionsViewFragment) {
        this.fragment = directionsViewFragment;
    }

    @Override
    public final void run() {
        ListView listView;
        ArrayList items;
        try {
            View loadingPanel = this.fragment.fragmentView.findViewById(R.id.loadingPanelSlidingContent);
            // findViewById returns null when the panel is absent, so the check lets the other
            // updates still run.
            if (loadingPanel != null) {
                loadingPanel.setVisibility(View.GONE);
            }
            // showLoadingPanel locked the drawer while the legs were loading
            this.fragment.routeDrawer.unlock();
            ((TextView) this.fragment.fragmentView.findViewById(R.id.textViewTotalDistance)).setText(((float) this.fragment.getTotalDistance() / 1000.0d) + " " + this.fragment.getResources().getString(R.string.kilometer));
            ((TextView) this.fragment.fragmentView.findViewById(R.id.textViewTotalDuration)).setText(GeneralUtils.formatShortDuration(this.fragment.getTotalDuration() / 60));
            listView = (ListView) this.fragment.fragmentView.findViewById(R.id.listViewRouteLegs);
            // The list's adapter is a HeaderViewListAdapter, so the items are given to the
            // RouteLegAdapter it wraps.
            items = this.fragment.collectRouteItems(true);
            ((MapNavigationViewFragment.RouteLegAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setItems(items);
            this.fragment.refreshing = true;
        } catch (Exception e) {
            this.fragment.log.error(e.getMessage(), e);
        }
    }
}
