/*
 * Long-click listener whose whole work is calling OrganizeStartViewsActivity.access$3000 with the
 * pressed view.
 */
package com.alnomex.evgenie.preference;

import android.view.View;

final class OrganizeStartViewsActivityClosure29 implements android.view.View.OnLongClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure29(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        // A true result consumes the long click; false lets Android handle it further.
        return OrganizeStartViewsActivity.access$3000(this.activity, view);
    }
}
