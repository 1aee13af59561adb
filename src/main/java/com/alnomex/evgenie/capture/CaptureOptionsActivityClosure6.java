/*
 * Click handler for a file picked from outside the app. It resolves the intent's URI to a file
 * path and copies that file into the captured folder. It then records the copy as external media
 * and creates a media contribution for the selected event. The capture screen is finished on every
 * path, whether the import succeeds, fails or is skipped.
 */
package com.alnomex.evgenie.capture;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.FilePathResolver;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.File;
import java.io.IOException;

final class CaptureOptionsActivityClosure6 extends CaptureOptionsActivity.ShareClickListener
{
    final CaptureOptionsActivity activity;
    final Intent intent;

    CaptureOptionsActivityClosure6(CaptureOptionsActivity activity, Intent intent)
    {
        activity.super();
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            super.onClick(view);
            Uri uri = this.intent.getData();
            // A null path means the URI could not be mapped to a local file, so the else branch
            // shows the toast.
            String sourcePath = FilePathResolver.getPath(this.activity, uri);
            if (sourcePath != null)
            {
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists())
                {
                    // The copy keeps the source file's name. If copyFile returns false, nothing is
                    // recorded and no toast is shown.
                    File capturedFile = new File(AppUtils.getCapturedFolder(), sourceFile.getName());
                    if (AppUtils.copyFile(sourceFile, capturedFile))
                    {
                        // The value kept as displayName comes from this call. It is used both to
                        // derive the media type and as the media's own name.
                        String displayName = CaptureOptionsActivity.access$2900(this.activity, uri);
                        EvgenieMedia.EnumMediaType mediaType = null;
                        if (displayName != null)
                            mediaType = GeneralUtils.toMediaType(displayName);
                        // The media type falls back to OTHER when displayName is null or
                        // toMediaType gives no match.
                        if (mediaType == null)
                            mediaType = EvgenieMedia.EnumMediaType.OTHER;
                        // The media points at the copied file's absolute path, not the source, and
                        // is marked EXTERN.
                        EvgenieMedia media = EvgenieMedia.create(this.activity.selectedEvent.getId(), EvgenieMedia.EnumMediaCaptureType.EXTERN, mediaType, null, null, capturedFile.getAbsolutePath(), displayName);
                        // The contribution is tied to the activity's parentContribution and the
                        // share state gathered by the superclass listener.
                        ContributionFactory.createMediaContribution(this.activity.selectedEvent.getId(), media, this.activity.parentContribution, getShareState());
                        CaptureOptionsActivity.access$4400(this.activity);
                    }
                }
                else
                {
                    Toast.makeText(this.activity, R.string.cant_find_selected_file_msg, 0).show();
                }
            }
            else
            {
                Toast.makeText(this.activity, R.string.cant_find_selected_file_msg, 0).show();
            }
        }
        catch (IOException e)
        {
            CaptureOptionsActivity.LOG.error(e.getMessage(), e);
            Toast.makeText(this.activity, R.string.cant_find_selected_file_msg, 0).show();
        }
        // This runs after the IOException handler too, so the screen closes even when the import
        // fails.
        this.activity.finishCapture();
    }
}
