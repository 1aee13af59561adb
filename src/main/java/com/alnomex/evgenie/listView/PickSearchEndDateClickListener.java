/*
 * Starts picking the search's end date. On each click it looks up the "to" date TextView in the
 * root view and calls pickDate with false, where the start-date listener passes true.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;

final class PickSearchEndDateClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;

    PickSearchEndDateClickListener(EventsMaterialFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View v) {
        EventsMaterialFragment.pickDate(this.fragment, (TextView) this.rootView.findViewById(R.id.events_fragment_search_content_date_data_to), false);
    }
}
