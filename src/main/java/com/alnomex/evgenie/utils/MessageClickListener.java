/*
 * On click, shows an upgrade snackbar with the stored message, anchored on the activity's content
 * view.
 */
package com.alnomex.evgenie.utils;

import android.app.Activity;
import android.view.View;

import com.alnomex.evgenie.licence.view.UpgradeSnackbar;

final class MessageClickListener implements View.OnClickListener {

    /**
     * Kept so the anchor view is looked up at click time, not at construction.
     */
    final Activity activity;
    final String message;

    MessageClickListener(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(View v) {
        UpgradeSnackbar.showUpgradeMessage(activity.findViewById(android.R.id.content), message);
    }
}
