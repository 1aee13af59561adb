package com.alnomex.evgenie.model;

import java.io.Serializable;

/**
 * Something captured while browsing (page url, screenshot, text, download), with its mime type and
 * the bundle it belongs to.
 */
public abstract class BrowserCapture implements Serializable {

    protected String mimeType;
    protected String url;
    protected String bundleId;

    protected BrowserCapture() {
    }

    protected BrowserCapture(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
}
