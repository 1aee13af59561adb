/*
 * Runs the account screen: a welcome view whose two buttons slide an animated layout down to
 * reveal either a login form or a registration form, and a back arrow that slides it back. The
 * registration form checks each field as it is typed, asks the backend whether the nickname is
 * free when that field loses focus, and hands a complete form to CreateAccountTask. Logins, typed
 * or replayed on resume from credentials kept in the local database, show one shared progress
 * dialog. They run the backend login in a BackgroundTask paired with LoginTask through a
 * one-permit semaphore and a one-element result array. Package-level and static helpers cover
 * dialogs, toasts, saving the account, storing credentials and opening StartActivity.
 */
package com.alnomex.evgenie.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Spinner;
import com.alnomex.evgenie.StartActivity;
import com.alnomex.evgenie.account.credentials.LocalCredentials;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.ApiException;
import com.alnomex.evgenie.backend.exception.BackendException;
import com.alnomex.evgenie.backend.model.CheckNameResponse;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.sync.SyncFacade;
import com.alnomex.evgenie.task.BackgroundTask;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement the two windows use cases {@link #logInLayout} and {@link #registerLayout}, as well as the use case of create a new user.
 */
public class AccountAuthenticationAnimatedActivity extends AppCompatActivity {

    /**
     * Static and package-private, so the static helpers at the end of the class and other classes
     * in this package can log through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(AccountAuthenticationAnimatedActivity.class);

    private View rootView;

    /**
     * The two forms under the welcome view; startVisibleLayoutAnimation makes one of them VISIBLE
     * and sets the other GONE.
     */
    LinearLayout logInLayout;
    LinearLayout registerLayout;
    ImageView backImg;
    private TextView logInTv;
    private TextView signInTv;
    /**
     * Moved by both translate animations; its height is set back to MATCH_PARENT each time the
     * welcome slide starts.
     */
    RelativeLayout animatedLayout;
    RelativeLayout welcomeLayout;
    LinearLayout dontHaveAccountLayout;
    EditText emailOrPseudoEdt;
    EditText loginPasswordEdt;
    ImageView loginTogglePwdImg;
    /**
     * False while the login password is masked; toggleLoginPasswordVisibility reads it to pick the
     * next input type and then flips it.
     */
    boolean loginPwdVisible;
    ImageView loginImg;

    com.rey.material.widget.EditText registerEmailEdt;
    ImageView registerEmailImg;
    com.rey.material.widget.EditText registerNicknameEdt;
    private ImageView registerNicknameImg;
    private ImageView pseudoErrorImg;
    /**
     * Whole-string rule for nicknames: one or more lowercase letters, digits, underscores or
     * hyphens, e.g. john_doe-1 passes while John or an empty string fails.
     */
    private final Pattern nicknamePattern = Pattern.compile("^[a-z0-9_-]+$");
    com.rey.material.widget.EditText registerPwdEdt;
    ImageView registerPwdImg;
    ImageView registerHideShowPwdImg;
    boolean registerPwdVisible;
    View passwordStrengthLayout;
    TextView passwordStrengthTv;
    View passwordStrengthIndicator;
    com.rey.material.widget.EditText registerRepeatPwdEdt;
    ImageView registerRepeatPwdImg;
    ImageView registerHideShowRepeatPwdImg;
    boolean registerRepeatPwdVisible;
    private Spinner registerQuestionSpinner;
    ImageView registerQuestionImg;
    com.rey.material.widget.EditText registerResponseEdt;
    ImageView registerResponseImg;

    /**
     * Holds the answer field; it stays hidden until a spinner entry other than the first is
     * picked.
     */
    View responseLayout;
    private View createNewLayout;

    /**
     * Written only in NicknameCheckTask.onPostExecute, and left true there when the backend gives
     * no answer.
     */
    boolean nicknameAvailable;
    /**
     * Last suggestions from a taken-nickname answer; the same list also becomes the nickname
     * field's dropdown.
     */
    private List<String> nicknameSuggestions;
    /**
     * Text of the chosen secret question, or null for the first spinner entry; buildUserAccount
     * adds a question only when this is non-null.
     */
    String secretQuestion;
    boolean pendingFlag;

    /**
     * Created lazily by showProgressDialog and never reset, so every later show and dismiss acts
     * on the same instance.
     */
    ProgressDialog progressDialog;

    /**
     * Looks up every view, wires the listeners of both forms and the spinner, then opens the login
     * form at once if the device is in the lost state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_authentication_animated_activity);
        // Phones pan the window so the focused field stays above the keyboard, other devices
        // resize it; in both cases the keyboard starts hidden.
        if (UiHelper.isSmartPhone(this)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else{
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        rootView=findViewById(R.id.rootView);
        
        backImg = (ImageView) findViewById(R.id.backImg);
        animatedLayout = (RelativeLayout) findViewById(R.id.animatedLayout);
        welcomeLayout = (RelativeLayout) findViewById(R.id.welcomeLayout);
        dontHaveAccountLayout = (LinearLayout) findViewById(R.id.dontHaveAccountLayout);

        signInTv = (TextView) findViewById(R.id.signInTv);
        logInTv = (TextView) findViewById(R.id.logInTv);
        signInTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // animate=true chains the form slide after the welcome slide, and
                // loginViewVisible=false picks the registration layout.
                startWelcomeAnimation(true, false);
            }
        });
        logInTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same slide with loginViewVisible=true, so the login layout is shown and the link
                // to registration appears under it.
                startWelcomeAnimation(true, true);
            }
        });
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // animate=false plays only the slide back to the welcome view; no form slide
                // follows.
                startWelcomeAnimation(false, false);
            }
        });

        logInLayout = (LinearLayout) findViewById(R.id.logInLayout);
        // Login fields are looked up inside logInLayout, while the login image is found on the
        // whole activity.
        emailOrPseudoEdt = (EditText) logInLayout.findViewById(R.id.emailOrPseudo);
        loginPasswordEdt = (EditText) logInLayout.findViewById(R.id.pwdEdt);
        loginTogglePwdImg = (ImageView) logInLayout.findViewById(R.id.hide_show_pwd);
        TextView forgetPwdTv = (TextView) logInLayout.findViewById(R.id.forgetPwdTv);
        loginImg = (ImageView) findViewById(R.id.loginImg);
        // Starts with the inactive image; the two watchers below switch it to login_button_1 once
        // both fields hold text.
        loginImg.setBackgroundResource(R.drawable.login_button_0);

        emailOrPseudoEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The email or nickname counts any character, while the password must hold
                // non-blank text, so a password of three spaces keeps the inactive image.
                if (s.length() != 0 && loginPasswordEdt.getText().toString().trim().length() != 0) {
                    loginImg.setBackgroundResource(R.drawable.login_button_1);
                } else {
                    loginImg.setBackgroundResource(R.drawable.login_button_0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        loginPasswordEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Mirror of the email watcher: here the password counts any character and the
                // email or nickname must be non-blank.
                if (s.length() != 0 && emailOrPseudoEdt.getText().toString().trim().length() != 0) {
                    loginImg.setBackgroundResource(R.drawable.login_button_1);
                } else {
                    loginImg.setBackgroundResource(R.drawable.login_button_0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Once both fields hold text the button blinks (pendingFlag starts it once), and the
        // password toggle shows only while there is a password.
        emailOrPseudoEdt.addTextChangedListener(new LoginFieldsTextWatcher(this));
        loginPasswordEdt.addTextChangedListener(new LoginPasswordTextWatcher(this));

        loginPasswordEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Runs the login image's listener, so the empty-field checks in onLoginClicked
                    // still apply to the keyboard action.
                    loginImg.callOnClick();
                }

                // Have to return false to close the Soft Keyboard after pressing the DONE button
                return false;
            }
        });

        loginTogglePwdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLoginPasswordVisibility();
            }
        });

        forgetPwdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the corresponding activity
                Intent i = new Intent(AccountAuthenticationAnimatedActivity.this, ForgetYourPasswordActivity.class);
                startActivity(i);
            }
        });

        loginImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });

        // Shown under the login form, it opens the register form, like the signInTv button.
        dontHaveAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInTv.callOnClick();
            }
        });

        registerLayout = (LinearLayout) findViewById(R.id.registerLayout);

        TextView helpTv = (TextView) registerLayout.findViewById(R.id.helpTv);
        helpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch the corresponding activity
                final Intent i = new Intent(AccountAuthenticationAnimatedActivity.this, HelpWithTokenUpdateActivity.class);
                startActivity(i);
            }
        });

        registerEmailEdt = (com.rey.material.widget.EditText) this.registerLayout.findViewById(R.id.registerEmailEdt);
        // Emails from AccountNativeController fill the email field's autocomplete list, and the
        // dropdown is closed right after being attached so it does not start open.
        List<String> emailsList = AccountNativeController.getAccountEmails();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emailsList);
        registerEmailEdt.setAdapter(adapter);
        registerEmailEdt.dismissDropDown();
        registerEmailImg = (ImageView) this.registerLayout.findViewById(R.id.registerEmailImg);
        registerNicknameEdt = (com.rey.material.widget.EditText) this.registerLayout.findViewById(R.id.registerNicknameEdt);
        registerNicknameImg = (ImageView) this.registerLayout.findViewById(R.id.registerNicknameImg);
        pseudoErrorImg = (ImageView) this.registerLayout.findViewById(R.id.pseudoErrorImg);
        registerPwdEdt = (com.rey.material.widget.EditText) this.registerLayout.findViewById(R.id.registerpwdEdt);
        registerPwdImg = (ImageView) this.registerLayout.findViewById(R.id.registerpwdImg);
        registerHideShowPwdImg = (ImageView) this.registerLayout.findViewById(R.id.registerHideShowPwd);
        passwordStrengthLayout = this.registerLayout.findViewById(R.id.passwordStrengthLayout);
        passwordStrengthTv = (TextView) this.registerLayout.findViewById(R.id.passwordStrengthTv);
        passwordStrengthIndicator = this.registerLayout.findViewById(R.id.passwordStrengthIndicator);
        registerRepeatPwdEdt = (com.rey.material.widget.EditText) this.registerLayout.findViewById(R.id.registerRepeatPwdEdt);
        registerRepeatPwdImg = (ImageView) this.registerLayout.findViewById(R.id.registerRepeatPwdImg);
        registerHideShowRepeatPwdImg = (ImageView) this.registerLayout.findViewById(R.id.registerHideShowRepeatPwd);
        registerQuestionSpinner = (Spinner) this.registerLayout.findViewById(R.id.registerQuestionSpinner);
        registerQuestionImg = (ImageView) this.registerLayout.findViewById(R.id.registerQuestionImg);
        registerResponseEdt = (com.rey.material.widget.EditText) this.registerLayout.findViewById(R.id.registerResponseEdt);
        registerResponseImg = (ImageView) this.registerLayout.findViewById(R.id.registerResponseImg);

        responseLayout = this.registerLayout.findViewById(R.id.responseLayout);
        // Hidden until a real secret question is selected; the spinner listener below shows and
        // hides it.
        responseLayout.setVisibility(View.GONE);

        createNewLayout = this.registerLayout.findViewById(R.id.createNewLayout);

        registerEmailEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    registerEmailImg.setImageResource(R.drawable.ic_register_email);
                    registerEmailEdt.setError(getResources().getString(R.string.edittext_validate_email_address));
                } else {
                    registerEmailImg.setImageResource(R.drawable.ic_username_ok);
                    registerEmailEdt.setError((CharSequence) null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Closes the dropdown that NicknameCheckTask later fills with alternatives when a nickname
        // is taken.
        registerNicknameEdt.dismissDropDown();

        registerNicknameEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Format is checked locally on every change; availability is asked of the backend
                // only when focus leaves the field.
                updateNicknameState(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerNicknameEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                         @Override
                                                         public void onFocusChange(View v, boolean hasFocus){
                                                             // On losing focus a well-formed nickname starts a
                                                             // backend check; a malformed one sends no request
                                                             // and keeps its format error.
                                                             if(!hasFocus){

                                                                 CharSequence accountNickname = registerNicknameEdt.getText();
                                                                 if (isValidNickname(accountNickname)) {
                                                                     checkNicknameAvailability(accountNickname.toString());
                                                                 }
                                                             }
                                                         }
                                                     }
        );

        registerPwdEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strength is recomputed from the whole password on every change.
                updatePasswordStrength();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerHideShowPwdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRegisterPasswordVisibility();
            }
        });

        registerRepeatPwdEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The ok icon needs both passwords non-empty and equal; a mismatch only resets the
                // icon, and the error text is set by the create button.
                if (passwordsMatch()) {
                    registerRepeatPwdImg
                            .setImageResource(R.drawable.ic_username_ok);
                    registerRepeatPwdEdt.setError((CharSequence) null);
                } else {
                    registerRepeatPwdImg
                            .setImageResource(R.drawable.ic_register_password);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        registerHideShowRepeatPwdImg
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleRepeatPasswordVisibility();
                    }
                });

        String[] registerQuestionSpinnerItems = getResources().getStringArray(R.array.secret_question_array);

        // The first entry stands for "no secret question"
        String[] combined = new String[registerQuestionSpinnerItems.length + 1];
        // Copies the resource questions into slots 1 to n, leaving slot 0 for the none entry:
        // three questions give a four-entry array with the none text first.
        System.arraycopy(registerQuestionSpinnerItems, 0, combined, 1, registerQuestionSpinnerItems.length);
        combined[0] = getResources().getString(R.string.secret_question_none);

        // Position 0 cannot be chosen from the dropdown, so it serves as a hint and as the none
        // state; positions 1 and up are selectable.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, combined) {
            @Override
            public boolean isEnabled(int position) {
                // Disable the first item from Spinner
                // First item will be use for hint
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Colors are set on every call because dropdown rows are recycled through
                // convertView; a row reused from position 0 would otherwise stay gray.
                View mView = super.getDropDownView(position, convertView, parent);
                TextView mTextView = (TextView) mView;
                if (position == 0) {
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mView;
            }
        };

        // This row layout applies to the open dropdown only; the closed spinner keeps the layout
        // given to the constructor.
        dataAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);

        registerQuestionSpinner.setAdapter(dataAdapter);

        registerQuestionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                // Position 0 clears the question and hides the answer field; any other position
                // stores that entry's text, which buildUserAccount sends with the answer.
                if (position != 0) {
                    registerQuestionImg.setImageResource(R.drawable.element_success_white);

                    secretQuestion = combined[position];
                    responseLayout.setVisibility(View.VISIBLE);
                } else {
                    secretQuestion = null;
                    registerQuestionImg.setImageResource(R.drawable.element_help_white);
                    responseLayout.setVisibility(View.GONE);
                }
            }
        });

        registerResponseEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-blank text shows the success icon; the answer is not part of
                // validateRegisterFields, so an empty answer does not stop creation.
                if (s.toString().trim().length() > 0) {
                    registerResponseImg
                            .setImageResource(R.drawable.element_success_white);
                } else {
                    registerResponseImg
                            .setImageResource(R.drawable.element_help_white);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: an empty field stops first with its own error, then a
                // password mismatch sets the repeat field's error, and only then is the account
                // created.
                if (!validateRegisterFields()) {
                    return;
                }

                if (!passwordsMatch()) {
                    registerRepeatPwdImg.setImageResource(R.drawable.ic_register_password);
                    registerRepeatPwdEdt.setError(getResources().getString(R.string.edittext_validate_password_same));
                    return;
                }

                createAccount();
            }
        });

        // A device in the lost state skips the welcome choice and slides straight to the login
        // form.
        if(DeviceManager.isLostState()) {
            startWelcomeAnimation(true, true);
        }

    }

    /**
     * Each time the activity comes to the foreground, credentials saved by saveLocalCredentials
     * under the same document id are replayed as a silent login; the progress dialog still
     * appears, since tryToLogin shows it first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final Map<String, Object> doc = DatabaseManager.getInstance().getDatabase().getExistingLocalDocument(LocalCredentials.getDocumentId());
        // A null document means nothing has been saved, and no login is attempted.
        if(doc != null){
            final LocalCredentials lc = new LocalCredentials(doc);
            // Both the main email and the password must be stored; a document missing either is
            // ignored.
            if(lc.getMainEmail() != null && lc.getPassword() != null){
                tryToLogin(lc.getMainEmail(), lc.getPassword(), true);
            }
        }
    }

    /**
     * Runs the nickname check off the UI thread and maps the backend answer to null (no response),
     * true (free) or false (taken, with suggestions); onPostExecute turns that into field state on
     * the UI thread.
     */
    private final class NicknameCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set in doInBackground only for a taken nickname and read in onPostExecute, which runs
         * after doInBackground returns.
         */
        List<String> suggestions;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final String... params) {
            String nickname = params[0];

            /**
             * CHECK IF NICKNAME IS AVAILABLE
             */
            CheckNameResponse checkNameResponse = BackendClient.getInstance().checkName(nickname);
            // A null response gives a null result, distinct from false, so onPostExecute can tell
            // a missing answer from a taken nickname.
            if(checkNameResponse == null){
                return null;
            } else if (checkNameResponse.isAvailable()) {
                return true;
            } else{
                suggestions = checkNameResponse.getSuggestions();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean nicknameAvailable) {

            // A missing answer marks the nickname available without touching the error icon or the
            // field's state.
            if(nicknameAvailable == null){
                AccountAuthenticationAnimatedActivity.this.nicknameAvailable = true;
            } else if (nicknameAvailable) {
                // A free nickname hides the error icon through setPseudoErrorVisible(false), which
                // also re-runs the format check.
                AccountAuthenticationAnimatedActivity.this.nicknameAvailable = true;
                setPseudoErrorVisible(false);
            } else {
                AccountAuthenticationAnimatedActivity.this.nicknameAvailable = false;
                // The suggestions replace the nickname field's dropdown so one can be picked; the
                // error icon and a toast report that the name is taken.
                AccountAuthenticationAnimatedActivity.this.nicknameSuggestions = suggestions;

                final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        AccountAuthenticationAnimatedActivity.this, android.R.layout.simple_list_item_1, suggestions);
                AccountAuthenticationAnimatedActivity.this.registerNicknameEdt.setAdapter(adapter);

                setPseudoErrorVisible(true);

                showToast(AccountAuthenticationAnimatedActivity.this.getResources().getString(R.string.account__nickname_taken));
            }
        }
    }

    /**
     * A new task is built per call because an AsyncTask instance can run only once; overlapping
     * checks each write nicknameAvailable when they finish, so the last to finish decides.
     */
    final void checkNicknameAvailability(String nickname) {
        new NicknameCheckTask().execute(nickname);
    }

    /**
     * Showing the error icon makes a tap on it act as a tap on the nickname field; hiding it
     * re-runs the format check so icon and error match the current text.
     */
    private void setPseudoErrorVisible(boolean visible) {
        if (visible) {
            pseudoErrorImg.setVisibility(View.VISIBLE);
            pseudoErrorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerNicknameEdt.callOnClick();
                }
            });
        } else {
            pseudoErrorImg.setVisibility(View.GONE);
            updateNicknameState(registerNicknameEdt.getText());
        }
    }

    /**
     * Valid text gets the active icon and no error; anything else, empty text included, gets the
     * plain icon and the not-valid error.
     */
    private void updateNicknameState(final CharSequence s){
        if (isValidNickname(s)) {
            registerNicknameImg.setImageResource(R.drawable.ic_register_nickname_active);
            registerNicknameEdt.setError((CharSequence) null);
        } else {
            registerNicknameImg.setImageResource(R.drawable.ic_register_nickname);
            registerNicknameEdt.setError(getResources().getString(R.string.nickname_not_valid));
        }
    }

    private boolean isValidNickname(final CharSequence s) {
        return nicknamePattern.matcher(s).matches();
    }

    // Vertical distance the animated layout is slid down to show the login or register form
    int animationOffset = 0;

    /**
     * Slides animatedLayout from animationOffset back to its resting place over one second. The
     * first time the offset is 0, so nothing moves, but the listener still shows the welcome view
     * and, with animate true, chains the form slide. Later calls start from the offset left by
     * startVisibleLayoutAnimation, so the layout moves up from where the form slide ended.
     */
    final void startWelcomeAnimation(final boolean animate, final boolean loginViewVisible) {
        TranslateAnimation animatedLayoutAnimation = new TranslateAnimation(0, 0,
                animationOffset, 0);

        animatedLayoutAnimation.setDuration(1000);
        animatedLayoutAnimation
                .setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Runs at the start of every welcome slide, including the zero-distance
                        // first one, so the welcome view is shown and the back arrow and link are
                        // hidden before any form slide.
                        showWelcomeLayout();

                        // The layout fills its parent again for the welcome view, whatever height
                        // it had before.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animatedLayout.getLayoutParams();
                        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        animatedLayout.setLayoutParams(layoutParams);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the forward transitions chain the second slide; the back arrow
                        // passes false and stays on the welcome view.
                        if (animate) {
                            startVisibleLayoutAnimation(loginViewVisible);
                        }
                    }
                });
        animatedLayout.startAnimation(animatedLayoutAnimation);

    }

    private void showWelcomeLayout() {
        welcomeLayout.setVisibility(View.VISIBLE);
        backImg.setVisibility(View.GONE);
        dontHaveAccountLayout.setVisibility(View.GONE);
    }

    /**
     * The offset is the layout's current height minus the authentication_visible_bottom dimension:
     * a 1200 px layout with a 300 px dimension slides 900 px down. The value is kept in
     * animationOffset so the next welcome slide starts from that same spot.
     */
    private void startVisibleLayoutAnimation(final boolean loginViewVisible) {
        animationOffset = animatedLayout
                .getHeight()
                - (int) getResources()
                .getDimension(
                        R.dimen.authentication_visible_bottom);

        TranslateAnimation visibleLayoutAnimation = new TranslateAnimation(
                0, 0, 0, animationOffset);
        visibleLayoutAnimation.setDuration(1000);
        visibleLayoutAnimation
                .setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The welcome view is hidden first; loginViewVisible picks which form
                        // becomes visible, and the other is set GONE so only one remains shown.
                        hideWelcomeLayout(loginViewVisible);

                        if (!loginViewVisible) {
                            logInLayout
                                    .setVisibility(View.GONE);
                            registerLayout
                                    .setVisibility(View.VISIBLE);
                        } else {
                            logInLayout
                                    .setVisibility(View.VISIBLE);
                            registerLayout
                                    .setVisibility(View.GONE);
                        }
                    }
                });
        animatedLayout
                .startAnimation(visibleLayoutAnimation);
    }

    /**
     * INVISIBLE rather than GONE keeps the welcome view's space in the layout. The registration
     * link is shown only with the login form and is hidden again by showWelcomeLayout.
     */
    private void hideWelcomeLayout(boolean showDontHaveAccount) {
        welcomeLayout.setVisibility(View.INVISIBLE);
        backImg.setVisibility(View.VISIBLE);
        if (showDontHaveAccount) {
            dontHaveAccountLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both fields must be non-empty, spaces included; otherwise a toast asks for the missing value
     * and no login starts.
     */
    private void onLoginClicked() {
        if (emailOrPseudoEdt.getText().length() > 0 && loginPasswordEdt.getText().length() > 0) {
            tryToLogin(emailOrPseudoEdt.getText().toString(), loginPasswordEdt.getText().toString(), false);
        } else {
            showToast(getResources().getString(R.string.account_login_email_or_password_missing));
        }
    }

    /**
     * Swaps between a masked password input type and plain text, then moves the cursor to the end
     * of the text so typing continues there. The flag is flipped last, after it has chosen the
     * branch.
     */
    private void toggleLoginPasswordVisibility() {
        if (loginPwdVisible) {
            loginTogglePwdImg.setImageResource(R.drawable.icon_show_password);
            loginPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            loginTogglePwdImg.setImageResource(R.drawable.icon_hide_password);
            loginPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        loginPasswordEdt.setSelection(loginPasswordEdt.getText().toString().length());
        loginPwdVisible = !loginPwdVisible;
    }

    /**
     * Same swap as the login toggle, for the registration password field.
     */
    private void toggleRegisterPasswordVisibility() {
        if (registerPwdVisible) {
            registerHideShowPwdImg.setImageResource(R.drawable.icon_show_password);
            registerPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            registerPwdEdt.setSelection(registerPwdEdt.getText().toString().length());
        } else {
            registerHideShowPwdImg.setImageResource(R.drawable.icon_hide_password);
            registerPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT);
            registerPwdEdt.setSelection(registerPwdEdt.getText().toString().length());
        }
        registerPwdVisible = !registerPwdVisible;
    }

    /**
     * Same swap for the repeat field, with its own flag so each field keeps its own masked or
     * plain state.
     */
    private void toggleRepeatPasswordVisibility() {
        if (registerRepeatPwdVisible) {
            registerHideShowRepeatPwdImg.setImageResource(R.drawable.icon_show_password);
            registerRepeatPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            registerRepeatPwdEdt.setSelection(registerRepeatPwdEdt.getText().toString().length());
        } else {
            registerHideShowRepeatPwdImg.setImageResource(R.drawable.icon_hide_password);
            registerRepeatPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT);
            registerRepeatPwdEdt.setSelection(registerRepeatPwdEdt.getText().toString().length());
        }
        registerRepeatPwdVisible = !registerRepeatPwdVisible;
    }

    /**
     * UiHelper computes the strength from the current password and updates the layout, indicator
     * and label passed in.
     */
    private void updatePasswordStrength() {
        UiHelper.applyPasswordStrength(getResources(), registerPwdEdt.getText().toString(), passwordStrengthLayout,
                passwordStrengthIndicator, passwordStrengthTv);
    }

    /**
     * Empty fields never match: two empty strings give false, while abc and abc give true. The
     * comparison is exact, so case and spaces count.
     */
    final boolean passwordsMatch() {
        String password = registerPwdEdt.getText().toString();
        String repeatedPassword = registerRepeatPwdEdt.getText().toString();
        return password.length() > 0 && repeatedPassword.length() > 0 && password.equals(repeatedPassword);
    }

    /**
     * Only emptiness is checked, field by field in form order; the first empty field gets the
     * missing-field error and the rest are not examined. Formats are left to the per-field
     * watchers.
     */
    private boolean validateRegisterFields() {
        boolean valid = false;
        if (registerEmailEdt.getText().length() == 0) {
            registerEmailEdt.setError(getResources().getString(R.string.account__missing_field));
        } else if (registerNicknameEdt.getText().length() == 0) {
            registerNicknameEdt.setError(getResources().getString(R.string.account__missing_field));
        } else if (registerPwdEdt.getText().length() == 0) {
            registerPwdEdt.setError(getResources().getString(R.string.account__missing_field));
        } else if (registerRepeatPwdEdt.getText().length() == 0) {
            registerRepeatPwdEdt.setError(getResources().getString(R.string.account__missing_field));
        } else {
            valid = true;
        }
        return valid;
    }

    final UserAccount buildUserAccount() {
        UserAccount account = UserAccount.create();
        String email = registerEmailEdt.getText().toString().trim().toLowerCase();
        String nickname = registerNicknameEdt.getText().toString().trim();
        account.setMainEmail(email);
        account.setNickname(nickname);
        account.setPseudo(nickname);
        account.setPassword(registerPwdEdt.getText().toString());
        List<UserAccount.SecretQuestion> secretQuestions = account.getSecretQuestions();
        if (secretQuestion != null) {
            secretQuestions.add(new UserAccount.SecretQuestion(secretQuestion, registerResponseEdt.getText().toString(), 0));
        }
        account.setSecretQuestions(secretQuestions);
        return account;
    }

    private void createAccount() {
        // Builds and registers the account in the background, then reports the result in a dialog.
        new CreateAccountTask(this).execute();
    }

    /**
     * Opens StartActivity, finishes this activity so it leaves the back stack, then starts the
     * sync service.
     */
    final void openStartActivity() {
        startActivity(new Intent().setClass(this, StartActivity.class));
        finish();
        SyncFacade.startSyncService();
    }

    /**
     * Shows the progress dialog, then starts two tasks that share one semaphore and one result
     * slot: a BackgroundTask that calls the backend login, and LoginTask, which receives the
     * credentials, both shared objects and the silent flag.
     */
    private void tryToLogin(final String username, final String password, final boolean silent) {

        /**
         * Try to login with given params. This must be done in background since this operation could take some time.
         */
        showProgressDialog();

        LOG.info("tryToLogin called");

        // A one-permit semaphore orders the backend login below after the device-found step of the
        // login task ($19), which releases it, and lets that task wait for the backend login's
        // result when the device must be registered. The calling thread takes the only permit
        // first, so the backend login blocks at its own acquire until the login task releases it.
        Semaphore semaphore = new Semaphore(1);
        // This is a one-element array so the tasks can write and read the result. It stays null
        // when the login throws.
        LoginBackendResponse[] response = {null};
        try {
            // The permit is fresh, so this acquire on the calling thread returns at once.
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOG.error(e.getMessage());
        }

        new BackgroundTask(){
            @Override
            public void run() {
                try {
                    // This blocks until the login task below releases the permit taken on the
                    // calling thread. Only then does the backend call run.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    LOG.error(e.getMessage());
                }
                try {
                    // The result goes into the shared slot, where the login task reads it, rather
                    // than being returned.
                    response[0] = BackendClient.getInstance().login(username, password, false);
                }catch (BackendException e){
                    LOG.error(e.getMessage(), e);
                    // On any exception response[0] stays null. The finally block still releases
                    // the permit, so a waiting login task wakes and reports a failure.
                    return;
                }catch (Exception e){
                    LOG.error(e.getMessage(), e);
                    return;
                } finally {
                    // This release must run on every path, including the early returns above.
                    // Without it a waiting login task would wait forever and the progress dialog
                    // would never close.
                    semaphore.release();
                }
            }
        }.execute();

        // Started after the backend task, yet the semaphore, not the start order, decides when the
        // backend call runs.
        new LoginTask(this, username, password, semaphore, response, silent).execute();
    }

    /**
     * Creates one non-cancelable dialog on first use, so neither the back key nor an outside tap
     * closes it during a login, and shows it only when it is not already showing, so repeated
     * logins do not stack dialogs. Any exception is logged rather than thrown.
     */
    final void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.please_wait));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing when no dialog was created or it is already hidden; exceptions are logged
     * rather than thrown.
     */
    final void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Posts the dismissal to the UI thread, so a background thread can close the dialog.
     */
    private void dismissProgressDialogOnUiThread() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Long toast; any exception while building or showing it is logged rather than thrown.
     */
    final void showToast(String message) {
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns AccountFacade's result; an ApiException is logged and reported as false, while other
     * exceptions reach the caller.
     */
    static boolean registerAccount(final UserAccount account) {
        try {
            return AccountFacade.saveAccount(account);
        } catch (ApiException ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Writes the account's credentials to the local document that onResume reads, so later resumes
     * replay them as a silent login. A failed write is only logged.
     */
    static void saveLocalCredentials(UserAccount account) {
        try {
            DatabaseManager.getInstance().getDatabase()
                    .putLocalDocument(LocalCredentials.getDocumentId(), LocalCredentials.create(account));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * This and the next three dialogs share the login-failed title and differ only in their
     * message.
     */
    final void showDeviceDeclaredWithAnotherAccountDialog() {
        showDialog(getResources().getString(R.string.account_login_failed),
                getResources().getString(R.string.account_login_device_declared_with_another_account_msg), null);
    }

    final void showCantDeclareDeviceDialog() {
        showDialog(getResources().getString(R.string.account_login_failed),
                getResources().getString(R.string.account__cant_declare_device_found), null);
    }

    final void showFailRegisterDeviceDialog() {
        showDialog(getResources().getString(R.string.account_login_failed),
                getResources().getString(R.string.account__fail_register_device), null);
    }

    final void showUnknownErrorDialog() {
        showDialog(getResources().getString(R.string.account_login_failed),
                getResources().getString(R.string.account__error_unknown), null);
    }

    /**
     * With a null listener the OK button just dismisses the dialog. Exceptions while building or
     * showing it are logged.
     */
    final void showDialog(String title, String message, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.dialog_ok),listener);
            builder.show();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
