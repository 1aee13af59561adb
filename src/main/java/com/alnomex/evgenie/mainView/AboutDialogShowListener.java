/*
 * Once the about dialog is shown, fills its message TextView with the about text parsed as HTML
 * and makes its links clickable. This runs on show because the dialog's views exist by then.
 */
package com.alnomex.evgenie.mainView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;

final class AboutDialogShowListener
        implements DialogInterface.OnShowListener {
    final MainViewMaterialActivity activity;
    final Dialog dialog;

    AboutDialogShowListener(MainViewMaterialActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        TextView messageView = (TextView) dialog.findViewById(R.id.textViewMessage);
        messageView.setText(Html.fromHtml(activity.getResources().getString(R.string.about_evgenie_message)));
        // Without LinkMovementMethod, links from Html.fromHtml would show but not react to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
