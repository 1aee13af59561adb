/*
 * Tab listener for the activity's tabLayout: on its callback it copies tabLayout.c() into the
 * activity's selectedTabPosition field, then calls access$4900.
 */
package com.alnomex.evgenie.preference;

import android.support.design.widget.TabLayout;

final class OrganizeStartViewsActivityClosure25 implements TabLayout.a_2 {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure25(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void a(TabLayout.d tab) {
        this.activity.selectedTabPosition = this.activity.tabLayout.c();
        // The field is set before this helper runs.
        OrganizeStartViewsActivity.access$4900(this.activity);
    }
}
