/*
 * Dialog button listener that dismisses the dialog first and then calls completeOrganizing on the
 * stored activity, without the app restart that two sibling listeners add.
 */
package com.alnomex.evgenie.preference;

import android.content.DialogInterface;

final class OrganizeStartViewsActivityClosure21 implements android.content.DialogInterface.OnClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure21(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.completeOrganizing();
    }
}
