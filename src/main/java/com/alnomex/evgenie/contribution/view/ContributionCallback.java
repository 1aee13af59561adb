/*
 * Declares one hook that receives a MediaContribution when one is selected.
 */
package com.alnomex.evgenie.contribution.view;

import com.alnomex.evgenie.model.MediaContribution;

public interface ContributionCallback {



    public void onContributionSelected(MediaContribution contribution);
}
