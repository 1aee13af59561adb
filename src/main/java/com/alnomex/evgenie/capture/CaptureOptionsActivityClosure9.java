/*
 * Click handler that saves the file at path with the current share state and then closes the
 * capture screen. On failure it restores the buttons and keeps the screen open.
 */
package com.alnomex.evgenie.capture;

import android.view.View;
import android.widget.Toast;

final class CaptureOptionsActivityClosure9 extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final String path;

    CaptureOptionsActivityClosure9(CaptureOptionsActivity activity, String path)
    {
        activity.super();
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            super.onClick(view);
            // Both buttons are disabled while saving so that another send or cancel cannot start
            // mid-save.
            this.activity.sendButton.setEnabled(false);
            this.activity.cancelButton.setEnabled(false);
            this.activity.saveFile(this.path, getShareState());
            CaptureOptionsActivity.access$4400(this.activity);
        }
        catch (Exception e)
        {
            CaptureOptionsActivity.LOG.error(e.getMessage(), e);
            this.activity.sendButton.setEnabled(true);
            this.activity.cancelButton.setEnabled(true);
            Toast.makeText(this.activity, e.toString(), Toast.LENGTH_LONG).show();
            return;
        }
        this.activity.finishCapture();
    }
}
