/*
 * Click handler for the stop-playing control; it stops speech on the fragment reached through the
 * parent listener.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

final class StopPlayingClickListener implements View.OnClickListener {
    final EugenieClickListener parent;

    StopPlayingClickListener(EugenieClickListener speakListener) {
        this.parent = speakListener;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.stopSpeaking(this.parent.fragment);
    }
}
