/*
 * Opens the account screen so that a missing user name can be filled in, passing false for both
 * start flags.
 */
package com.alnomex.evgenie.edition;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.alnomex.evgenie.account.AccountNativeActivity;

final class MissingNameClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    MissingNameClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            AccountNativeActivity.start(this.fragment.getActivity(), false, false);
        } catch (Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
    }
}
