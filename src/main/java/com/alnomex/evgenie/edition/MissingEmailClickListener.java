/*
 * Forwards a tap on the missing-email notice to the fragment's showMissingEmailDialog, with the
 * account given at construction.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.model.UserAccount;

final class MissingEmailClickListener implements View.OnClickListener {
    final EventEditFragment fragment;
    final UserAccount account;

    MissingEmailClickListener(EventEditFragment fragment, UserAccount account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public final void onClick(View view) {
        EventEditFragment.showMissingEmailDialog(this.fragment, this.account);
    }
}
