/*
 * Click listener that closes the stored activity through its finish() method, whichever view was
 * clicked.
 */
package com.alnomex.evgenie.preference;

import android.view.View;

final class OrganizeStartViewsActivityClosure20 implements android.view.View.OnClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure20(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
