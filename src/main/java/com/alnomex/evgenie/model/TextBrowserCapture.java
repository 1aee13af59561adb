package com.alnomex.evgenie.model;

/**
 * Browser capture of selected text.
 */
public class TextBrowserCapture extends BrowserCapture {

    protected String text;

    public String getText() {
        return text;
    }
}
