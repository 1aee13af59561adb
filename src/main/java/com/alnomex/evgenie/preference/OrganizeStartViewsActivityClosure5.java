/*
 * Click listener bound to one activity that hands StartView.MAP to
 * OrganizeStartViewsActivity.access$2900 when clicked.
 */
package com.alnomex.evgenie.preference;

import android.view.View;

import com.alnomex.evgenie.preference.model.StartView;

final class OrganizeStartViewsActivityClosure5 implements android.view.View.OnClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure5(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The view argument is ignored; the MAP constant alone goes to the helper.
        OrganizeStartViewsActivity.access$2900(this.activity, StartView.MAP);
    }
}
