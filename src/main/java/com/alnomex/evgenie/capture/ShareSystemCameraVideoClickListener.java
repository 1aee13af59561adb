/*
 * Share handler for a video taken with the system camera. It turns the activity's videoFile path
 * into a camera video contribution on its event, linked to the parent contribution id. A failure
 * anywhere in the try block, including the base handler, is logged.
 */
package com.alnomex.evgenie.capture;

import android.view.View;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;

final class ShareSystemCameraVideoClickListener extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;

    ShareSystemCameraVideoClickListener(CaptureOptionsActivity activity)
    {
        activity.super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            super.onClick(view);
            EvgenieMedia videoMedia = EvgenieMedia.create(this.activity.event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.VIDEO, null, null, this.activity.videoFile.getAbsolutePath());
            ContributionFactory.createMediaContribution(this.activity.event.getId(), videoMedia, this.activity.parentContributionId, getActionCode());
            this.activity.showContributionAdded();
        }
        catch (Exception e)
        {
            CaptureOptionsActivity.LOG.error("" + e.getMessage(), e);
        }
        // This call sits outside the try, so the capture finishes even when creating the
        // contribution throws.
        this.activity.finishCapture();
    }
}
