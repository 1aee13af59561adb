package com.alnomex.evgenie.model;

import java.io.File;
import java.io.Serializable;

/**
 * Models the object downloaded from a remote source media url<br>
 * Provides methods to manage both the stored content and the actual
 * downloaded file <br>
 * For instance, the downloaded file may be a picture, a video or a sound<br>
 *
 */
public abstract class DownloadCapture extends BrowserCapture implements
		Serializable
{

	/**
	 * Downloaded file
	 */
	protected transient File downloadFile;
	/**
	 * Link to the media to download when applicable
	 */
	protected String mediaUrl;
	/**
	 * Device link to the downloadFile
	 */
	protected long downloadId;
	/**
	 * stored content when applicable<br>
	 */
	protected transient byte[] content;

	/**
	 * Init constructor
	 */
	protected DownloadCapture()
	{
		// downloadFile and content are transient, so after deserialization they are null and must
		// be reloaded from mediaUrl or downloadId.
		super();
	}

	/**
	 * Init constructor with file url
	 */
	protected DownloadCapture(final String mediaUrl)
	{
		// The URL goes to the parent constructor; the mediaUrl field itself stays null until
		// setMediaUrl is called.
		super(mediaUrl);
	}

	/**
	 * @return the content
	 */
	public byte[] getContent()
	{
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(final byte[] content)
	{
		this.content = content;
	}

	/**
	 * @return the downloadFile
	 */
	public File getDownloadFile()
	{
		return downloadFile;
	}

	/**
	 * @param downloadFile
	 *            the downloadFile to set
	 */
	public void setDownloadFile(final File downloadFile)
	{
		this.downloadFile = downloadFile;
	}

	/**
	 * @return the mediaUrl
	 */
	public String getMediaUrl()
	{
		return mediaUrl;
	}

	/**
	 * @param mediaUrl
	 *            the mediaUrl to set
	 */
	public void setMediaUrl(final String mediaUrl)
	{
		this.mediaUrl = mediaUrl;
	}

	/**
	 * @return the downloadId
	 */
	public long getDownloadId()
	{
		return downloadId;
	}

	/**
	 * @param downloadId
	 *            the downloadId to set
	 */
	public void setDownloadId(final long downloadId)
	{
		this.downloadId = downloadId;
	}

}
