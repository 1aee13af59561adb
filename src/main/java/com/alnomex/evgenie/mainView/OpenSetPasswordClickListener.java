/*
 * Handles the positive button of the set-password prompt by calling AccountNativeActivity.start
 * with the activity and the flags true and false.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;

import com.alnomex.evgenie.account.AccountNativeActivity;

final class OpenSetPasswordClickListener
        implements DialogInterface.OnClickListener {
    final MainViewMaterialActivity activity;

    OpenSetPasswordClickListener(MainViewMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AccountNativeActivity.start(activity, true, false);
    }
}
