/*
 * Forwards a click to the static EventsMaterialFragment.showToday, passing the fragment and the
 * root view captured when the listener was built.
 */
package com.alnomex.evgenie.listView;

import android.view.View;

final class ShowTodayClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final View rootView;

    ShowTodayClickListener(EventsMaterialFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public final void onClick(View v) {
        EventsMaterialFragment.showToday(this.fragment, this.rootView);
    }
}
