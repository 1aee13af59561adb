package com.alnomex.evgenie.capture;

import android.view.View;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;

final class CaptureOptionsActivityClosure2 extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;

    CaptureOptionsActivityClosure2(CaptureOptionsActivity activity)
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
            EvgenieMedia videoMedia = EvgenieMedia.create(this.activity.selectedEvent.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.VIDEO, null, null, this.activity.videoFile.getAbsolutePath());
            ContributionFactory.createMediaContribution(this.activity.selectedEvent.getId(), videoMedia, this.activity.parentContribution, getShareState());
            CaptureOptionsActivity.access$4400(this.activity);
        }
        catch (Exception e)
        {
            CaptureOptionsActivity.LOG.error("" + e.getMessage(), e);
        }
        this.activity.finishCapture();
    }
}
