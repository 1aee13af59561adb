/*
 * Share handler for a text note. It builds a message contribution from the intent text and stores
 * it through ContributionFactory, with the action code as the share state. The capture finishes
 * whether or not any text was present.
 */
package com.alnomex.evgenie.capture;

import android.content.Intent;
import android.view.View;

import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.couchbase.ContributionStore;
import com.alnomex.evgenie.model.MediaContribution;

final class ShareNoteClickListener extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final Intent intent;

    ShareNoteClickListener(CaptureOptionsActivity activity, Intent intent)
    {
        activity.super();
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view)
    {
        super.onClick(view);
        // A null text means nothing is saved or announced.
        String text = this.intent.getExtras().getString("com.alnomex.evgenie.EXTRA_RESULT_TEXT");
        if (text != null)
        {
            // the message only links to a parent contribution of the same event
            String parentId = null;
            // A parent is looked up only when an id was given. If the stored parent is missing or
            // belongs to another event, parentId stays null and the note is saved without a
            // parent.
            if (this.activity.parentContributionId != null)
            {
                new ContributionStore();
                MediaContribution parent = ContributionStore.getContribution(this.activity.parentContributionId);
                if ((parent != null) && (parent.getEventId().equals(this.activity.event.getId())))
                    parentId = parent.getId();
            }
            MediaContribution message = MediaContribution.create(this.activity.event.getId(), parentId, null, ContributionType.MSG, text);
            // The action code from the base listener is set on the message before it is saved.
            message.setShareState(getActionCode());
            ContributionFactory.saveContribution(message);
            this.activity.showContributionAdded();
        }
        this.activity.finishCapture();
    }
}
