/*
 * Callbacks through which EventSpeaker reports that speech ended or failed.
 */
package com.alnomex.evgenie.speech;

public interface SpeechCallback {
	public void onSpeechFinished();
	public void onSpeechError();
}
