package com.alnomex.evgenie.lifecycle.view;

import com.alnomex.evgenie.lifecycle.model.Milestone;

/**
 * Told by the milestones bar which milestone the user picked.
 */
public interface MilestoneSelectionListener {
    void selectMilestone(Milestone milestone);
}
