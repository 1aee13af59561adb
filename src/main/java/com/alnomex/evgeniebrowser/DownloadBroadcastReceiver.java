/*
 * Receives the DownloadManager broadcasts for the app's downloads. A finished download is handed to
 * onDownloadComplete when the DownloadManager reports it successful, and to onDownloadRemoved when
 * it failed or was removed; a tap on a running download's notification asks for showCancelDialog.
 */
package com.alnomex.evgeniebrowser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public abstract class DownloadBroadcastReceiver extends BroadcastReceiver {

    protected abstract void onDownloadComplete(long downloadId);

    protected abstract void onDownloadRemoved(long downloadId);

    protected abstract void showCancelDialog();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (isSuccessful(context, downloadId))
                onDownloadComplete(downloadId);
            else
                onDownloadRemoved(downloadId);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            showCancelDialog();
        }
    }

    private static boolean isSuccessful(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
