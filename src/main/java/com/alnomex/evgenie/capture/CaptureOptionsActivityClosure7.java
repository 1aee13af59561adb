/*
 * Click listener that only ends the capture screen, without the share-click behaviour used by the
 * other handlers.
 */
package com.alnomex.evgenie.capture;

import android.view.View;

final class CaptureOptionsActivityClosure7
    implements View.OnClickListener
{
    final CaptureOptionsActivity activity;

    CaptureOptionsActivityClosure7(CaptureOptionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        this.activity.finishCapture();
    }
}
