/*
 * Click listener that picks the argument for the activity's animateInputLayout from
 * floatButton.a(): a result of 0 passes true, and any other result passes false.
 */
package com.alnomex.evgenie.contribution.view;

import android.view.View;

final class ContributionDetailMaterialActivity$7 implements View.OnClickListener {
    final ContributionDetailMaterialActivity activity;

    ContributionDetailMaterialActivity$7(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.activity.floatButton.a() == 0) {
            this.activity.animateInputLayout(true);
        } else {
            this.activity.animateInputLayout(false);
        }
    }
}
