package com.alnomex.evgenie.edition;

import android.view.View;

final class StopPlayingClickListener implements View.OnClickListener {
    final A2Closure8 parent;

    StopPlayingClickListener(A2Closure8 speakListener) {
        this.parent = speakListener;
    }

    @Override
    public final void onClick(View v) {
        EventEditFragment.access$9000(this.parent.fragment);
    }
}
