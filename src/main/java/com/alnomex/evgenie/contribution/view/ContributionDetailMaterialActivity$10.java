/*
 * Focus listener that calls expandInput on its ContributionDetailMaterialActivity only when the
 * watched view gains focus; losing focus does nothing here.
 */
package com.alnomex.evgenie.contribution.view;

import android.view.View;

final class ContributionDetailMaterialActivity$10 implements View.OnFocusChangeListener {
    final ContributionDetailMaterialActivity activity;

    ContributionDetailMaterialActivity$10(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.activity.expandInput();
        }
    }
}
