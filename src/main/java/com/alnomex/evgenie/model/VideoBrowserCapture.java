/*
 * Exposes the inherited mediaUrl field as the video URL, both to read and to write.
 */
package com.alnomex.evgenie.model;

import java.io.Serializable;

public class VideoBrowserCapture extends DownloadCapture implements Serializable {

    public String getVideoUrl() {
        return mediaUrl;
    }

    public void setVideoUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

}
