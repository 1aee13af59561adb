/*
 * Preference screen activity built on the platform's deprecated PreferenceActivity, adding debug
 * logging on creation and two managed error dialogs keyed by integer id. Each error dialog shows
 * one message string and a single close button whose handler finishes the activity; every other id
 * goes to the superclass.
 */
package com.alnomex.evgenie.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.alnomex.evgenie.app.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Silences the deprecation warnings raised by extending android.preference.PreferenceActivity.
 */
@SuppressWarnings("deprecation")
public final class PreferencesActivity extends android.preference.PreferenceActivity {
    private static final Logger logger = LoggerFactory.getLogger(PreferencesActivity.class);

    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Logged before super.onCreate, so the entry appears even if superclass setup throws.
        logger.debug("onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds the non-cancelable error dialogs; closing either of them finishes the activity.
     */
    @Override
    protected final Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            // Id 100500 selects the bad-licence message; dialogs built here are created on demand
            // by showDialog(int) and reused for later calls with the same id.
            case 100500:
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.dialog_error))
                        .setMessage(getString(R.string.error_bad_license))
                        .setPositiveButton(getString(R.string.button_close),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialogInterface,
                                            final int which) {
                                        // Resolves to the enclosing activity's finish(), not to
                                        // the dialog's, so the whole screen closes.
                                        finish();
                                    }
                                }
                        )
                        .create();
                break;
                // Id 100501 differs from 100500 only in using the error_no_permanent_data message.
                case 100501:
                    dialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.dialog_error))
                            .setMessage(getString(R.string.error_no_permanent_data))
                            .setPositiveButton(getString(R.string.button_close),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialogInterface,
                                                final int which) {
                                            finish();
                                        }
                                    }
                            )
                            .create();
                    break;

                default:
                    // Unknown ids go to the superclass, and its result is returned unchanged.
                    dialog = super.onCreateDialog(id);
                    break;
            }
        return dialog;
    }


}
