/*
 * Prepares files and attachments for media captured from a browser for an event, and tracks their
 * system downloads. prepareDownloadFile sets a capture's MIME type and target file, and
 * recordDownload stores the capture with its download and event ids. captureToUri turns a capture
 * into a contribution's attachment URI and drops that stored record. findCompletedDownload and
 * removeDownload query Android's DownloadManager directly and log failures rather than throw them.
 */
package com.alnomex.evgenie.browsercapture;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.AudioBrowserCapture;
import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.DownloadCapture;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.model.ImageBrowserCapture;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.model.VideoBrowserCapture;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DownloadCaptureHelper {
	private static final Logger logger = LoggerFactory.getLogger(DownloadCaptureHelper.class);
	
	/**
	 * With a null event, only a warning is logged. If no MIME type can be guessed from the URL,
	 * one is detected from it. A type still missing after that is guessed later from the built
	 * file name.
	 */
	public static void prepareDownloadFile(EvEvent event, DownloadCapture capture) {
		if (event != null) {
			if (GeneralUtils.guessMimeType(capture.getMediaUrl()) == null) {
				String mimeType = GeneralUtils.detectMimeTypeFromUrl(capture.getMediaUrl());
				if (mimeType != null) capture.setMimeType(mimeType);
			}
			
			// try to discover dynamic file type
			String fileName = null;
			if (capture.getMediaUrl() != null) {
				String mediaTitle = capture.getMediaUrl();
				// Keeps the text after the last slash, or the whole URL if there is none, then
				// cuts off any query. For example, a URL ending in /pic.jpg?w=2 gives the millis,
				// an underscore and pic.jpg.
				mediaTitle = mediaTitle.substring(mediaTitle.lastIndexOf('/') + 1, mediaTitle.length());
				int paramSpe = mediaTitle.indexOf('?');
				if (paramSpe >= 0) mediaTitle = mediaTitle.substring(0, paramSpe);
				fileName = System.currentTimeMillis()  + "_" + mediaTitle;
				// A name without an allowed extension gets a dot and a suffix taken from the MIME
				// type.
				if (!GeneralUtils.isAllowedExtension(fileName)) fileName += "." + GeneralUtils.getFileName(capture.getMimeType());
				if (capture.getMimeType() == null) capture.setMimeType(GeneralUtils.guessMimeType(fileName));
			}
			else {
				// Without a URL, the part of the MIME type after the slash becomes the extension,
				// so image/png gives the millis followed by .png.
				int slashPos = capture.getMimeType().indexOf('/');
				String superType = capture.getMimeType().substring(slashPos + 1);
				fileName = System.currentTimeMillis()  +  "." + superType;
			}
			
			String mediaShortCode = null;
			if (capture instanceof ImageBrowserCapture) mediaShortCode = "IMGCAPTURE_";
			else if (capture instanceof VideoBrowserCapture) mediaShortCode = "VIDEOCAPTURE_";
			else if (capture instanceof AudioBrowserCapture) mediaShortCode = "AUDIOCAPTURE_";
			// Only image, video and audio captures get a prefix, so any other capture type is left
			// without a download file.
			if (mediaShortCode != null && fileName != null) {
				File downloadBaseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				File capFile = new File(downloadBaseDir, mediaShortCode +  UUID.randomUUID().toString() + fileName);
				capture.setDownloadFile(capFile);
			}
		}
		else logger.warn("There is no active event while capturing");
	}
	
	/**
	 * Returns null when there is no event or no contribution is built. For a download capture, its
	 * stored record is deleted once the attachment URI is found.
	 */
	public static Uri captureToUri(EvEvent event, BrowserCapture capture, String source) {
		Uri attachment = null;
		if (event != null) {
			MediaContribution itemResult = ContributionFactory.createContributionFromCapture(capture, event, source);
			if (itemResult != null) {
				attachment = MediaShareHelper.getAttachmentUri(itemResult.getMedia());
				if (capture instanceof EvgenieDownloadCapture) {
					DataAccess.getInstance().deleteDownloadCapture(((EvgenieDownloadCapture)capture).getDownloadId());
				}
			}
		}
		else logger.warn("There is no active event while capturing from " + capture.getUrl());
		
		return attachment;
	}
	
	
	/**
	 * The event must be non-null, because its id is read without a check. The download id is set
	 * on the capture before the stored record is built from it.
	 */
	public static void recordDownload(EvEvent event, DownloadCapture capture, long downloadRef) {
		capture.setDownloadId(downloadRef);
		EvgenieDownloadCapture downloadRecord = new EvgenieDownloadCapture(capture);
		downloadRecord.setEventId(event.getId());
		DataAccess.getInstance().saveDownloadCapture(downloadRecord);
	}
	

	public static void deleteCaptureRecord(long captureId) {
		DataAccess.getInstance().deleteDownloadCapture(captureId);
	}
	
	
	/**
	 * Returns the id and local file name of the first download that DownloadManager reports as
	 * running, as a two-element array. Returns null if none is running or if any step throws.
	 */
	public static Object[] findCompletedDownload() {
		try {
			DownloadManager dm = (DownloadManager) EvgenieApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
			Query query = new Query();
			query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
			// The cursor is closed on either path.
			Cursor downloadCursor = dm.query(query);
			
			try {
				if(downloadCursor.moveToFirst()) {
					long downloadId = downloadCursor.getLong(downloadCursor.getColumnIndex(DownloadManager.COLUMN_ID));  
					String localFilePath = downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					return new Object[]{downloadId, localFilePath}; 
				}
			}
			finally {
				downloadCursor.close();
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * DownloadManager.remove cancels the download and deletes any partial or complete file it
	 * left.
	 */
	public static void removeDownload(long downloadId) {
		try {
			DownloadManager dm = (DownloadManager) EvgenieApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
			dm.remove(downloadId);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
