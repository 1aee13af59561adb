/*
 * Names files for browser downloads and writes other captures into the app's storage directory.
 * onDownloadCaptured starts a new thread that fills in a missing MIME type, builds a timestamped
 * file name and attaches a target File to the capture. resolveUri writes screenshot, URL,
 * inline-download or text captures to new files, reports them through CaptureNotifier and returns
 * a file Uri. A download without inline content resolves to the File that onDownloadCaptured's
 * thread stored on it. The Context is used only to build notifiers.
 */
package com.alnomex.evgeniebrowser.handlers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.DownloadCapture;
import com.alnomex.evgenie.model.ScreenShotCapture;
import com.alnomex.evgenie.model.TextBrowserCapture;
import com.alnomex.evgenie.model.UrlCapture;
import com.alnomex.evgeniebrowser.CaptureNotifier;
import com.alnomex.evgeniebrowser.DownloadCaptureCallback;
import com.alnomex.evgeniebrowser.mimetype.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;

public final class DummyBrowserHandler implements DownloadCaptureCallback, Serializable {

    /**
     * Transient, so a deserialized instance has a null context, like one made with the no-argument
     * constructor. Notifiers are then built with null.
     */
    private final transient Context context;


    public DummyBrowserHandler() {
        this.context = null;
    }

    public DummyBrowserHandler(final Context context) {
        super();
        this.context = context;
    }


    @Override
    public final void onDownloadCaptured(final DownloadCapture downloadCapture) {
        // getMimeTypeFromUrl opens a network connection, and that call runs on this thread rather
        // than the caller's. onDownloadCaptured returns before the download file is set.
        Thread t = new Thread() {
            public void run() {
                // The remote content is sniffed only when the URL's name has no known ending. A
                // null sniff result keeps the current MIME type.
                if (downloadCapture.getMediaUrl() != null
                        && MediaUtils.getMimeTypeFromName(downloadCapture.getMediaUrl()) == null) {
                    String fileName = MediaUtils.getMimeTypeFromUrl(downloadCapture.getMediaUrl());
                    if (fileName != null) {
                        downloadCapture.setMimeType(fileName);
                    }
                }

                String fileName;
                if (downloadCapture.getMediaUrl() != null) {
                    fileName = downloadCapture.getMediaUrl().substring(downloadCapture.getMediaUrl().lastIndexOf("/") + 1, downloadCapture.getMediaUrl().length());
                    if (fileName.indexOf("?") >= 0) {
                        fileName = fileName.substring(0, fileName.indexOf("?"));
                    }
                    fileName = System.currentTimeMillis() + "_" + fileName;

                    // A name without a listed extension gets the MIME subtype appended, so
                    // "image/png" adds ".png". A null MIME type makes getFileName return "", which
                    // leaves the name ending in ".".
                    if (!MediaUtils.hasSupportedExtension(fileName)) {
                        fileName = fileName + "." + MediaUtils.getFileName(downloadCapture.getMimeType());
                    }

                    // If the MIME type is still null, it is inferred from the final name's ending.
                    if (downloadCapture.getMimeType() == null) {
                        downloadCapture.setMimeType(MediaUtils.getMimeTypeFromName(fileName));
                    }

                } else {
                    // Without a URL, the name is the timestamp plus the MIME subtype, e.g.
                    // "video/mp4" gives "<millis>.mp4". This branch requires a non-null MIME type.
                    int index = downloadCapture.getMimeType().indexOf("/");
                    String ext = downloadCapture.getMimeType().substring(index + 1);
                    fileName = System.currentTimeMillis() + "." + ext;
                }
                // The File is only named and attached to the capture. Nothing is created or
                // written here.
                final File newFile = new File(MediaUtils.getStorageDirectory(), fileName);
                downloadCapture.setDownloadFile(newFile);
            }
        };
        t.start();


    }

    @Override
    public final void onDownloadProgress(final DownloadCapture downloadCapture, final long progress) {

    }

    @Override
    public final Uri resolveUri(final BrowserCapture browserCapture) {
        File captureFile = null;
        try {
            if (browserCapture instanceof ScreenShotCapture) {
                // The screenshot's bytes are written unchanged under a .jpg name.
                captureFile = new File(MediaUtils.getStorageDirectory(), System.currentTimeMillis() + "_screen-shot.jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
                try {
                    fileOutputStream.write(((ScreenShotCapture) browserCapture).getBitmap());
                } finally {
                    // Closing in finally releases the stream even when the write throws. The
                    // exception then reaches the outer catch, which returns null.
                    fileOutputStream.close();
                }

                CaptureNotifier notifier = new CaptureNotifier(context);
                // Completion is reported with the file's Uri before the saved file is announced.
                notifier.notifyCaptureCompleted(browserCapture, Uri.fromFile(captureFile));
                notifier.notifyFileSaved(captureFile);

            } else if (browserCapture instanceof UrlCapture) {
                try {
                    captureFile = new File(MediaUtils.getStorageDirectory(), System.currentTimeMillis() + "_url.txt");
                    FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
                    try {
                        // getBytes() encodes with the platform default charset.
                        fileOutputStream.write(browserCapture.getUrl().getBytes());
                    } finally {
                        fileOutputStream.close();
                    }

                    CaptureNotifier notifier = new CaptureNotifier(context);
                    notifier.notifyCaptureCompleted(browserCapture, Uri.fromFile(captureFile));
                    notifier.notifyFileSaved(captureFile);

                } catch (Exception e) {
                    Log.e("DummyBrowserHandler", e.getMessage(), e);
                    return null;
                }
            } else if (browserCapture instanceof DownloadCapture) {
                // Inline content goes to a file whose extension is the MIME subtype. Only
                // notifyCaptureCompleted is called in this branch.
                if (((DownloadCapture) browserCapture).getContent() != null) {
                    captureFile = new File(MediaUtils.getStorageDirectory(), System.currentTimeMillis() + "_IMAGECAPTURE." + MediaUtils.getFileName(browserCapture.getMimeType()));
                    FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
                    try {
                        fileOutputStream.write(((DownloadCapture) browserCapture).getContent());
                    } finally {
                        fileOutputStream.close();
                    }

                    CaptureNotifier notifier = new CaptureNotifier(context);
                    notifier.notifyCaptureCompleted(browserCapture, Uri.fromFile(captureFile));

                } else {
                    // Nothing is written or notified here. The result is whatever File
                    // onDownloadCaptured attached, and a null File makes resolveUri return null.
                    captureFile = ((DownloadCapture) browserCapture).getDownloadFile();
                }
            } else if (browserCapture instanceof TextBrowserCapture) {
                try {
                    captureFile = new File(MediaUtils.getStorageDirectory(), System.currentTimeMillis() + ".txt");

                    FileOutputStream fileOutputStream = new FileOutputStream(captureFile);
                    try {
                        fileOutputStream.write((((TextBrowserCapture) browserCapture).getText()).getBytes());
                    } finally {
                        fileOutputStream.close();
                    }

                    CaptureNotifier notifier = new CaptureNotifier(context);
                    notifier.notifyCaptureCompleted(browserCapture, Uri.fromFile(captureFile));
                    notifier.notifyFileSaved(captureFile);

                } catch (Exception e) {
                    Log.e("DummyBrowserHandler", e.getMessage(), e);
                    return null;
                }
            }
        } catch (Exception e) {
            Log.e("DummyBrowserHandler", e.getMessage(), e);
            return null;
        }

        return captureFile == null ? null : Uri.fromFile(captureFile);
    }
}
