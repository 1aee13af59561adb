/*
 * Checks every row of the given list on click, calling setItemChecked for each index from 0 to
 * getCount() - 1.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.widget.ListView;

final class SelectAllNaturesClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    final ListView listView;

    SelectAllNaturesClickListener(EventsMaterialFragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    @Override
    public final void onClick(View v) {
        // setItemChecked has a visible effect only if the ListView has a choice mode set.
        for (int i = 0; i < this.listView.getCount(); i++) {
            this.listView.setItemChecked(i, true);
        }
    }
}
