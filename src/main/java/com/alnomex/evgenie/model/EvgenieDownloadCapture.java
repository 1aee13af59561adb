/*
 * Extends a download capture with the event it belongs to and a parent contribution id. The
 * copying constructor takes over content, download id, bundle id, file, media url, mime type and
 * url from an existing capture. eventId and parentContributionId are not copied and stay null
 * until their setters run.
 */
package com.alnomex.evgenie.model;

public class EvgenieDownloadCapture extends DownloadCapture {

    protected String eventId;
    protected String parentContributionId;

    public EvgenieDownloadCapture(){

    }

    public EvgenieDownloadCapture(DownloadCapture downloadCapture){
        setContent(downloadCapture.getContent());
        setDownloadId(downloadCapture.getDownloadId());
        setBundleId(downloadCapture.getBundleId());
        setDownloadFile(downloadCapture.getDownloadFile());
        setMediaUrl(downloadCapture.getMediaUrl());
        setMimeType(downloadCapture.getMimeType());
        setUrl(downloadCapture.getUrl());
    }

    public void setEventId(String eventId){
        this.eventId = eventId;
    }

    public String getEventId(){
        return eventId;
    }

    public void setParentContributionId(String parentContributionId){
        this.parentContributionId = parentContributionId;
    }

    public String getParentContributionId(){
        return parentContributionId;
    }

}
