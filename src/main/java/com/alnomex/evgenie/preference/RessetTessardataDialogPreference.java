/*
 * Preference that shows a confirmation dialog for resetting recognition data; confirming calls
 * TessDataCleaner.resetTessData with the preference's context.
 */
package com.alnomex.evgenie.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.TessDataCleaner;

public class RessetTessardataDialogPreference extends DialogPreference{

    public RessetTessardataDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    protected void showDialog(Bundle state) {

        // The saved state bundle is ignored: a newly built dialog is shown instead of restoring an
        // earlier one.
        getDialog().show();
    }

    @Override
    public Dialog getDialog() {

        // Inflated with a null parent, so the layout root's layout parameters are not applied
        // before the view is handed to the dialog.
        LinearLayout linearLayout = (LinearLayout)
                LayoutInflater.from(getContext()).inflate(R.layout.reset_tessdata_dialog, null);

       // A fresh layout and dialog are built on every call, so two calls return two distinct
       // dialogs.
       Dialog dialog =  new android.support.v7.app.AlertDialog.Builder(getContext())
                .setView(linearLayout)
                .setTitle(getContext().getResources().getString(R.string.dialog_title_reset_recognition_data))
                .setPositiveButton(getContext().getResources().getString(R.string.dialog_reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TessDataCleaner.resetTessData(getContext());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        return dialog;
    }


}
