/*
 * Browser capture of selected text that stores the text, url and bundle id, and sets its mime type
 * to text/plain on construction.
 */
package com.alnomex.evgenie.model;

/**
 * Browser capture of selected text.
 */
public class TextBrowserCapture extends BrowserCapture {

    protected String text;

    public TextBrowserCapture(String url, String text, String bundleId) {
        super(url);
        this.text = text;
        this.bundleId = bundleId;
        setMimeType("text/plain");
    }

    public String getText() {
        return text;
    }
}
