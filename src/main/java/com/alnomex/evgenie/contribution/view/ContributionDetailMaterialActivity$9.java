/*
 * Implements ContributionViewBinder's creation callback for the activity. Each created
 * MediaContribution triggers populateChildren; the contribution passed in is not inspected.
 */
package com.alnomex.evgenie.contribution.view;

import com.alnomex.evgenie.model.MediaContribution;

final class ContributionDetailMaterialActivity$9 implements ContributionViewBinder.ContributionCreatedListener {
    final ContributionDetailMaterialActivity activity;

    ContributionDetailMaterialActivity$9(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onContributionCreated(MediaContribution contribution) {
        this.activity.populateChildren();
    }
}
