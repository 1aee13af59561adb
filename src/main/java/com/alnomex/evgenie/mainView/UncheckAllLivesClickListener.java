/*
 * Click handler that unchecks every item of the given ListView, walking positions 0 through
 * getCount() − 1.
 */
package com.alnomex.evgenie.mainView;

import android.view.View;
import android.widget.ListView;

final class UncheckAllLivesClickListener
        implements View.OnClickListener {
    final MainViewMaterialActivity activity;
    final ListView listView;

    UncheckAllLivesClickListener(MainViewMaterialActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public final void onClick(View view) {
        int i = 0;
        // getCount counts every adapter item, not only the visible rows; an empty list does
        // nothing.
        while (i < this.listView.getCount()) {
            this.listView.setItemChecked(i, false);
            i += 1;
        }
    }
}
