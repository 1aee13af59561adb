/*
 * Share handler for photos taken in the app. It reads a list of image paths from the intent
 * extras. Each path becomes a camera image contribution on the activity's event, linked to the
 * parent contribution id. The capture is finished even when no list is present.
 */
package com.alnomex.evgenie.capture;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;

import java.util.List;

final class ShareInAppPhotosClickListener extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final Intent intent;

    ShareInAppPhotosClickListener(CaptureOptionsActivity activity, Intent intent)
    {
        activity.super();
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view)
    {
        // The base ShareClickListener handler runs first, before any contribution is created.
        super.onClick(view);
        List<String> results = (List<String>) this.intent.getExtras().getSerializable("com.alnomex.evgenie.EXTRA_RESULT_LIST");
        // A missing list goes straight to finishCapture. showContributionAdded is called once per
        // path, so three photos announce three times.
        if (results != null)
            for (String path : results)
            {
                EvgenieMedia imageMedia = EvgenieMedia.create(this.activity.event.getId(), EvgenieMedia.EnumMediaCaptureType.CAMERA, EvgenieMedia.EnumMediaType.IMAGE, null, null, path);
                ContributionFactory.createMediaContribution(this.activity.event.getId(), imageMedia, this.activity.parentContributionId, getActionCode());
                this.activity.showContributionAdded();
            }
        this.activity.finishCapture();
    }
}
