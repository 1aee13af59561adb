package com.alnomex.evgenie.capture;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;

final class CaptureOptionsActivityClosure3 extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final Intent intent;

    CaptureOptionsActivityClosure3(CaptureOptionsActivity activity, Intent intent)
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
        if (fileName != null)
        {
            EvgenieMedia nativeVideoMedia = EvgenieMedia.create(this.activity.selectedEvent.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.VIDEO, null, null, fileName);
            ContributionFactory.createMediaContribution(this.activity.selectedEvent.getId(), nativeVideoMedia, this.activity.parentContribution, getShareState());
            CaptureOptionsActivity.access$4400(this.activity);
        }
        this.activity.finishCapture();
    }
}
