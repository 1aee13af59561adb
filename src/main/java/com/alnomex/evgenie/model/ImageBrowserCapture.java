package com.alnomex.evgenie.model;

import java.io.Serializable;

/*
 * Class who stores the informations of captured media
 */

public class ImageBrowserCapture extends DownloadCapture implements Serializable {

	/**
	 * No-argument constructor, alongside the Serializable interface.
	 */
	public ImageBrowserCapture() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param imageFilePath
	 * @param mimetype
	 * @param content
	 */
	public ImageBrowserCapture(String name, String imageFilePath, String mimetype, byte[] content) {
		// The image file path is stored in the inherited mediaUrl field, which the getter and
		// setter below read and write.
		super(name);
		mediaUrl = imageFilePath;
		this.mimeType = mimetype;
		this.content = content;
	}

	public void setImageUrl(String imageFilePath) {
		mediaUrl = imageFilePath;
	}

	public String getImageUrl() {
		return mediaUrl;
	}
}
