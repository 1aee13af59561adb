/*
 * URL capture; both constructors set the mime type text/x-url.
 */
package com.alnomex.evgenie.model;

public class UrlCapture extends BrowserCapture {

	public UrlCapture() {
		super();
		this.setMimeType("text/x-url");
	}

	public UrlCapture(String id) {
		super(id);
		this.setMimeType("text/x-url");
	}
}
