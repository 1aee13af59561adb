/*
 * Lets the user pick an event for a media link handed to the app and queues that link with the
 * system DownloadManager for that event. When no event is listed, a yes/no prompt is shown whose
 * yes opens StartActivity; otherwise a single-choice dialog lists event titles and keeps the pick
 * in selectedEvent. On OK, an AsyncTask reads the VIEW intent's link, picks a video, image or
 * audio capture from its MIME type, and a separate thread enqueues the download and reports its id
 * to the handler from createCapture. The activity finishes once that task returns, or on cancel.
 */
package com.alnomex.evgenie.browsercapture;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.model.AudioBrowserCapture;
import com.alnomex.evgenie.model.DownloadCapture;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.model.ImageBrowserCapture;
import com.alnomex.evgenie.model.VideoBrowserCapture;
import com.alnomex.evgeniebrowser.DownloadCaptureCallback;
import com.alnomex.evgeniebrowser.mimetype.MediaUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvgenieExternalDownloadActivity extends ExternalDownloadActivity {
    private static final Logger ACTIVITY_LOG = LoggerFactory.getLogger(EvgenieExternalDownloadActivity.class);
    /**
     * Set by the single-choice list and read when OK is pressed; null until the user taps an item.
     */
    private EvEvent selectedEvent;

    @Override
    public final DownloadCaptureCallback createCapture(EvgenieDownloadCapture capture) {
        // Builds a handler for the event found by the id stored in the capture, along with the
        // capture's parent contribution id.
        return new EventCaptureHandler(EventController2.findEvent(capture.getEventId()), capture.getParentContributionId());
    }

    @Override
    protected final void selectEventAndDownload() {
        try {
            EventController.getInstance();
            // An empty list means there is no event to download into, so the activation prompt is
            // shown instead of the selection dialog.
            final List<EvEvent> events = EventController.getEventsSortedByState();
            if (events.size() == 0) {
                // The activity turns itself into a dialog-themed yes/no screen rather than opening
                // a separate dialog.
                setTheme(android.R.style.Theme_Dialog);
                setTitle(R.string.no_active_event_title);
                setContentView(R.layout.evgenie_external_download_activity_ask_for_activation);
                findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Yes sends the user to StartActivity and closes this screen; No only
                        // closes it.
                        Intent intent = new Intent(EvgenieExternalDownloadActivity.this, StartActivity.class);
                        EvgenieExternalDownloadActivity.this.startActivity(intent);
                        EvgenieExternalDownloadActivity.this.finish();
                    }
                });
                findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        EvgenieExternalDownloadActivity.this.finish();
                    }
                });
                return;
            }
            final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle(getResources().getString(R.string.dialog_title_select_event_for_download));
            // Titles are copied in list order, so a tapped index maps straight back into events.
            CharSequence[] eventArray = new CharSequence[events.size()];
            for (int i = 0; i < events.size(); i++) {
                eventArray[i] = ((EvEvent) events.get(i)).getTitle();
            }
            // -1 means no item is checked at first, which is why selectedEvent can still be null
            // when OK is pressed.
            builder2.setSingleChoiceItems(eventArray, -1, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    EvgenieExternalDownloadActivity.this.selectedEvent = (EvEvent) events.get(which);
                }
            });
            // Kept in a variable so the replacement button click listener set after show can call
            // it.
            final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        if (EvgenieExternalDownloadActivity.this.selectedEvent != null) {
                            // Copied into final locals so the anonymous task and thread keep the
                            // activity and the chosen event.
                            final EvgenieExternalDownloadActivity evgenieExternalDownloadActivity = EvgenieExternalDownloadActivity.this;
                            final EvEvent evEvent = EvgenieExternalDownloadActivity.this.selectedEvent;
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected final void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    evgenieExternalDownloadActivity.finish();
                                }

                                private Void downloadCapture() {
                                    try {
                                        Intent intent = evgenieExternalDownloadActivity.getIntent();
                                        // Only a VIEW intent is handled; a null action throws here
                                        // and lands in the catch below.
                                        if (intent.getAction().equals("android.intent.action.VIEW")) {
                                            Uri data = intent.getData();
                                            if (data != null) {
                                                String mimeType = intent.getType();
                                                // With no type on the intent, the MIME type is
                                                // derived from the link text by MediaUtils; if that
                                                // also gives null, nothing is downloaded.
                                                if (mimeType == null) {
                                                    mimeType = MediaUtils.getMimeTypeFromName(data.toString());
                                                }
                                                if (mimeType != null) {
                                                    DownloadCapture capture = null;
                                                    // Only video, image and audio types get a capture;
                                                    // any other type leaves capture null and nothing is
                                                    // downloaded.
                                                    if (mimeType.startsWith("video/")) {
                                                        capture = new VideoBrowserCapture();
                                                    } else if (mimeType.startsWith("image/")) {
                                                        capture = new ImageBrowserCapture();
                                                    } else if (mimeType.startsWith("audio/")) {
                                                        capture = new AudioBrowserCapture();
                                                    }
                                                    if (capture != null) {
                                                        // The intent carries one address, so it serves as
                                                        // both the page URL and the media URL.
                                                        capture.setUrl(data.toString());
                                                        capture.setMediaUrl(data.toString());
                                                        // Runs for the chosen event before the wrapper is
                                                        // built and before the thread below asks the wrapper
                                                        // for getDownloadFile.
                                                        DownloadCaptureHelper.prepareDownloadFile(evEvent, capture);
                                                        final EvgenieDownloadCapture evgenieCapture = new EvgenieDownloadCapture(capture);
                                                        // The event id is what createCapture and the
                                                        // completion receiver use to look the event up
                                                        // again.
                                                        evgenieCapture.setEventId(evEvent.getId());
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public final void run() {
                                                                // The system DownloadManager saves the media link
                                                                // into the capture's download file; the id from
                                                                // enqueue is passed with the capture to the handler
                                                                // from createCapture.
                                                                DownloadManager dm = (DownloadManager) evgenieExternalDownloadActivity.getSystemService(Context.DOWNLOAD_SERVICE);
                                                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(evgenieCapture.getMediaUrl()));
                                                                request.setDestinationUri(Uri.fromFile(evgenieCapture.getDownloadFile()));
                                                                long downloadId = dm.enqueue(request);
                                                                evgenieExternalDownloadActivity.createCapture(evgenieCapture).onDownloadProgress(evgenieCapture, downloadId);
                                                            }
                                                        }).start();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure, a null action included, is logged and the
                                        // task still ends normally, so onPostExecute finishes the
                                        // activity.
                                        LOG.error(e.getMessage(), e);
                                    }
                                    return null;
                                }

                                @Override
                                protected final Void doInBackground(Void... params) {
                                    return downloadCapture();
                                }
                            }.execute(new Void[0]);
                            // The dialog is dismissed only after a valid choice; the activity
                            // itself closes in onPostExecute.
                            dialog.dismiss();
                            return;
                        }
                        // With no event chosen, a toast asks for one and the dialog stays open for
                        // another try.
                        Toast.makeText(EvgenieExternalDownloadActivity.this, R.string.please_select_event_msg, Toast.LENGTH_LONG).show();
                    } catch (Exception other) {
                        EvgenieExternalDownloadActivity.ACTIVITY_LOG.error(other.getMessage(), other);
                    }
                }
            };
            builder2.setPositiveButton(getResources().getString(R.string.dialog_ok), positiveListener);
            // Cancel closes both the dialog and the activity without downloading anything.
            builder2.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    EvgenieExternalDownloadActivity.this.finish();
                }
            });
            final AlertDialog selectDialog = builder2.create();
            selectDialog.show();
            // Must come after show, since getButton returns the button only once the dialog is
            // shown; replacing its click listener stops the dialog from closing on its own when OK
            // is pressed with no event chosen.
            selectDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    positiveListener.onClick(selectDialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        } catch (Exception e) {
            // Any failure while building the prompt or dialog is logged and not rethrown.
            ACTIVITY_LOG.error(e.getMessage(), e);
        }
    }
}
