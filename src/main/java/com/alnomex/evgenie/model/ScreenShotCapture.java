/*
 * Screenshot capture holding raw image bytes; both constructors set the mime type image/jpeg, and
 * the bytes are stored as given without any check of their format.
 */
package com.alnomex.evgenie.model;

public class ScreenShotCapture extends BrowserCapture {

	public static final String SCREEN_SHOT_MIME_TYPE = "image/jpeg";
	protected byte[] bitmap;

	public ScreenShotCapture() {
		super();
		this.setMimeType(SCREEN_SHOT_MIME_TYPE);
	}

	public ScreenShotCapture(String id, byte[] bitmap) {
		super(id);
		this.bitmap = bitmap;
		this.setMimeType(SCREEN_SHOT_MIME_TYPE);
	}

	public byte[] getBitmap() {
		return bitmap;
	}

	public void setBitmap(byte[] bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
