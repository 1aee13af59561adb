/*
 * Handles a navigation-drawer selection. It passes the item id to openDrawerItem, closes the
 * drawers, and returns true so the item is shown as selected.
 */
package com.alnomex.evgenie.mainView;

import android.support.design.widget.NavigationView;
import android.view.MenuItem;

final class NavigationDrawerItemSelectedListener
        implements NavigationView.OnNavigationItemSelectedListener {
    final MainViewMaterialActivity activity;

    NavigationDrawerItemSelectedListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        MainViewMaterialActivity.openDrawerItem(activity, item.getItemId());
        activity.drawerLayout.closeDrawers();
        return true;
    }
}
