/*
 * Click listener bound to one activity that sends StartView.CONTRIBUTION to
 * OrganizeStartViewsActivity.access$3600 each time its view is clicked.
 */
package com.alnomex.evgenie.preference;

import android.view.View;

import com.alnomex.evgenie.preference.model.StartView;

final class OrganizeStartViewsActivityClosure17 implements android.view.View.OnClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure17(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The view argument is not used by this handler.
        OrganizeStartViewsActivity.access$3600(this.activity, StartView.CONTRIBUTION);
    }
}
