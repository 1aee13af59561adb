/*
 * Builds an Android intent that opens CaptureOptionsActivity for a visit and starts it. The intent
 * is tagged with a numeric action code, the visit id, an optional contribution id and a flag
 * saying whether a capture service is the caller. Each public method passes a fixed code to one
 * private helper, and only the last lets the caller choose the flag. With no visit, a short toast
 * is shown instead.
 */
package com.alnomex.evgenie.controller;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.capture.CaptureOptionsActivity;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptureLauncher
{
    private static final Logger log = LoggerFactory.getLogger(CaptureLauncher.class);
    /**
     * Shared by all entry points; a null visit is the only case that skips the launch.
     */
    static private void launchCaptureOptions(final Context context,
            final EvEvent visit, final String contributionId, final int action,
            final boolean callerIsService)
    {
        if (visit != null)
        {
            final Intent captureOptionsIntent = new Intent(context, CaptureOptionsActivity.class);

            captureOptionsIntent.putExtra(
                    "com.alnomex.evgenie.Action",
                    action);

            captureOptionsIntent.putExtra("com.alnomex.evgenie.EXTRA_CALLER_IS_CAPTURE_SERVICE", callerIsService);

            // Required because the start at the end uses the application context rather than an
            // activity, which Android rejects without a new task.
            captureOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // action differs per capture type, so each gets its own intent action
            captureOptionsIntent.setAction("com.alnomex.evgenie.CAPTURE__" + action);

            captureOptionsIntent.putExtra("com.alnomex.evgenie.EXTRA_VISIT_ID", visit.getId());

            // A null contribution id leaves the key out entirely, so the receiver sees it as
            // absent.
            if (contributionId != null)
            {
                captureOptionsIntent.putExtra("com.alnomex.evgenie.EXTRA_CONTRIBUTION_ID", contributionId);
            }

            // Only the toast branch uses the passed context.
            EvgenieApplication.getAppContext().startActivity(captureOptionsIntent);
        }
        else
        {
            Toast.makeText(context, context.getResources()
                    .getString(R.string.toast_no_active_visit), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Opens the capture options for the given visit.
     *
     * @param c The context invoking this service.
     * @param visit The visit to capture for; a toast is shown when it is null.
     */
    static public void startCapture(Context c, EvEvent visit, String contributionId)
    {
        // Action code 1000 with the caller always marked as the capture service; the other
        // fixed-code methods differ only in the code.
        launchCaptureOptions(c, visit, contributionId, 1000, true);
    }
    
    static public void startCaptureAction1001(Context c, EvEvent visit, String contributionId)
    {
        launchCaptureOptions(c, visit, contributionId, 1001, true);
    }

    static public void startCaptureAction1005(Context c, EvEvent visit, String contributionId)
    {
        launchCaptureOptions(c, visit, contributionId, 1005, true);
    }
    
    static public void startCaptureAction1006(Context c, EvEvent visit, String contributionId)
    {
        launchCaptureOptions(c, visit, contributionId, 1006, true);
    }

    static public void startCaptureAction1009(Context c, EvEvent visit, String contributionId)
    {
        launchCaptureOptions(c, visit, contributionId, 1009, true);
    }
    
    static public void startCaptureAction1010(Context c, EvEvent visit, String contributionId)
    {
        launchCaptureOptions(c, visit, contributionId, 1010, true);
    }
    
    static public void startCaptureWithCallerFlag(Context c, EvEvent visit, String contributionId, boolean callerIsService)
    {
        // Uses code 1011 and forwards the caller's own flag.
        CaptureLauncher.launchCaptureOptions(c, visit, contributionId, 1011, callerIsService);
    }
}
