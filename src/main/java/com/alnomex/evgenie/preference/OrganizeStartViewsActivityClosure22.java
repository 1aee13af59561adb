/*
 * Dialog button listener that dismisses the dialog, calls the activity's access$4700 helper, then
 * completeOrganizing, and finally restarts the app.
 */
package com.alnomex.evgenie.preference;

import android.content.DialogInterface;

import com.alnomex.evgenie.utils.AppUtils;

final class OrganizeStartViewsActivityClosure22 implements android.content.DialogInterface.OnClickListener {
    final OrganizeStartViewsActivity activity;

    OrganizeStartViewsActivityClosure22(OrganizeStartViewsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        OrganizeStartViewsActivity.access$4700(this.activity);
        this.activity.completeOrganizing();
        // The restart comes last, so both activity calls have already run when it starts.
        AppUtils.restartApp();
    }
}
