/*
 * Runs a subclass's performAction only when the device is active and, where needed, the user has
 * entered the PIN, then reports the boolean outcome to an optional AuthenticatorCallback.
 * requestUnlock is the entry point. It stops with a toast for a suspended device, uses the events
 * and the application's unlock state to decide whether a password is required, and then either
 * runs the action directly or asks for the PIN through a dialog or an unlock snackbar. A correct
 * PIN starts the application's lock timer before the action runs. A wrong one leads to a retry
 * dialog that can reopen the password dialog or start password recovery. enableSnackbar only takes
 * effect if it is called before requestUnlock.
 */
package com.alnomex.evgenie.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action protected by a password.
 */
public abstract class ProtectedAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtectedAction.class);

    /**
     * Set only by the activity constructors; when it is null, getActivity falls back to the
     * fragment.
     */
    private Activity activity;
    protected Fragment fragment;
    /**
     * Optional; when null, results are not reported anywhere.
     */
    private AuthenticatorCallback callback;
    private boolean snackbarEnabled;
    /**
     * A one-element array from the event constructors, null from the callback-only constructor.
     * Subclasses read events[0] directly, so they depend on an event constructor having been used.
     */
    protected EvEvent[] events;

    /**
     * Lets the user change the lock delay preference, which is stored as a string under the
     * confidentiality lock delay key. The current value is parsed to fill the field, falling back
     * to 5 when it is absent or not a number.
     */
    private void showUnlockDelayDialog() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.set_unlock_delay_dialog, null);
        final EditText text = (EditText) dialogView.findViewById(R.id.textDelay);

        int delay = 5;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            delay = Integer.parseInt(prefs.getString(getActivity().getResources().getString(R.string.key_pref_confidentiality_lock_delay), "5"));
        } catch (Exception e) {
            // On a parse failure delay stays 5, so the field still shows a number.
            LOGGER.error(e.getMessage());
        }
        text.setText(String.valueOf(delay));

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.preference_title_confidentiality_lock_delay))
                .setMessage(getActivity().getResources().getString(R.string.preference_summary_confidentiality_lock_delay))
                .setView(dialogView)
                        // Add action buttons
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String delayStr = text.getText().toString();
                                try {
                                    // Parsing and then storing String.valueOf(delay) normalises
                                    // the text, so "007" is saved as "7". Text that is not an
                                    // integer leaves the preference unchanged and shows a toast.
                                    int delay = Integer.parseInt(delayStr);
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(getActivity().getResources().getString(R.string.key_pref_confidentiality_lock_delay), String.valueOf(delay));
                                    // commit writes synchronously, so the new delay is stored
                                    // before the dialog closes.
                                    editor.commit();
                                } catch (NumberFormatException e) {
                                    LOGGER.error(e.getMessage(), e);
                                    Toast.makeText(getActivity(), R.string.wrong_delay_value, Toast.LENGTH_LONG).show();
                                }
                                // Dismissed in both cases, so a bad value is not offered for
                                // correction.
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show dialog offering to retry the password or to reset it.
     */
    private void showRetryDialog() {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());
        getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        // Retry opens a fresh password dialog and lost password opens account recovery. Cancel
        // closes without calling the callback's onCancel, unlike the password dialog.
        builder.setTitle(getActivity().getResources().getString(R.string.dialog_title_enter_pwd))
                .setMessage(EvgenieApplication.getAppContext().getResources().getString(R.string.pwd__do_you_want_to_reset))
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                showPasswordDialog();
                            }
                        })
                .setNeutralButton(getActivity().getResources().getString(R.string.dialog_lost_password),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                AccountNativeController.showPasswordRecovery(getActivity());
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Event constructor for activity hosts; it sets no callback, so results are not reported.
     */
    public ProtectedAction(Activity activity, EvEvent event) {
        this.activity = activity;
        this.events = new EvEvent[1];
        events[0] = event;
    }

    /**
     * Leaves events null, which suits actions that do not touch an event; they always go through
     * the PIN prompt.
     */
    public ProtectedAction(Activity activity, AuthenticatorCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public ProtectedAction(Fragment fragment, EvEvent event, AuthenticatorCallback callback) {
        this.fragment = fragment;
        this.events = new EvEvent[1];
        events[0] = event;
        this.callback = callback;
    }

    public ProtectedAction(Fragment fragment, EvEvent event) {
        this(fragment, event, null);
    }

    protected final Activity getActivity() {
        // Prefers the stored activity. For fragment constructors it asks the fragment, which
        // returns null while detached, so the fragment must be attached when the action runs.
        return this.activity != null ? this.activity : this.fragment.getActivity();
    }

    /**
     * Only takes effect if called before requestUnlock; it switches the locked path from the
     * password dialog to an unlock snackbar.
     */
    public final void enableSnackbar() {
        snackbarEnabled = true;
    }

    /**
     * Does the protected work and returns whether it succeeded; it runs only after the unlock
     * check, and its result decides between onSuccess and onFailure.
     */
    protected abstract boolean performAction();

    /**
     * Call authenticator request.
     */
    public final void requestUnlock() {

        // A suspended device ends the request here with a toast posted to the UI thread; neither
        // the action nor any callback method runs.
        if (!DeviceManager.isActive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.device_suspended), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        boolean unlocked = EvgenieApplication.getInstance().isUnlocked();
        // Without events the password is always asked
        boolean eventLocked = true;
        // With events present, the password is asked only when the application reports unlocked
        // and at least one event is password-locked. When the application is not unlocked, the
        // loop is skipped and the action runs directly. Example: unlocked with events [open,
        // locked] sets eventLocked at the second event and stops.
        if (events != null && events.length != 0) {
            eventLocked = false;
            if (unlocked) {
                for (EvEvent event : events) {
                    if (event.isPasswordLocked()) {
                        eventLocked = true;
                        break;
                    }
                }
            }
        }
        if (eventLocked) {
            if (snackbarEnabled) {
                // The snackbar's own text is empty and is hidden below; its Unlock action opens
                // the password dialog.
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), "", Snackbar.LENGTH_LONG)
                        .setAction(R.string.unlock, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPasswordDialog();
                            }
                        });
                Snackbar.SnackbarLayout s = (Snackbar.SnackbarLayout) snackbar.getView();
                try {
                    ((TextView) s.findViewById(R.id.snackbar_text)).setVisibility(View.INVISIBLE);

                    // A custom view is inserted at index 0 of the snackbar layout; its image lets
                    // the user change the lock delay instead of unlocking.
                    View v = getActivity().getLayoutInflater().inflate(R.layout.unlock_snackbar, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER_VERTICAL;
                    v.setLayoutParams(params);
                    ((ImageView) v.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackbar.dismiss();
                            showUnlockDelayDialog();
                        }
                    });
                    s.addView(v, 0);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
                snackbar.show();
            } else {
                showPasswordDialog();
            }
        } else {
            // No password needed: the action runs at once, and the callback, if any, receives the
            // result.
            boolean result = performAction();
            if (callback != null) {
                if (result) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

        }

    }

    /**
     * Show password dialog.
     */
    final void showPasswordDialog() {


        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.participant_password_dialog, null);

        // set the pwd text box
        final EditText text = (EditText) dialogView.findViewById(R.id.textPassword);
        // Starts masked; the checkbox below switches between masked and plain text.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // When no password is set, the field is filled with AccountFacade's default PIN; the OK
        // check compares the text against getPinOrDefault.
        if (!AccountFacade.isPasswordSet()) {
            text.setText(AccountFacade.DEFAULT_PIN);
        }
        CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // show password
                    text.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text.
                    text.setSelection(text.getText().toString().length());
                } else {
                    // hide password
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    text.setSelection(text.getText().toString().length());
                }
            }

        });

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.dialog_title_enter_pwd))
                .setView(dialogView)
                        // Add action buttons
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String password = text.getText().toString();
                                // A match starts the application's lock timer before performAction
                                // runs; the dialog closes only after the callback has the result.
                                if (AccountFacade.getPinOrDefault().equals(password)) {
                                    EvgenieApplication.getInstance().startLockTimer();
                                    boolean result = performAction();
                                    if (callback != null) {
                                        if (result) {
                                            callback.onSuccess();
                                        } else {
                                            callback.onFailure();
                                        }
                                    }
                                    dialog.dismiss();
                                } else {
                                    // On a mismatch, the button set through the builder still
                                    // closes this dialog, so the retry dialog takes its place and
                                    // Retry builds a new password dialog.
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_wrong_pwd),
                                            Toast.LENGTH_LONG).show();
                                    showRetryDialog();
                                }
                            }
                        })
                .setNegativeButton(getActivity().getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // This is the only path that notifies the callback with onCancel.
                                if (callback != null) {
                                    callback.onCancel();
                                }
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Keeps the soft keyboard shown while the dialog is open, so the PIN can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Outcome of a request: onSuccess or onFailure follows performAction's boolean, and onCancel
     * follows the password dialog's cancel button.
     */
    public interface AuthenticatorCallback {
        void onSuccess();

        void onCancel();

        void onFailure();
    }
}
