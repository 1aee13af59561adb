/*
 * Runs one capture request per launch. An integer action extra chooses whether to take a photo or
 * video, pick a file, write a note, browse, scan a signature, or start or stop an audio recording,
 * and the matching activity is started for a result. onCreate first resolves the target event,
 * then dispatches on the action, often behind a camera or microphone permission request.
 * onActivityResult wraps the returned media in a click listener, and showOptions shows the
 * add/share panel wired to it; the contribution is stored only when a button is pressed. Every
 * exit goes through finish or finishCapture, and the latter restarts CaptureHeadOptionsServiceV2
 * when that service launched the activity.
 */
package com.alnomex.evgenie.capture;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.rey.material.widget.Spinner;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.MeetingRecorder;
import com.alnomex.evgenie.TakeNoteActivity;
import com.alnomex.evgenie.TakePhotoActivity;
import com.alnomex.evgenie.TakeVideoActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.browsercapture.EventCaptureHandler;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.couchbase.ContributionStore;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventRole;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgeniebrowser.CaptureBrowserActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields below are written in onCreate and read later in onActivityResult and in the click
 * listeners. They must therefore hold their values across the round trip to the launched capture
 * activity, which is why the output files and event id go into the saved instance state.
 */
public class CaptureOptionsActivity extends PermissionCheckerActivity
{

    static final Logger LOG = LoggerFactory.getLogger(CaptureOptionsActivity.class);

    /**
     * Set to this in onCreate before any branch needs it. The anonymous permission callbacks and
     * the error path of startAudioRecording use it.
     */
    Context context;

