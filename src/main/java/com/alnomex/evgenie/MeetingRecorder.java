/*
 * Records microphone audio into a 3GP file through one static MediaRecorder shared by the whole
 * process, keeping the current meeting's event id and note beside it. startRecording and
 * stopRecording are static and called directly, and isRecording is true exactly while a recorder
 * exists. As an IntentService it only reacts to the stop-meeting extra, opening capture for the
 * recorded event with its note. That relies on the static fields still holding the values set by
 * the last startRecording.
 */
package com.alnomex.evgenie;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.CaptureLauncher;
import com.alnomex.evgenie.controller.EventController2;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingRecorder extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(MeetingRecorder.class);

    /**
     * Non-null only between a successful start and stopRecording; a failed start sets it back to
     * null.
     */
    private static MediaRecorder mediaRecorder;
    private static String outputPath;
    private static String eventId;
    private static String meetingNote;

    public void onCreate() {
        super.onCreate();
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public MeetingRecorder() {
        super("MeetingRecorder");
        // With redelivery on, an intent whose handling was cut off by the process dying is
        // delivered again when the service restarts.
        setIntentRedelivery(true);
    }

    public MeetingRecorder(String name) {
        super(name);
    }

    public static boolean isRecording() {
        return mediaRecorder != null;
    }

    public static boolean startRecording(String outputPath, String eventId,
                                         String meetingNote) {
        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then output file and
            // encoder, then prepare before start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

            MeetingRecorder.outputPath = outputPath;
            MeetingRecorder.eventId = eventId;
            MeetingRecorder.meetingNote = meetingNote;

            mediaRecorder.setOutputFile(MeetingRecorder.outputPath);
            mediaRecorder
                    .setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mediaRecorder.prepare();
            mediaRecorder.start();

            return true;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            Toast.makeText(EvgenieApplication.getAppContext(),
                    EvgenieApplication.getAppContext().getResources().getString(R.string.record_error_cant_start), Toast.LENGTH_LONG).show();
            // A failed prepare or start releases the native recorder and resets the field, so
            // isRecording reports false afterwards.
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            Toast.makeText(EvgenieApplication.getAppContext(),
                    EvgenieApplication.getAppContext().getResources().getString(R.string.record_error_cant_start), Toast.LENGTH_LONG).show();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        return false;
    }

    public static String stopRecording() {
        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws if no valid audio was captured yet; that case is
                // logged in the catch and the method returns null.
                try {
                    mediaRecorder.stop();
                } finally {
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
            }

            // Returns the file path from the last start. Only the path and event id are cleared;
            // meetingNote is kept.
            String result = MeetingRecorder.outputPath;

            MeetingRecorder.outputPath = null;
            MeetingRecorder.eventId = null;

            return result;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }

        return null;
    }

    protected void onHandleIntent(Intent intent) {
        // Intents without the stop extra are ignored.
        if (intent
                .getBooleanExtra(
                        "com.alnomex.evgenie.EXTRA_STOP_MEETING", false)) {
            CaptureLauncher
                    .startCaptureWithCallerFlag(this, EventController2.findEvent(MeetingRecorder.eventId),
                            MeetingRecorder.meetingNote, false);
        }

    }

}
