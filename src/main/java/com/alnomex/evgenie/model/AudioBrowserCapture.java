/*
 * A DownloadCapture subtype that adds no state or behavior of its own.
 */
package com.alnomex.evgenie.model;

public class AudioBrowserCapture extends DownloadCapture {

	public AudioBrowserCapture() {
		super();
	}

}
