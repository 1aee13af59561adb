/*
 * Runnable that makes the given stop-playing layout visible; any exception from that call is
 * caught and logged, so run does not propagate it.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class StopPlayingShowRunnable implements Runnable {
    final EugenieClickListener parent;
    final View stopPlayingLayout;

    StopPlayingShowRunnable(EugenieClickListener speakListener, View view) {
        this.parent = speakListener;
        this.stopPlayingLayout = view;
    }

    @Override
    public final void run() {
        try {
            this.stopPlayingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            EventEditFragment.logger.error(e.getMessage(), e);
        }
    }
}
