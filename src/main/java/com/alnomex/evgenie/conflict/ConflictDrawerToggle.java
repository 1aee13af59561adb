package com.alnomex.evgenie.conflict;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

final class ConflictDrawerToggle extends android.support.v7.app.a_2 {
    final ConflictFragment fragment;
    ConflictDrawerToggle(ConflictFragment fragment, Activity activity, DrawerLayout drawerLayout) {
        super(activity,drawerLayout);

        this.fragment = fragment;
    }

    @Override
    public final void a(View view) {
        super.a(view);
        this.fragment.j().invalidateOptionsMenu();
    }

    @Override
    public final void b(View view) {
        super.b(view);
        this.fragment.j().invalidateOptionsMenu();
    }
}
