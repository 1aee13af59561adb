/*
 * Applies the life filter chosen in a dialog. It collects the ConfigEventLife for each checked
 * row, reinitialises EventLifeCache with that list, reloads the activity's fragments and closes
 * the dialog. If nothing is checked, an empty list is passed.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.alnomex.evgenie.config.ConfigEventLife;
import com.alnomex.evgenie.config.ConfigEventLifeList;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventLifeCache;

final class ApplyLifeFilterClickListener
        implements View.OnClickListener {
    final MainViewMaterialActivity activity;
    final Dialog dialog;
    final ListView listView;

    ApplyLifeFilterClickListener(MainViewMaterialActivity activity, ListView listView, Dialog dialog) {
        this.activity = activity;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ConfigEventLifeList selectedLives = new ConfigEventLifeList();
        SparseBooleanArray checkedItemPositions = this.listView.getCheckedItemPositions();
        int i = 0;
        while (i < this.listView.getCount()) {
            // Row i maps to item i of the configured lives, so the list rows must be in the same
            // order as EventConfigHolder's lives.
            if (checkedItemPositions.get(i)) {
                selectedLives.add((ConfigEventLife) EventConfigHolder.getInstance().getLives().getItem(i));
            }
            i += 1;
        }
        // The cache is reset before reloadFragments, so the reloaded fragments see the new
        // selection.
        EventLifeCache.initialize(selectedLives);
        this.activity.reloadFragments();
        this.dialog.dismiss();
    }
}
