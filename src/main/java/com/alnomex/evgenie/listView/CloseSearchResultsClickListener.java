/*
 * Close button of the results bar: a click drops the search results and hides the bar through
 * closeResults, while the criteria stay set.
 */
package com.alnomex.evgenie.listView;

import android.view.View;

final class CloseSearchResultsClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;

    CloseSearchResultsClickListener(EventsMaterialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        EventsMaterialFragment.closeResults(this.fragment);
    }
}
