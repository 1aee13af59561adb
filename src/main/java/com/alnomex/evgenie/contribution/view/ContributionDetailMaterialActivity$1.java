/*
 * Click listener tied to one ContributionDetailMaterialActivity. Any click on the view it is set
 * on calls that activity's closeWithTransition, whichever view fired.
 */
package com.alnomex.evgenie.contribution.view;

import android.view.View;

final class ContributionDetailMaterialActivity$1 implements View.OnClickListener {
    final ContributionDetailMaterialActivity activity;

    ContributionDetailMaterialActivity$1(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.closeWithTransition();
    }
}
