package com.alnomex.evgenie.edition;

/**
 * Redraws the screen from the reloaded event (run on the UI thread).
 */
final class RefreshRunnable implements Runnable {
    final EventEditFragment fragment;

    RefreshRunnable(EventEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.populateViews();
        this.fragment.saveEdits();
    }
}
