/*
 * Adapts the browser's download callbacks to one event. Each callback hands the stored event to
 * DownloadCaptureHelper, and source is passed along when a capture becomes an attachment.
 */
package com.alnomex.evgenie.browsercapture;

import android.net.Uri;

import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.DownloadCapture;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgeniebrowser.DownloadCaptureCallback;

import java.io.Serializable;
import java.util.UUID;

public final class EventCaptureHandler implements DownloadCaptureCallback, Serializable {
	protected EvEvent event;
	protected String source;
	protected String bundleId;

	public EventCaptureHandler(EvEvent event, String source) {
		this.event = event;
		this.source = source;
		// Made once per handler, so every capture resolved through this handler is stamped with
		// the same bundle id.
		this.bundleId = UUID.randomUUID().toString();
	}

	@Override
	public final Uri resolveUri(BrowserCapture capture) {
		capture.setBundleId(this.bundleId);
		return DownloadCaptureHelper.captureToUri(this.event, capture, this.source);
	}
	
	@Override
	public final void onDownloadCaptured(DownloadCapture capture) {
		DownloadCaptureHelper.prepareDownloadFile(this.event, capture);
	}
	
	@Override
	public final void onDownloadProgress(DownloadCapture capture, long downloadId) {
		DownloadCaptureHelper.recordDownload(this.event, capture, downloadId);
	}
}
