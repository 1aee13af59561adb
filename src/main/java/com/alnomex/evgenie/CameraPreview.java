/*
 * Shows a live camera preview on a SurfaceView, driving the Camera API from the surface holder
 * callbacks. surfaceCreated opens a camera and binds the preview to the holder. It also installs a
 * frame callback that redraws this view and, unless the constructor's type is 2, sets JPEG
 * quality, picture size, flash and a preview size chosen by getBestPreviewSize from the display
 * size. surfaceChanged starts the preview, reopening the camera if none is held, and
 * surfaceDestroyed stops it and releases the camera. The camera field is the state these callbacks
 * share, and it is null whenever no camera is held.
 */
package com.alnomex.evgenie;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final Logger LOG = LoggerFactory.getLogger(CameraPreview.class);

    /**
     * Type code from the constructor; only the value 2 changes behaviour, by skipping all
     * parameter setup in surfaceCreated.
     */
    private int cameraType;
    private Context context;
    /**
     * Held from opening until surfaceDestroyed, then set to null so that the next surfaceChanged
     * knows it must reopen.
     */
    public Camera camera;

    CameraPreview(Context context, int Type) {
        super(context);
        this.context = context;
        this.cameraType = Type;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        this.holder = getHolder();
        this.holder.addCallback(this);
        // The push-buffer type lets the camera feed preview frames straight into this surface.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        openCamera();
        // No camera could be opened, so the user gets a short toast and no preview display is
        // bound; surfaceChanged will still try to open it again.
        if (camera == null) {
            Toast.makeText(context, getResources().getString(R.string.camera_cant_find), Toast.LENGTH_SHORT).show();
        } else {
            try {
                camera.setPreviewDisplay(holder);
                // Fires for every preview frame; the frame bytes are ignored, and it only logs a
                // timestamp and invalidates this view.
                Camera.PreviewCallback p = new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        LOG.debug("onPreviewFrame called at: " + System.currentTimeMillis());
                        CameraPreview.this.invalidate();
                    }
                };
                camera.setPreviewCallback(p);

                // With type 2 the camera keeps all of its default parameters, including the
                // preview size.
                if (cameraType != 2) {
                    LOG.info("Setting camera parameters ...");
                    Camera.Parameters parameters = camera.getParameters();
                    // Picture size 640x480 is requested only when it is among the supported
                    // sizes; otherwise the camera's default picture size is kept.
                    parameters.setJpegQuality(100);
                    List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                    // Camera.Size compares equal by width and height, so contains matches any
                    // supported 640x480 entry even though a new Size object is built here.
                    if (pictureSizes == null || pictureSizes.contains(camera.new Size(640, 480)))
                        parameters.setPictureSize(640, 480);

                    // Flash mode is changed only when the device reports a flash feature;
                    // otherwise the camera's default mode stays.
                    if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        LOG.info("Set camera flash mode to FLASH_MODE_ON");
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        LOG.warn("Feature flash camera is not supported");
                    }

                    camera.getParameters();

                    // The display size in pixels becomes the target that preview sizes are matched
                    // against.
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int displayWidth = display.getWidth();
                    int displayHeight = display.getHeight();
                    // If the display reports portrait, assume it's mistaken and swap the dimensions
                    if (displayWidth < displayHeight) {
                        Log.i("Preview", "Display reports portrait orientation; assuming this is incorrect");
                        int temp = displayWidth;
                        displayWidth = displayHeight;
                        displayHeight = temp;
                    }
                    // After the swap, a 1080x1920 display gives 1920x1080 here, which is the
                    // landscape form that getBestPreviewSize compares candidates against.
                    Point screenResolution = new Point(displayWidth, displayHeight);
                    Point cameraResolution = getBestPreviewSize(parameters, screenResolution);

                    parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);

                    // The changes above take effect only here; if the camera rejects them it
                    // throws, the catch below logs it, and the preview display bound earlier
                    // stays.
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Tries the default Camera.open() first. If that throws or gives null and the device reports
     * at least one camera, it retries with the id equal to CAMERA_FACING_BACK. Failures are only
     * logged and leave camera null.
     */
    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }
        if (camera == null) {
            new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            if (numCameras > 0) {
                try {
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                } catch (RuntimeException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Order matters: stop the preview, detach the frame callback so no more frames reach this
     * view, then release the camera and null the field so that a later surfaceChanged reopens it.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        if (camera != null)
            camera.stopPreview();

        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Removes this view from the holder's callbacks, so surface events after detachment no longer
     * reach it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.holder != null)
            this.holder.removeCallback(this);
    }

    /**
     * Runs after surfaceCreated and again on every size or format change, and it calls
     * startPreview each time.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Open the camera if needed and begin the preview.

        if (this.camera == null)
            openCamera();

        if (this.camera != null)
            this.camera.startPreview();
    }

    SurfaceHolder holder;

    /**
     * Returns an exact screen-size match in either orientation if a size inside the pixel range
     * has one. Otherwise it returns the in-range size whose landscape aspect ratio is closest to
     * the screen's. With no supported list, or no size in range, it falls back to the current
     * preview size.
     */
    private Point getBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
        Point cameraResolution = null;
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            cameraResolution = new Point(defaultSize.width, defaultSize.height);
            Log.w("Preview", "Device returned no supported preview sizes; using default");
            return cameraResolution;
        }

        // Sort by size, descending
        List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
        // The sort puts the most pixels first, and later ties don't replace the best size because
        // the check below uses a strict <, so among equally good sizes the largest one wins.
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        // The size list is built only when the Preview tag is loggable at INFO, which saves the
        // string work otherwise.
        if (Log.isLoggable("Preview", Log.INFO)) {
            StringBuilder previewSizesString = new StringBuilder();
            for (Camera.Size size : supportedPreviewSizes) {
                previewSizesString.append(size.width).append('x').append(size.height).append(' ');
            }
            Log.i("Preview", "Supported preview sizes: " + previewSizesString);
        }

        float screenAspectRatio = (float) screenResolution.x / screenResolution.y;
        float bestAspectDistortion = Float.POSITIVE_INFINITY;

        for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;
            // The range check below keeps sizes from 150,400 to 1,024,000 pixels inclusive. For
            // example, 320x240 (76,800) and 1280x960 (1,228,800) are skipped, while 640x480
            // (307,200) and 1280x720 (921,600) pass.
            int pixels = realWidth * realHeight;
            // Skip sizes that are unsuitable
            if (pixels < 150400 || pixels > 1024000) {
                continue;
            }

            // Candidates are compared in landscape form like the screen, but the returned point
            // keeps the camera's own orientation.
            boolean isCandidatePortrait = realWidth < realHeight;
            int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
            int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
            if (maybeFlippedWidth == screenResolution.x && maybeFlippedHeight == screenResolution.y) {
                Point exactPoint = new Point(realWidth, realHeight);
                Log.i("Preview", "Found preview size exactly matching screen size: " + exactPoint);
                return exactPoint;
            }

            // Sort by near-ness to screen aspect ratio; pick
            // the one closest
            float aspectRatio = (float) maybeFlippedWidth / maybeFlippedHeight;
            // Example for a 1920x1080 screen (ratio about 1.778): 1920x1080 itself is skipped as
            // over the pixel limit, 1280x720 gives distortion 0 and 640x480 about 0.444, so
            // 1280x720 is chosen.
            float distortion = Math.abs(aspectRatio - screenAspectRatio);
            if (distortion < bestAspectDistortion) {
                bestAspectDistortion = distortion;
                cameraResolution = new Point(realWidth, realHeight);
            }
        }

        // Reached only when every supported size fell outside the pixel range.
        if (cameraResolution == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            cameraResolution = new Point(defaultSize.width, defaultSize.height);
            Log.i("Preview", "No suitable preview sizes, using default: " + cameraResolution);
        }
        Log.i("Preview", "Found best approximate preview size: " + cameraResolution);
        return cameraResolution;
    }
}
