/*
 * Started from a tap on a running download's notification: asks whether to cancel the download and,
 * on OK, removes it from the DownloadManager together with its capture record.
 */
package com.alnomex.evgenie.browsercapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alnomex.evgenie.app.R;

public class CancelDownloadDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null result means there is nothing to cancel, so the activity closes without ever
        // showing a dialog.
        Object[] download = DownloadCaptureHelper.findCompletedDownload();
        if (download == null) {
            finish();
            return;
        }
        // Element 0 must be a Long and is unboxed here; element 1 fills the placeholder in the
        // message.
        final long downloadId = (Long) download[0];
        new AlertDialog.Builder(this)
                .setTitle(R.string.cancel_download_title)
                .setMessage(getString(R.string.cancel_download_msg, download[1]))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The download is removed first and then its capture record, both keyed by
                        // the id captured before the dialog opened.
                        DownloadCaptureHelper.removeDownload(downloadId);
                        DownloadCaptureHelper.deleteCaptureRecord(downloadId);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Every way the dialog closes, whether OK, Cancel or back, ends here, so
                        // the dialog-only activity never stays open empty.
                        finish();
                    }
                })
                .show();
    }
}
