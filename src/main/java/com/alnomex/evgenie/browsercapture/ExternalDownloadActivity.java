/*
 * Base activity that hands control to the subclass's selectEventAndDownload as soon as it is
 * created; subclasses also supply createCapture, which turns a stored download capture into a
 * progress callback.
 */
package com.alnomex.evgenie.browsercapture;

import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgeniebrowser.DownloadCaptureCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExternalDownloadActivity extends EvAppCompatActivity {
    /**
     * Package-private so code in this package, such as the subclass's download task, logs through
     * it.
     */
    static final Logger LOG = LoggerFactory.getLogger(ExternalDownloadActivity.class);

    public abstract DownloadCaptureCallback createCapture(EvgenieDownloadCapture evgenieDownloadCapture);

    protected abstract void selectEventAndDownload();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the activity is set up before the subclass sets its
        // content or shows a dialog.
        selectEventAndDownload();
    }
}
