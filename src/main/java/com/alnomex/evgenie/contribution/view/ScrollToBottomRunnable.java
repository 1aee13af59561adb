/*
 * Runnable that calls fullScroll(130) on the activity's scrollView. Any exception from the scroll
 * is logged through the activity's shared LOG instead of reaching whoever runs it.
 */
package com.alnomex.evgenie.contribution.view;

final class ScrollToBottomRunnable implements Runnable {
    final ContributionDetailMaterialActivity activity;

    ScrollToBottomRunnable(ContributionDetailMaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            this.activity.scrollView.fullScroll(130);
        } catch (Exception e) {
            ContributionDetailMaterialActivity.LOG.error(e.getMessage(), e);
        }
    }
}
