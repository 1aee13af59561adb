/*
 * Click handler that first runs the shared click behaviour inherited from the activity's inner
 * ShareClickListener, then ends the capture screen.
 */
package com.alnomex.evgenie.capture;

import android.view.View;

final class CaptureOptionsActivityClosure5 extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;

    CaptureOptionsActivityClosure5(CaptureOptionsActivity activity)
    {
        // Qualified superclass constructor call that binds the inner ShareClickListener to this
        // activity instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        super.onClick(view);
        this.activity.finishCapture();
    }
}
