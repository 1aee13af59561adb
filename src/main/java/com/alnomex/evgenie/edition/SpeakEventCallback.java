package com.alnomex.evgenie.edition;

import com.alnomex.evgenie.speech.SpeechCallback;

final class SpeakEventCallback implements SpeechCallback {
    final A2Closure8 parent;

    SpeakEventCallback(A2Closure8 speakListener) {
        this.parent = speakListener;
    }

    @Override
    public final void onSpeechFinished() {
        this.parent.fragment.refreshSpeakButton();
    }

    @Override
    public final void onSpeechError() {
        this.parent.fragment.refreshSpeakButton();
    }
}