    /**
     * Target event of the capture. It is resolved in onCreate and replaced whenever the spinner
     * selection changes. Every listener reads it at click time, so a contribution goes to the
     * event selected when the button is pressed. It stays null when no event can be resolved.
     */
    EvEvent event;
    /**
     * Used only as an input to event resolution. After a restore it holds the event id saved by
     * onSaveInstanceState rather than the intent extra.
     */
    String visitId;
    /**
     * Read from the intent on every creation and never put in the saved state. When non-null it
     * narrows the spinner to the current event and makes sharing depend on the parent
     * contribution.
     */
    String parentContributionId;
    /**
     * Output file handed to the default camera app. It is saved and restored so that
     * onActivityResult can still check it after the activity was recreated.
     */
    File photoFile;
    /**
     * Plays the same role as photoFile for the default video capture app.
     */
    File videoFile;
    /**
     * When true, finishCapture restarts CaptureHeadOptionsServiceV2, which several branches stop
     * before they launch a capture.
     */
    private boolean callerIsCaptureService;
    /**
     * Looked up in showOptions. The setup methods attach listeners to it, and ShareClickListener
     * disables it on the first click.
     */
    View addButton;
    View shareNowButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_options_activity);

        // A saved state takes precedence over the intent for the visit id. The id saved there is
        // the event actually in use, which may have come from the fallback below rather than from
        // the intent.
        if (savedInstanceState != null)
        {
            photoFile = (File) savedInstanceState.getSerializable("com.alnomex.evgenie.KEY_PHOTO");
            videoFile = (File) savedInstanceState.getSerializable("com.alnomex.evgenie.KEY_VIDEO");
            visitId = (String) savedInstanceState.get("com.alnomex.evgenie.EXTRA_VISIT_ID");
        } else
        {
            visitId = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
        }

        if (visitId != null)
        {
            // An explicit visit id is used as it is, without the state check that is applied to
            // the selected visit.
            event = EventController2.findEvent(visitId);
        } else
        {
            // Called for its side effect; the return value is discarded before the static lookups
            // below.
            EventController.getInstance();

            // the selected visit is only used while it is in state 400
            String selectedVisitId = ResourceFacade.getStringPreference("activeVisitSelected", null);

            // The assignment inside the condition runs only for a non-null id. The event is then
            // dropped unless its state equals 400, which leaves it null for the fallback below.
            if (selectedVisitId == null
                    || (event = EventController.getEventById(selectedVisitId)).getState().intValue() != 400)
            {
                event = null;
            }

            if (event == null)
            {
                // Fallback: when this list holds exactly one event, that event becomes the target.
                // With zero or several events, event stays null, and the capture branches that
                // need it end in finishWithNoVisitToast.
                ArrayList<EvEvent> activeEvents = EventController.getEventsSortedByState();

                if (activeEvents.size() == 1)
                {
                    event = activeEvents.get(0);
                }
            }
        }

        // Used both as the parent of any new contribution and to restrict the spinner in
        // showOptions.
        parentContributionId = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_CONTRIBUTION_ID");

        context = this;

        // Defaults to false when the extra is absent.
        callerIsCaptureService = getIntent().getBooleanExtra("com.alnomex.evgenie.EXTRA_CALLER_IS_CAPTURE_SERVICE", false);

        //show list if action is "null"
        int requestCode = getIntent().getIntExtra("com.alnomex.evgenie.Action", -1);

        // -1 is both the default for a missing extra and the value written back below, so this
        // block launches a capture at most once per intent.
        if (requestCode != -1)
        {
            // Written into the activity's own intent. Any later read of this extra through
            // getIntent() yields -1 and falls outside this block.
            getIntent().putExtra("com.alnomex.evgenie.Action", -1);//ensure to not consider this extra on recreation

            switch (requestCode)
            {
                case 1000: // photo
                    if (event != null)
                    {
                        // The capture service is stopped before the camera is requested.
                        // finishCapture brings it back when that service was the caller.
                        stopService(new Intent(context, CaptureHeadOptionsServiceV2.class));

                        requestPermission(Manifest.permission.CAMERA, new PermissionCallback()
                        {
                            @Override
                            public void onPermissionGranted()
                            {
                                //read if alternate application is set
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                                // The value "default" selects the system camera intent. Any other
                                // value routes to TakePhotoActivity with request code 1007, whose
                                // result carries its own file Uri instead of photoFile.
                                String photoApp = sharedPref.getString(getResources().getString(R.string.key_pref_photo_camera_app), "default");

                                if ("default".equals(photoApp))
                                {
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    // Second-precision timestamp. Two photos taken within the same
                                    // second get the same name: "IMG_", then
                                    // year_month_day_hour_minute_second, then ".jpg".
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                                    String filename = "IMG_" + format.format(new Date()) + ".jpg";
                                    // Kept in the field rather than a local, because
                                    // onActivityResult judges success by whether this file exists,
                                    // not by the result code.
                                    photoFile = new File(AppUtils.getCapturedFolder() + File.separator + filename);
                                    // The camera app receives a content Uri for the file, not a
                                    // raw path. MediaShareHelper.grantPermissions is applied to
                                    // the intent for that Uri before launch.
                                    Uri contentUri = MediaShareHelper.toContentUri(photoFile);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                    MediaShareHelper.grantPermissions(contentUri, takePictureIntent, false);
                                    startActivityForResult(takePictureIntent, 1000);
                                } else
                                {
                                    Intent intent = new Intent(context, TakePhotoActivity.class);
                                    intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, 1007);
                                }

                            }

                            @Override
                            public void onPermissionDenied()
                            {
                                // A denied permission ends the flow with no capture.
                                finishCapture();
                            }

                            @Override
                            public void onBeforeRequest()
                            {

                            }
                        });
                    } else
                    {
                        finishWithNoVisitToast();
                    }

                    break;

                case 1009: // file

                    if (event != null)
                    {
                        // Generic picker for any openable file of any MIME type.
                        Intent intentPickSecFile = new Intent(Intent.ACTION_GET_CONTENT);
                        intentPickSecFile.setType("*/*");
                        intentPickSecFile.addCategory(Intent.CATEGORY_OPENABLE);

                        // Vendor pick action with its own content-type extra. It is offered only
                        // when some activity resolves it.
                        Intent pickFile = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                        pickFile.putExtra("CONTENT_TYPE", "*/*");
                        pickFile.addCategory(Intent.CATEGORY_DEFAULT);

                        Intent chooserIntent;
                        // When the vendor picker resolves, it leads the chooser and the generic
                        // picker is added through EXTRA_INITIAL_INTENTS, so both appear. Otherwise
                        // the chooser holds only the generic picker.
                        if (getPackageManager().resolveActivity(pickFile, 0) != null)
                        {
                            // User has Samsung My Files app
                            chooserIntent = Intent.createChooser(pickFile, getString(R.string.attach_file));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPickSecFile});
                        } else
                        {
                            chooserIntent = Intent.createChooser(intentPickSecFile, getString(R.string.attach_file));
                        }

                        try
                        {
                            // The result is handled under 1009 in onActivityResult.
                            startActivityForResult(chooserIntent, 1009);
                        } catch (ActivityNotFoundException ex)
                        {
                            // Only a toast is shown here; the activity is not finished on this
                            // path.
                            Toast.makeText(getApplicationContext(), R.string.no_suitable_file_manager, Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        finishWithNoVisitToast();
                    }

                    break;

                case 1001: // video
                    if (event != null)
                    {

                        // Unlike the photo branch, this branch does not stop the capture service
                        // before the permission request.
                        requestPermission(Manifest.permission.CAMERA, new PermissionCallback()
                        {
                            @Override
                            public void onPermissionGranted()
                            {

                                //read if alternate application is set
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                                // Same preference logic as for photos. A non-default app routes to
                                // TakeVideoActivity with request code 1008.
                                String photoApp = sharedPref.getString(getResources().getString(R.string.key_pref_video_camera_app), "default");

                                if ("default".equals(photoApp))
                                {
                                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    takeVideoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                                    // Uses the same second-precision naming as photos, with prefix
                                    // "VID_" and extension ".mp4".
                                    String filename = "VID_" + format.format(new Date()) + ".mp4";
                                    // Stored in the field so onActivityResult can test that the
                                    // file exists.
                                    videoFile = new File(AppUtils.getCapturedFolder() + File.separator + filename);
                                    Uri contentUri = MediaShareHelper.toContentUri(videoFile);

                                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                                    takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                    MediaShareHelper.grantPermissions(contentUri, takeVideoIntent, false);
                                    startActivityForResult(takeVideoIntent, 1001);
                                } else
                                {
                                    Intent intent = new Intent(context, TakeVideoActivity.class);
                                    intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivityForResult(intent, 1008);
                                }

                            }

                            @Override
                            public void onPermissionDenied()
                            {
                                finishCapture();
                            }

                            @Override
                            public void onBeforeRequest()
                            {

                            }
                        });

                    } else
                    {
                        finishWithNoVisitToast();
                    }

                    break;

                case 1010: // audio
                    requestPermission(Manifest.permission.RECORD_AUDIO, new PermissionCallback()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            // The boolean from startAudioRecording is ignored, and the activity
                            // finishes whether or not recording started. Stopping happens later,
                            // through action 1011 or the notification posted in
                            // startAudioRecording.
                            startAudioRecording();
                            finishCapture();
                        }

                        @Override
                        public void onPermissionDenied()
                        {
                            finishCapture();
                        }

                        @Override
                        public void onBeforeRequest()
                        {
                            // In this branch the capture service is stopped in onBeforeRequest
                            // instead of before the request call.
                            stopService(new Intent(context, CaptureHeadOptionsServiceV2.class));
                        }
                    });

                    break;

                case 1011: // stop recording
                {
                    // Notification id 1 is the one posted by startAudioRecording, so stopping the
                    // recording also removes its stop notification.
                    NotificationManager notificationManager =
                            (NotificationManager) EvgenieApplication.getAppContext().getSystemService(
                                    Context.NOTIFICATION_SERVICE);

                    //cancel notification
                    notificationManager.cancel(1);

                    // Returns the recorded file path or null. It is made final so the listener
                    // below can capture it.
                    final String path = MeetingRecorder.stopRecording(); //STOP AUDIO RECORDER

                    // Shows the same add/share panel as the media results. The recording is stored
                    // only when a button is pressed; Cancel finishes without creating a
                    // contribution.
                    showOptions(new ShareClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);

                            if (path != null)
                            {
                                // getActionCode is evaluated at click time, so -1000 maps to the
                                // state of the event selected at that moment.
                                saveAudioMedia(path, getActionCode());
                            }

                            finishCapture();
                        }
                    });
                }

                break;

                case 1002:
                    requestPermission(Manifest.permission.CAMERA, new PermissionCallback()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            // The result of isLegacyMode is discarded. Once permission is granted,
                            // this action only shows the not-supported toast and ends.
                            AppUtils.isLegacyMode();
                            Toast.makeText(context, getResources().getString(R.string.toast_recognition_not_supported_for_device), Toast.LENGTH_SHORT).show();
                            // Uses finish rather than finishCapture, so the capture service is not
                            // restarted on this path.
                            finish();
                        }

                        @Override
                        public void onPermissionDenied()
                        {
                            finishCapture();
                        }

                        @Override
                        public void onBeforeRequest()
                        {

                        }
                    });
                    break;

                case 1003:

                    requestPermission(Manifest.permission.CAMERA, new PermissionCallback()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            // Behaves the same as action 1002.
                            AppUtils.isLegacyMode();
                            Toast.makeText(context, getResources().getString(R.string.toast_recognition_not_supported_for_device), Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onPermissionDenied()
                        {
                            finishCapture();
                        }

                        @Override
                        public void onBeforeRequest()
                        {

                        }
                    });
                    break;

                case 1004: // scanned signature

                    requestPermission(Manifest.permission.CAMERA, new PermissionCallback()
                    {
                        @Override
                        public void onPermissionGranted()
                        {
                            if (event == null)
                            {
                                finishWithNoVisitToast();
                                return;
                            }

                            // The scan is requested by broadcast rather than by an activity
                            // started for a result. The activity finishes right after sending it.
                            Intent intent = new Intent();
                            intent.setAction(getResources().getString(R.string.egc__action_scan_signature));
                            intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
                            // The parent id is null when the launching intent had none.
                            intent.putExtra("com.alnomex.evgenie.EXTRA_PARENT_CONTRIBUTION_ID", parentContributionId);
                            context.sendBroadcast(intent);
                            finish();
                        }

                        @Override
                        public void onPermissionDenied()
                        {
                            finishCapture();
                        }

                        @Override
                        public void onBeforeRequest()
                        {

                        }
                    });
                    break;

                case 1005: // note
                {
                    if (event != null)
                    {
                        // The note's result comes back under 1005, where the add/share panel stores
                        // the returned text as a message contribution.
                        Intent intentNote = new Intent().setClass(context, TakeNoteActivity.class);
                        intentNote.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentNote.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
                        startActivityForResult(intentNote, 1005);
                    } else
                    {
                        finishWithNoVisitToast();
                    }

                    break;
                }

                case 1006: // browsed content
                {
                    if (event != null)
                    {
                        Intent intentBrowser = new Intent().setClass(context, CaptureBrowserActivity.class);
                        intentBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The handler carries the event and the parent contribution id to the
                        // browser. onActivityResult has no 1006 case, so the browser's result ends
                        // in finishCapture.
                        intentBrowser.putExtra("CaptureBrowserActivity.EXTRA_BROWSER_EVENT_HANDLER", new EventCaptureHandler(event, parentContributionId));
                        startActivityForResult(intentBrowser, 1006);
                    } else
                    {
                        finishWithNoVisitToast();
                    }

                    break;
                }

                // No activity is launched for this action. With a resolved event, the activity
                // simply stays open.
                case 1012: // visits

                    //do nothing
                    if (event == null)
                    {
                        finishWithNoVisitToast();
                    }
                    break;

                default:
                    // Unknown action codes end the activity at once.
                    finishCapture();
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Null files are stored as null and restore as null.
        outState.putSerializable("com.alnomex.evgenie.KEY_PHOTO", photoFile);
        outState.putSerializable("com.alnomex.evgenie.KEY_VIDEO", videoFile);
        // With no event, the key is absent. onCreate then sees a null visit id and runs the
        // selected-visit and single-event fallback again.
        if (event != null)
        {
            outState.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", event.getId());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts MeetingRecorder on an "AUDIO_" timestamped .mp3 file in the captured folder for the
     * current event and parent contribution. On success it posts a stop notification, refreshes
     * the capture service and shows a toast. Returns true only when startRecording reported
     * success and nothing threw.
     */
    final boolean startAudioRecording()
    {
        boolean ret = false;

        try
        {

            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            String filename = "AUDIO_" + format.format(new Date()) + ".mp3";
            String path = AppUtils.getCapturedFolder() + File.separator + filename;

            ret = MeetingRecorder.startRecording(path, event.getId(), parentContributionId);

            if (ret)
            {
                // Tapping the notification starts the MeetingRecorder service with
                // EXTRA_STOP_MEETING set to true. FLAG_ONE_SHOT lets this PendingIntent fire only
                // once.
                Intent notificationIntent = new Intent(this, MeetingRecorder.class)
                        .putExtra("com.alnomex.evgenie.EXTRA_STOP_MEETING", true);
                PendingIntent contentIntent = PendingIntent.getService(this, 1003, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

                NotificationManager myNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(this);

                builder.setTicker(getResources().getString(R.string.record__stop_recording));
                builder.setContentTitle(getResources().getString(R.string.record__stop_recording));
                builder.setContentText(getResources().getString(R.string.record__click_to_stop));
                builder.setSmallIcon(R.drawable.notif_stop_recording);
                builder.setContentIntent(contentIntent);

                Notification notification = builder.getNotification();
                // ORs the default sound into the notification's defaults without clearing any
                // other flags.
                notification.defaults |= Notification.DEFAULT_SOUND;

                // Posted under id 1, the same id that action 1011 cancels.
                myNM.notify(1, notification);

                CaptureHeadOptionsServiceV2.sendRefreshMessage();

                Toast.makeText(this, getResources().getString(R.string.record__recording_start), Toast.LENGTH_SHORT).show();

            }
        } catch (Exception ex)
        {
            // Any exception, including one from startRecording, is logged, reported with a long
            // toast, and turned into a false result.
            LOG.error(ex.getMessage(), ex);
            Toast.makeText(context, context.getResources().getString(R.string.record_error_cant_start), Toast.LENGTH_LONG).show();
            ret = false;
        }
        return ret;
    }

    /**
     * Creates an audio contribution for the current event only when both path and event are
     * non-null. The "recording stopped" toast appears even when nothing was saved. actionCode is
     * passed through unchanged and may be null. Only IllegalStateException is caught; any other
     * exception reaches the calling click handler.
     */
    public final void saveAudioMedia(String path, Integer actionCode)
    {
        try
        {
            if (path != null && event != null)
            {
                EvgenieMedia media = EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.AUDIO_RECORDER,
                                        EvgenieMedia.EnumMediaType.AUDIO, null, null, path);
                ContributionFactory.createMediaContribution(event.getId(), media, parentContributionId, actionCode);
            }
            Toast.makeText(EvgenieApplication.getAppContext(), R.string.recording_stopped_msg, Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Maps a name taken from a picker result to a file directly inside the captured folder.
     * getName drops any directory part, so "docs/report.pdf" becomes "report.pdf". The canonical
     * parent check then rejects names that still leave the folder. For example, ".." keeps the
     * name ".."; its canonical file is the folder's parent, whose own parent is not the folder, so
     * an IOException is thrown.
     */
    private static File fileInCapturedFolder(String name) throws IOException
    {
        String folder = AppUtils.getCapturedFolder() + File.separator;
        File file = new File(folder + new File(name).getName());
        File parent = file.getCanonicalFile().getParentFile();
        // Both sides are compared in canonical form, so the comparison is made on resolved paths
        // rather than on the raw strings.
        if (parent == null || !parent.getPath().equals(new File(folder).getCanonicalPath()))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /** ".pdf" for "application/pdf"; null when the type is unknown. */
    private static String extensionFromMime(String mime)
    {
        String ext = mime != null ? android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) : null;
        return ext != null ? "." + ext : null;
    }

    private static void copyInputStreamToFile(InputStream is, File file) throws IOException
    {
        java.io.OutputStream os = new java.io.FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1)
                os.write(buffer, 0, read);
        } finally
        {
            os.close();
        }
    }

    /** Tells the user the capture was stored as a contribution of the selected event. */
    final void showContributionAdded()
    {
        try
        {
            Toast.makeText(this, getResources().getString(R.string.contribution_added_msg, event.getTitle()), Toast.LENGTH_LONG).show();
        } catch (Exception e)
        {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Chooses the message by why no event was resolved: either there are no active events at all,
     * or active events exist and none was chosen. Ends with finish, so the capture service is not
     * restarted.
     */
    private void finishWithNoVisitToast()
    {
        EventController.getInstance();
        if (EventController.getEventsSortedByState().size() == 0)
        {
            Toast.makeText(context, getResources().getString(R.string.toast_no_active_visit), Toast.LENGTH_SHORT).show();
        } else
        {
            Toast.makeText(context, getResources().getString(R.string.toast_no_default_active_visit), Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * The common exit for capture flows. Restarting the service undoes the stopService calls made
     * before launching the camera or in onBeforeRequest.
     */
    final void finishCapture()
    {
        if (callerIsCaptureService)
        {
            Intent intent = new Intent(context, CaptureHeadOptionsServiceV2.class);
            startService(intent);
        }

        finish();
    }

    /**
     * The result code is never read. Success is judged by an existing output file (1000, 1001) or
     * by non-null data. Each media case builds a ShareClickListener that stores the media when add
     * or share is pressed. When no listener is built, the method ends with finishCapture.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ActionClickListener ga = null;

        switch (requestCode)
        {
            case 1004:
            {
                finishCapture();
                break;
            }
            case 1003:
            {
                finishCapture();
                break;
            }
            case 1002:
            {
                finishCapture();
                break;
            }
            case 1000:
            {
                if (photoFile != null && photoFile.exists())
                {
                    ga = new ShareClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);

                            // event is read at click time, so the photo goes to the event selected
                            // in the spinner, stored under photoFile's absolute path.
                            final EvgenieMedia media = EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA,
                                                                    EvgenieMedia.EnumMediaType.IMAGE, null, null, photoFile.getAbsolutePath());
                            ContributionFactory.createMediaContribution(event.getId(), media, parentContributionId, getActionCode());

                            try
                            {
                                // Only the toast is guarded. An exception from creating the
                                // contribution propagates out of onClick.
                                Toast.makeText(CaptureOptionsActivity.this, getResources().getString(R.string.contribution_added_msg, event.getTitle()), Toast.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                LOG.error(e.getMessage(), e);
                            }

                            finishCapture();
                        }
                    };
                } else
                {
                    finishCapture();
                }

                break;
            }
            case 1007:
            {
                if (data != null)
                {
                    ga = new ShareInAppPhotosClickListener(this, data);
                } else
                {
                    finishCapture();
                }

                break;
            }

            case 1009:
            {
                if (data != null)
                {
                    ga = new ShareClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);

                            try
                            {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

                                // Name and extension come from extras of the returned intent. When
                                // they are absent, the name falls back to "ATTACH_" plus a
                                // timestamp, and the extension to one derived from the MIME type
                                // reported by the content resolver.
                                String extractedName = data.getStringExtra("extractedName");
                                String extractedExtension = data.getStringExtra("extractedExtension");
                                String extractedMime = getContentResolver().getType(data.getData());

                                String ext = extractedExtension != null
                                                ? "." + extractedExtension : extensionFromMime(extractedMime);
                                // With extractedName "report" and extractedExtension "pdf", the
                                // name is "report.pdf". With no extras and a MIME type for which
                                // getExtensionFromMime returns null, the name is "ATTACH_" plus
                                // the timestamp with no extension.
                                String filename = (extractedName != null ? extractedName : "ATTACH_" + format.format(new Date()))
                                                    + (ext != null ? ext : "");

                                // The name goes through fileInCapturedFolder, so the copy is
                                // created directly in the captured folder.
                                File file = fileInCapturedFolder(filename);
                                file.createNewFile();
                                InputStream is = getContentResolver().openInputStream(data.getData());
                                try
                                {
                                    copyInputStreamToFile(is, file);
                                } finally
                                {
                                    if (is != null)
                                        is.close();
                                }

                                // The original extractedName, which may be null, and the MIME type
                                // are recorded together with the copied file's path.
                                final EvgenieMedia media = EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.EXTERN,
                                                                            EvgenieMedia.EnumMediaType.OTHER, extractedName, extractedMime, file.getAbsolutePath());
                                ContributionFactory.createMediaContribution(event.getId(), media, parentContributionId, getActionCode());

                                Toast.makeText(CaptureOptionsActivity.this, getResources().getString(R.string.contribution_added_msg, event.getTitle()), Toast.LENGTH_LONG).show();
                                finishCapture();
                            } catch (Exception e)
                            {
                                // On any failure the exception message is shown and the activity
                                // stays open. The buttons have already been disabled by
                                // super.onClick.
                                LOG.error(e.getMessage(), e);
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                } else
                {
                    finishCapture();
                }
                break;
            }
            case 1005:
            {
                if (data != null)
                {
                    ga = new ShareNoteClickListener(this, data);
                } else
                {
                    finishCapture();
                }
                break;
            }
            case 1001:
            {
                // Existence of the target file, not the result code, decides whether a video was
                // captured.
                if (videoFile != null && videoFile.exists())
                {
                    ga = new ShareClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);

                            final EvgenieMedia media = EvgenieMedia.create(event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA,
                                                                EvgenieMedia.EnumMediaType.VIDEO, null, null, videoFile.getAbsolutePath());
                            ContributionFactory.createMediaContribution(event.getId(), media, parentContributionId, getActionCode());

                            try
                            {
                                Toast.makeText(CaptureOptionsActivity.this, getResources().getString(R.string.contribution_added_msg, event.getTitle()), Toast.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                LOG.error(e.getMessage(), e);
                            }

                            finishCapture();
                        }
                    };

                } else
                {
                    finishCapture();
                }

                break;
            }
            case 1008:
            {
                if (data != null)
                {
                    ga = new ShareInAppVideoClickListener(this, data);
                } else
                {
                    finishCapture();
                }

                break;
            }
            case 1012:
            {
                // This result carries nothing to store; the panel only lets the user confirm,
                // which ends through finishCapture, or cancel.
                if (data != null)
                {
                    ga = new ShareClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);

                            finishCapture();
                        }
                    };
                } else
                {
                    finishCapture();
                }
                break;
            }

            default:
                break;
        }

        if (ga != null)
        {
            showOptions(ga);
        } else
        {
            finishCapture();
        }
    }

    /**
     * Reveals the content layout and fills the event spinner. It then wires the add and share
     * buttons according to the user's role on the current event. With a parent contribution, the
     * spinner offers only the current event, and only when it can be edited; otherwise it is
     * empty. Without one, it lists all events from the controller.
     */
    private void showOptions(ActionClickListener listener)
    {
        //show main layout
        findViewById(R.id.layoutContent).setVisibility(View.VISIBLE);
        // Cancel uses finish, so no contribution is created and the capture service is not
        // restarted.
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        addButton = findViewById(R.id.buttonAdd);
        shareNowButton = findViewById(R.id.buttonShareNow);

        Spinner spinnerEvent = (Spinner) findViewById(R.id.spinnerEvent);
        List<EvEvent> activeEvents;
        if (parentContributionId != null)
        {
            // only the current event, and only when the user can edit it
            activeEvents = (EventPermissions.canEditEvent(event) ? Collections.singletonList(event) : new ArrayList<EvEvent>());
        } else
        {
            EventController.getInstance();
            activeEvents = EventController.getEventsSortedByState();
        }

        final EventSpinnerAdapter spinnerAdapter = new EventSpinnerAdapter(this, activeEvents);
        spinnerEvent.setAdapter(spinnerAdapter);

        // Preselects the resolved event by id. If it is not in the list, the spinner keeps its
        // default selection while event still holds the resolved one.
        for (int i = 0; i < spinnerAdapter.getCount(); i++)
        {
            if (event != null && spinnerAdapter.getEvent(i).getId().equals(event.getId()))
            {
                spinnerEvent.setSelection(i);
                break;
            }
        }

        spinnerEvent.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id)
            {
                // Updates the shared field that the click listeners and getActionCode read later.
                event = spinnerAdapter.getEvent(position);
            }
        });

        // The role check uses the event as resolved now. A later spinner change does not redo this
        // wiring.
        AddressBookPersonEntry acceptUser = EventController.findCurrentUserEntry(event);

        // Sharing is offered only to users whose participant role can moderate. When a parent
        // contribution is set, that contribution must also be accessible for the event's data.
        if (acceptUser != null && acceptUser.getParticipantRole() != null
                    && acceptUser.getParticipantRole().canModerate())
        {
            if (parentContributionId == null)
            {
                setupAddAndShare(listener);
            } else
            {
                // The instance is discarded; getContribution below is called statically.
                new ContributionStore();

                MediaContribution contribution = ContributionStore.getContribution(parentContributionId);

                boolean isAccessibleContribution = ContributionFactory.isAccessibleForEvent(event.getEventData(), contribution);

                if (isAccessibleContribution)
                {
                    setupAddAndShare(listener);
                } else
                {
                    setupAddOnly(listener);
                }
            }
        } else //only add to chosen event, no share possible
        {
            setupAddOnly(listener);
        }
    }

    /**
     * Wires only the add button and hides the share button. Broadcast invitees get action code
     * -1000, which getActionCode turns into the event state at click time; all other users get
     * null.
     */
    private void setupAddOnly(ActionClickListener listener)
    {
        //update action code
        AddressBookPersonEntry addressBookEntry = EventController.findCurrentUserEntry(event);

        listener.setActionCode(addressBookEntry != null && addressBookEntry.getParticipantRole() != null
                                                    && addressBookEntry.getParticipantRole().isInvitee()
                                                    && EvEventRole.EnumInviteeRole.broadcast.equals(addressBookEntry.getParticipantRole().getInviteeRole())
                ? -1000 : null);
        addButton.setOnClickListener(listener);

        //hide share button
        shareNowButton.setVisibility(View.GONE);
    }

    /**
     * The copy shares captured values and the outer instance with the original but has its own
     * actionCode field. Add therefore carries -7 and share carries -1000 independently.
     */
    private void setupAddAndShare(ActionClickListener listener)
    {
        ActionClickListener g2 = (ActionClickListener) listener.copy();

        //update action code
        listener.setActionCode(-7);
        addButton.setOnClickListener(listener);

        //update action code
        g2.setActionCode(-1000);
        shareNowButton.setOnClickListener(g2);
    }

    /**
     * Base class for the panel's click listeners. It carries the action code that subclasses pass
     * to ContributionFactory. As an inner class it reads the activity's current event and buttons.
     */
    abstract class ActionClickListener implements View.OnClickListener, Serializable, Cloneable
    {
        /**
         * null means no action code is passed on.
         */
        private Integer actionCode;

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            return copy();
        }

        public final Integer getActionCode()
        {
            // With actionCode -1000 and a selected event whose state is 400, this returns 400. The
            // values -7 and null are returned unchanged.
            return (actionCode != null && actionCode.intValue() == -1000) ? event.getState() : actionCode;
        }

        public final void setActionCode(Integer actionCode)
        {
            this.actionCode = actionCode;
        }

        /**
         * Makes a shallow copy through Object.clone, which is allowed because the class implements
         * Cloneable. The copy shares captured variables and the outer activity. On failure it logs
         * the error and returns null.
         */
        public final ActionClickListener copy()
        {
            ActionClickListener ga = null;

            try
            {
                ga = (ActionClickListener) super.clone();
            } catch (CloneNotSupportedException e)
            {
                LOG.error(e.getMessage(), e);
            }

            return ga;
        }
    }

    /**
     * The common first step of every panel click. Subclasses call super.onClick before storing
     * anything, so both buttons are disabled and further presses on them do nothing.
     */
    class ShareClickListener extends ActionClickListener
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                addButton.setEnabled(false);
                shareNowButton.setEnabled(false);
            } catch (Exception e)
            {
                // Failures are only logged, so the subclass's work still proceeds.
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
