/*
 * Records one video clip with MediaRecorder into the captured folder, shows a full-screen
 * landscape preview and returns the file path to the caller. The recorder is configured in
 * onCreate; surfaceCreated then attaches the preview surface and calls prepare, which
 * MediaRecorder needs before start. The button toggles start and stop through the recording flag,
 * and a successful stop returns the path in EXTRA_RESULT_VIDEO_FILE_NAME with RESULT_OK. Losing
 * the surface or pressing back stops any recording, releases the recorder and finishes.
 */
package com.alnomex.evgenie;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakeVideoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

    private final Logger logger = LoggerFactory.getLogger(TakeVideoActivity.class);

    MediaRecorder recorder;
    SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private String visitId;
    /**
     * True between a successful start and stop; it decides what the button does and whether
     * teardown must stop first.
     */
    boolean recording = false;
    /**
     * Set once in onCreate, so each activity instance records to a single file named VID_ plus a
     * one-second timestamp.
     */
    private String outputFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visitId = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_ID");
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            recorder = new MediaRecorder();
            try {
                // The sources must be set before setProfile, which applies output format, encoders
                // and frame size; the output file is set after the format, as MediaRecorder's call
                // order requires. A failure anywhere in this block is only logged, so the layout
                // still loads.
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
                CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                if (camcorderProfile != null) {
                    recorder.setProfile(camcorderProfile);
                }
                EventController2.findEvent(visitId);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                outputFilePath = AppUtils.getCapturedFolder()
                        + File.separator
                        + "VID_"
                        + sdf.format(new Date()) + ".mp4";
                recorder.setOutputFile(outputFilePath);
                // Limits are 50000 ms, that is 50 seconds, and 5000000 bytes, about 5 MB.
                recorder.setMaxDuration(50000);
                recorder.setMaxFileSize(5000000);
            } catch (Exception e){
                logger.error(e.getMessage(), e);
            }

            setContentView(R.layout.take_video_activity);

            surfaceView = (SurfaceView) findViewById(R.id.preview);

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int height = display.getHeight();
            // The width is 4:3 of the display height, so a height of 720 gives 960; the view is
            // centred, leaving side margins on wider screens.
            int width = (int)(height * (4f/3f));

            RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                    width,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            previewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(previewLayoutParams);

            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            ImageView buttonClick = (ImageView) findViewById(R.id.buttonClick);
            buttonClick.setOnClickListener(this);
        } catch (Exception e){
            logger.error(e.getMessage(), e);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        ImageView buttonClick = (ImageView) findViewById(R.id.buttonClick);
        if (recording) {
            try {
                recorder.stop();
                recording = false;
                buttonClick.setImageDrawable(getResources().getDrawable(R.drawable.start_video_record));
            } catch (Exception e){
                logger.error(e.getMessage(), e);
                Toast.makeText(TakeVideoActivity.this, getResources().getString(R.string.video__error_stop_record), Toast.LENGTH_LONG).show();
                TakeVideoActivity.this.setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // The file path is returned only when stop() succeeded.
            getIntent().putExtra("com.alnomex.evgenie.EXTRA_RESULT_VIDEO_FILE_NAME", outputFilePath);
            TakeVideoActivity.this.setResult(RESULT_OK, getIntent());
            finish();
        } else {
            try {
                // If start fails the activity finishes with no result set, so the caller gets the
                // default RESULT_CANCELED.
                recorder.start();
                recording = true;
                buttonClick.setImageDrawable(getResources().getDrawable(R.drawable.stop_video_record));
            } catch (Exception e){
                logger.error(e.getMessage(), e);
                Toast.makeText(TakeVideoActivity.this, getResources().getString(R.string.video__error_cant_take_video), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // prepare must follow setPreviewDisplay; either prepare failure closes the activity.
        recorder.setPreviewDisplay(surfaceHolder.getSurface());
        try {
            recorder.prepare();
        } catch (IllegalStateException e){
            logger.error(e.getMessage(), e);
            finish();
        } catch (IOException e){
            logger.error(e.getMessage(), e);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (recording) {
                stopRecording();
            }
            recorder.release();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        finish();
    }

    /**
     * Clears the flag whether stop succeeds or throws, so later teardown does not try to stop
     * again.
     */
    private void stopRecording() {
        try {
            recorder.stop();
            recording = false;
        } catch (Exception e){
            logger.error(e.getMessage(), e);
            recording = false;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Called even when not recording; stopRecording catches the resulting exception and
            // clears the flag.
            stopRecording();
            if(null != recorder){
                recorder.release();
            }
        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
        super.onBackPressed();
    }

}
