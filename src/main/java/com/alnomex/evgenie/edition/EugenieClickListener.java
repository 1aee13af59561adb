/*
 * Toggles spoken reading of the event. A tap while EventSpeaker is speaking stops it; otherwise
 * the stop layout is shown and reading starts with a callback. In both cases the action menu is
 * closed afterwards.
 */
package com.alnomex.evgenie.edition;

import android.view.View;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.speech.EventSpeaker;

final class EugenieClickListener implements View.OnClickListener {
    final EventEditFragment fragment;

    EugenieClickListener(EventEditFragment eventEditFragment) {
        this.fragment = eventEditFragment;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (EventSpeaker.getInstance().isSpeaking()) {
                EventEditFragment.stopSpeaking(this.fragment);
            } else {
                View stopPlayingLayout = this.fragment.rootView.findViewById(R.id.layoutStopPlaying);
                // The stop layout gets its listener before reading starts, so it can stop the
                // reading as soon as it is visible.
                stopPlayingLayout.setOnClickListener(new StopPlayingClickListener(this));
                if (stopPlayingLayout != null) {
                    // Showing the layout is posted to the UI thread.
                    this.fragment.getActivity().runOnUiThread(new StopPlayingShowRunnable(this, stopPlayingLayout));
                }
                EventSpeaker.getInstance().speakEvent(this.fragment.event, new SpeakEventCallback(this));
            }
            this.fragment.actionMenu.close(true);
        } catch (Exception e) {
            // Any exception is logged instead of leaving the click handler; the menu then stays
            // open.
            EventEditFragment.logger.error(e.getMessage(), e);
        }
    }
}
