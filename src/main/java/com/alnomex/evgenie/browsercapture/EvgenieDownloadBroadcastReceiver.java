package com.alnomex.evgenie.browsercapture;

import android.content.Intent;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgeniebrowser.DownloadBroadcastReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects browser download events to Evgenie events through the stored capture records.
 */
public class EvgenieDownloadBroadcastReceiver extends DownloadBroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(EvgenieDownloadBroadcastReceiver.class);

    @Override
    protected final void onDownloadComplete(long downloadId) {
        // The returned instance is not used; the call runs only for its side effects before the
        // static lookup.
        DataAccess.getInstance();
        // When no capture is stored for the id, only a warning is logged.
        EvgenieDownloadCapture capture = DataAccess.getDownloadCapture(downloadId);
        if (capture != null) {
            EvEvent event = EventController2.findEvent(capture.getEventId());
            if (event != null) {
                // Stores the downloaded file as a contribution only when both the capture and its
                // event are still found; the capture record is deleted once stored.
                DownloadCaptureHelper.captureToUri(event, capture, capture.getParentContributionId());
            } else {
                LOG.warn("Can't find event after a successful download");
            }
        } else {
            LOG.warn("Can't find capture after a successful download");
        }
    }

    @Override
    protected final void showCancelDialog() {
        Intent dialogIntent = new Intent(EvgenieApplication.getAppContext(), CancelDownloadDialog.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
        // started from the application context and not from an activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        EvgenieApplication.getAppContext().startActivity(dialogIntent);
    }

    @Override
    protected final void onDownloadRemoved(long downloadId) {
        // Removing a download also deletes its capture record.
        DownloadCaptureHelper.deleteCaptureRecord(downloadId);
    }
}
