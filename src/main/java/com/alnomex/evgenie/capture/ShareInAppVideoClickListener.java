/*
 * Share handler for a video recorded in the app. If the intent extras carry a video file name, it
 * becomes one camera video contribution on the activity's event, linked to the parent contribution
 * id. finishCapture runs either way.
 */
package com.alnomex.evgenie.capture;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;

final class ShareInAppVideoClickListener extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final Intent intent;

    ShareInAppVideoClickListener(CaptureOptionsActivity activity, Intent intent)
    {
        activity.super();
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view)
    {
        super.onClick(view);
        String fileName = this.intent.getExtras().getString("com.alnomex.evgenie.EXTRA_RESULT_VIDEO_FILE_NAME");
        // Without a file name nothing is created or announced, but the capture still finishes.
        if (fileName != null)
        {
            EvgenieMedia nativeVideoMedia = EvgenieMedia.create(this.activity.event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.VIDEO, null, null, fileName);
            ContributionFactory.createMediaContribution(this.activity.event.getId(), nativeVideoMedia, this.activity.parentContributionId, getActionCode());
            this.activity.showContributionAdded();
        }
        this.activity.finishCapture();
    }
}
