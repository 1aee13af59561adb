/*
 * Once the preview-version alert is shown, fills its message TextView with the alert text parsed
 * as HTML and makes its links clickable. This runs on show because the dialog's views exist by
 * then.
 */
package com.alnomex.evgenie.mainView;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;

final class PreviewVersionAlertShowListener
        implements DialogInterface.OnShowListener {
    final MainViewMaterialActivity activity;
    final AlertDialog dialog;

    PreviewVersionAlertShowListener(MainViewMaterialActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        TextView messageView = (TextView) dialog.findViewById(R.id.textViewMessage);
        messageView.setText(Html.fromHtml(activity.getResources().getString(R.string.preview_version_alert_message)));
        // LinkMovementMethod is what makes the parsed links respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
