/*
 * Keeps the action bar drawer indicator in step with a drawer layout, and each time the drawer
 * finishes opening or closing it asks the conflict fragment's hosting activity to rebuild its
 * options menu.
 */
package com.alnomex.evgenie.conflict;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.alnomex.evgenie.app.R;

final class ConflictDrawerToggle extends ActionBarDrawerToggle {
    final ConflictFragment fragment;
    ConflictDrawerToggle(ConflictFragment fragment, Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.conflict_drawer_open, R.string.conflict_drawer_close);

        this.fragment = fragment;
    }

    @Override
    public final void onDrawerOpened(View view) {
        super.onDrawerOpened(view);
        // Invalidating makes the framework run the options menu callbacks again for the new drawer
        // state.
        this.fragment.getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        this.fragment.getActivity().invalidateOptionsMenu();
    }
}
