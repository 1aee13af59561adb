/*
 * Speech callback for the fragment reached through the parent listener; both normal completion and
 * an error hide the stop-playing layout, whichever way speech ends.
 */
package com.alnomex.evgenie.edition;

import com.alnomex.evgenie.speech.SpeechCallback;

final class SpeakEventCallback implements SpeechCallback {
    final EugenieClickListener parent;

    SpeakEventCallback(EugenieClickListener speakListener) {
        this.parent = speakListener;
    }

    @Override
    public final void onSpeechFinished() {
        this.parent.fragment.hideStopPlayingLayout();
    }

    @Override
    public final void onSpeechError() {
        this.parent.fragment.hideStopPlayingLayout();
    }
}
