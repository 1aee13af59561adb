/*
 * Shows a screen for setting a new account password and editing the account's secret questions.
 * Watchers on the two password fields compare them on every keystroke, and the set button is
 * enabled only when the confirmation matches a non-empty password. Pressing the button saves at
 * once if the application is already unlocked. Otherwise it asks for authentication through
 * ProtectedAction, then saves in an AsyncTask behind a progress dialog and unlocks the application
 * on success. Secret questions are rows in a container: each row is either a spinner of preset
 * questions or a free-text field, and collectSecretQuestions reads them back to keep unsaved rows
 * across recreation.
 */
package com.alnomex.evgenie.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.Spinner;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.model.UserAccount.SecretQuestion;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for setting the account password and editing the secret questions.
 */
public class AccountPasswordFragment extends Fragment
{
    /**
     * Static so the static saveNewPassword can log through it as well as the instance callbacks.
     */
    static final Logger log = LoggerFactory.getLogger(AccountPasswordFragment.class);
    /**
     * Host activity, cast in onCreateView; any other host type fails that cast. Used as the dialog
     * context, as the source of the stored account, and to record edits through markChanged.
     */
    AccountNativeActivity activity;
    /**
     * Created on the first authenticated save and reused on later saves; shown in onPreExecute and
     * dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    EditText passwordEdit;
    EditText confirmPasswordEdit;
    View passwordStrengthLayout;
    TextView passwordStrengthText;
    View passwordStrengthIndicator;
    /**
     * Holds one inflated row per secret question; the order of its children sets the indices that
     * collectSecretQuestions assigns.
     */
    private LinearLayout secretQuestionsContainer;
    /**
     * After creation, only updateConfirmState changes whether this button is enabled.
     */
    private Button setPasswordButton;
    private View rootView;

    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, @Nullable
    final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Not attached here, because the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.account_password_fragment, container, false);

        activity = (AccountNativeActivity) getActivity();

        setPasswordButton = (Button) rootView.findViewById(R.id.setPasswordBtn);
        // Starts disabled because both password fields are empty at first.
        setPasswordButton.setEnabled(false);
        setPasswordButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v)
            {
                String newPassword = null;
                // When already unlocked, the new password is saved synchronously inside this click
                // handler, with no progress dialog.
                if (EvgenieApplication.getInstance().isUnlocked())
                {
                    newPassword = passwordEdit.getText().toString();
                    // saveNewPassword never returns null because it starts from false, so unboxing
                    // it here cannot fail.
                    if (saveNewPassword(newPassword))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.password_changed);
                        builder.setMessage(R.string.change_password_in_evgenie_preview_message);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                                {
                                    // The listener is empty because pressing a dialog button
                                    // already closes the dialog.
                                    public void onClick(DialogInterface param2DialogInterface, int param2Int) {}
                                });
                        builder.show();
                        Toast.makeText(activity, R.string.password_changed_successfully, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.cant_change_password_msg, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // When locked, the save runs only in onSuccess after authentication; cancel
                    // and failure do nothing, so the password stays unchanged in those cases.
                    ProtectedAction unlockAction = new ProtectedAction(AccountPasswordFragment.this.activity, new ProtectedAction.AuthenticatorCallback()
                    {
                        public void onCancel() {}

                        public void onFailure() {}

                        public void onSuccess()
                        {
                            // The text is read on the UI thread and captured, so the background
                            // worker never touches the view.
                            final String tempPassword = passwordEdit.getText().toString();
                            // Raw AsyncTask: the Boolean from saveNewPassword travels through
                            // doInBackground as a plain Object.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params)
                                {
                                    // Runs off the UI thread, so the backend request does not
                                    // block the screen.
                                    return saveNewPassword(tempPassword);
                                }

                                protected void onPostExecute(Object result)
                                {
                                    // Cast back to the Boolean that doInBackground returned; it is
                                    // never null.
                                    Boolean result1 = (Boolean) result;
                                    super.onPostExecute(result1);
                                    try
                                    {
                                        // The dialog may be null if onPreExecute failed, and
                                        // dismiss can throw once its window is gone; any error is
                                        // logged and the result is still handled.
                                        if (progressDialog != null && progressDialog.isShowing())
                                        {
                                            progressDialog.dismiss();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        log.error(e.getMessage(), e);
                                    }
                                    if (result1)
                                    {
                                        // Unlocks before the isAdded check, so a successful change
                                        // unlocks the application even when this screen is no
                                        // longer attached.
                                        EvgenieApplication.getInstance().unlock();
                                    }
                                    // A screen closed or recreated meanwhile has no activity left
                                    // to show the result on.
                                    if (!isAdded())
                                    {
                                        return;
                                    }
                                    if (result1)
                                    {
                                        // Uses getActivity rather than the cached activity field,
                                        // since isAdded has just confirmed that a live host
                                        // exists.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(AccountPasswordFragment.this.getResources().getString(R.string.success));
                                        builder.setMessage(AccountPasswordFragment.this.getResources().getString(R.string.password_changed_successfully));
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                    {
                                                        dialogInterface.dismiss();
                                                    }
                                                }
                                        );
                                        builder.create().show();
                                    }
                                    else
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(AccountPasswordFragment.this.getResources().getString(R.string.fail));
                                        builder.setMessage(AccountPasswordFragment.this.getResources().getString(R.string.fail_change_password));
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                    {
                                                        dialogInterface.dismiss();
                                                    }
                                                }
                                        );
                                        builder.create().show();
                                    }
                                }

                                // Runs on the UI thread before doInBackground, so the dialog
                                // appears before the save starts.
                                protected void onPreExecute()
                                {
                                    super.onPreExecute();
                                    try
                                    {
                                        // Built once and kept in the field, so repeated saves
                                        // reuse the same dialog.
                                        if (progressDialog == null)
                                        {
                                            progressDialog = new ProgressDialog(getActivity());
                                            // Neither the back key nor a touch outside can close
                                            // it, so it stays up until onPostExecute dismisses it.
                                            progressDialog.setCancelable(false);
                                            progressDialog.setCanceledOnTouchOutside(false);
                                            progressDialog.setMessage(getResources().getString(R.string.please_wait));
                                        }
                                        if (progressDialog != null && !progressDialog.isShowing())
                                        {
                                            progressDialog.show();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Any failure while building or showing the dialog is only
                                        // logged; the save still runs without a visible dialog.
                                        log.error(e.getMessage(), e);
                                    }
                                }
                            }.execute();
                        }
                    })
                    {
                        // Returns true without doing anything; the real work happens in the
                        // onSuccess callback above.
                        protected boolean performAction()
                        {
                            return true;
                        }
                    };
                    // Starts authentication; one of the three callbacks above runs when it ends.
                    unlockAction.requestUnlock();
                }

            }
        });
        passwordEdit = (EditText) rootView.findViewById(R.id.passwordEdt);
        passwordStrengthLayout = rootView.findViewById(R.id.passwordStrengthLayout);
        passwordStrengthText = (TextView) rootView.findViewById(R.id.passwordStrengthTv);
        passwordStrengthIndicator = rootView.findViewById(R.id.passwordStrengthIndicator);
        this.secretQuestionsContainer = (LinearLayout) rootView.findViewById(R.id.extraQuestionsContainer);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.confirmPasswordEdt);

        // Changing the first field can make or break the match with the confirmation, so this
        // watcher updates the strength display and also re-checks the match.
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The strength is recomputed from the whole current text, not from the changed
                // span.
                UiHelper.applyPasswordStrength(getResources(), passwordEdit.getText().toString(), passwordStrengthLayout, passwordStrengthIndicator, passwordStrengthText);

                String p1 = passwordEdit.getText().toString();
                String p2 = confirmPasswordEdit.getText().toString();
                // Example: p1 "abc" with p2 "" gives (false,false): no error, button disabled. p2
                // "abc" gives (false,true): button enabled. p2 "ab", or a non-empty p2 while p1 is
                // empty, gives (true,false): error shown, button disabled.
                if (p2.isEmpty()) {
                    updateConfirmState(false, false);
                } else if (!p1.isEmpty() && p1.equals(p2)) {
                    updateConfirmState(false, true);
                } else {
                    updateConfirmState(true, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Same three-case match check as the first field, without the strength update.
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String p1 = passwordEdit.getText().toString();
                String p2 = confirmPasswordEdit.getText().toString();
                if (p2.isEmpty()) {
                    updateConfirmState(false, false);
                } else if (!p1.isEmpty() && p1.equals(p2)) {
                    updateConfirmState(false, true);
                } else {
                    updateConfirmState(true, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        final RadioButton showPasswordRadioButton = (RadioButton) rootView.findViewById(R.id.yes_radioButton);
        final RadioButton hidePasswordRadioButton = (RadioButton) rootView.findViewById(R.id.no_radioButton);
        // Each option unchecks the other in code, and both password fields always switch input
        // type together.
        showPasswordRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                hidePasswordRadioButton.setChecked(false);
                // The visible-password variation shows the characters as typed.
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        });
        hidePasswordRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                showPasswordRadioButton.setChecked(false);
                // The password variation masks the characters again.
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });

        // A saved state takes priority, so rows edited but not yet saved survive recreation;
        // otherwise the questions stored on the account are used.
        List<UserAccount.SecretQuestion> secretQuestions = null;
        if (savedInstanceState != null)
        {
            // The key must match the one written in onSaveInstanceState.
            secretQuestions = (ArrayList<UserAccount.SecretQuestion>) savedInstanceState.getSerializable("com.alnomex.evgenie.account.KEY_SECRET_QUESTIONS");
        }
        // Cleared first so that rebuilding after recreation does not duplicate rows.
        this.secretQuestionsContainer.removeAllViews();
        if (secretQuestions == null)
        {
            secretQuestions = activity.getAccount().getSecretQuestions();
        }
        if (secretQuestions != null)
        {
            for (int i = 0; i < secretQuestions.size(); i++)
            {
                SecretQuestion questionToAdd =  secretQuestions.get(i);
                String question = secretQuestions.get(i).getQuestion();
                SecretQuestion matchingQuestion = null;
                // A question whose text equals one stored on the account becomes a free-text row;
                // any other becomes a spinner row. When the list came from the account itself,
                // each question finds itself here, so every stored question is shown as editable
                // text.
                for (SecretQuestion systemQuestion : activity.getAccount().getSecretQuestions())
                {
                    if(question.equals(systemQuestion.getQuestion()))
                    {
                        matchingQuestion = systemQuestion;
                        break;
                    }
                }
                this.addSecretQuestionRow(questionToAdd, matchingQuestion != null);
            }
        }

        Button addSecretQuestionButton = (Button) rootView.findViewById(R.id.addQuestionBtn);
        addSecretQuestionButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Rows can only be added while logged in; otherwise a toast is shown and nothing
                // changes.
                if (AccountFacade.isLoggedIn())
                {
                    activity.markChanged();
                    // A null question with false adds a spinner row with the placeholder selected.
                    addSecretQuestionRow(null, false);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.register_before_adding_additional_emails, Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Stored as an ArrayList, which is Serializable, so onCreateView can read it back under
        // the same key.
        bundle.putSerializable("com.alnomex.evgenie.account.KEY_SECRET_QUESTIONS", collectSecretQuestions());
    }

    /**
     * areDifferent shows the mismatch error and disables the button. Otherwise the error is
     * cleared and the button is enabled exactly when isValid is true.
     */
    private void updateConfirmState(boolean areDifferent, boolean isValid) {
        if (areDifferent)
        {
            setPasswordButton.setEnabled(false);
            confirmPasswordEdit.setError(getResources().getString(R.string.passwords_dont_match));
        }
        else
        {
            confirmPasswordEdit.setError(null);
            setPasswordButton.setEnabled(isValid);
        }
    }

    /**
     * Static and free of view state, so it can run on the AsyncTask worker. When logged in, the
     * backend change comes first and the local PIN is set only if the backend accepted it. When
     * not logged in, only the locally stored account is updated. Exceptions are logged, and the
     * method returns whatever result held when the exception was thrown.
     */
    private static Boolean saveNewPassword(String tempPassword)
    {
        Boolean result = false;
        try
        {
            if (AccountFacade.isLoggedIn())
            {
                result = BackendClient.getInstance().changePassword(tempPassword);
                if (result)
                {
                    AccountFacade.setPin(tempPassword);
                }
            }
            else
            {
                // The account is read through a static accessor, but the update goes through this
                // instance.
                UserAccountRepository couchBaseRepository = new UserAccountRepository();
                UserAccount userAccount = UserAccountRepository.getUserAccount();
                if (userAccount != null)
                {
                    userAccount.setPassword(tempPassword);
                    couchBaseRepository.updateUserAccount(userAccount);
                }
                // True even when no local account exists and nothing was written.
                result = true;
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Walks the rows in container order. A row with a visible text field uses the typed question.
     * A spinner row is kept only if its selection is past the placeholder at 0. Indices count only
     * kept rows: rows [text, spinner on placeholder, spinner on a question] produce indices 0 and
     * 1. Answers are taken as typed, even when empty.
     */
    final ArrayList<UserAccount.SecretQuestion> collectSecretQuestions()
    {
        ArrayList<UserAccount.SecretQuestion> secretQuestionsList = new ArrayList<>();
        if (this.secretQuestionsContainer.getChildCount() > 0)
        {
            int currentSecretQuestion = 0;
            for (int nextQuestionIndex = 0; nextQuestionIndex< this.secretQuestionsContainer.getChildCount(); ++nextQuestionIndex)
            {
                View questionView = this.secretQuestionsContainer.getChildAt(nextQuestionIndex);
                Spinner questionSpinner = (Spinner) questionView.findViewById(R.id.secretQuestionSpinner);
                com.rey.material.widget.EditText questionEditText = (com.rey.material.widget.EditText) questionView.findViewById(R.id.secretQuestionEdt);
                com.rey.material.widget.EditText answerEditText = (com.rey.material.widget.EditText) questionView.findViewById(R.id.secretAnswerEdt);

                // Visibility tells the two row kinds apart, because addSecretQuestionRow shows
                // exactly one of the question widgets.
                if (questionEditText.getVisibility() == View.VISIBLE)
                {
                    SecretQuestion secretQuestion = new SecretQuestion(currentSecretQuestion++);
                    secretQuestion.setQuestion(questionEditText.getText().toString());
                    secretQuestion.setResponse(answerEditText.getText().toString());
                    secretQuestionsList.add(secretQuestion);
                }
                else if (questionSpinner.getSelectedItemPosition() > 0)
                {
                    SecretQuestion secretQuestion = new SecretQuestion(currentSecretQuestion++);
                    secretQuestion.setQuestion( questionSpinner.getSelectedItem().toString());
                    secretQuestion.setResponse(answerEditText.getText().toString());
                    secretQuestionsList.add(secretQuestion);
                }

            }
        }

        return secretQuestionsList;
    }

    /**
     * Inflates one row, wires its remove, answer and show/hide controls, and appends it to the
     * container. useCustomQuestion true requires a non-null question, since its text is read
     * directly.
     */
    private void addSecretQuestionRow(final SecretQuestion secretQuestion, boolean useCustomQuestion)
    {
        // Inflated without a parent; the container supplies the layout parameters when addView is
        // called.
        final View questionContainerView = this.getActivity().getLayoutInflater().inflate(R.layout.account_data_fragment_extra_question_layout, null);
        ImageView removeImage = (ImageView) questionContainerView.findViewById(R.id.removeImg);
        Spinner questionSpinner = (Spinner) questionContainerView.findViewById(R.id.secretQuestionSpinner);
        final com.rey.material.widget.EditText answerEditText = (com.rey.material.widget.EditText) questionContainerView.findViewById(R.id.secretAnswerEdt);
        com.rey.material.widget.EditText questionEditText = (com.rey.material.widget.EditText) questionContainerView.findViewById(R.id.secretQuestionEdt);
        final ImageView hideShowImage = (ImageView) questionContainerView.findViewById(R.id.hideShowImg);

        removeImage.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v)
            {
                // Removal needs at least two rows, so the container is never left without a row.
                if (secretQuestionsContainer.getChildCount() >= 2)
                {
                    activity.markChanged();
                    secretQuestionsContainer.removeView(questionContainerView);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.should_have_at_least_one_secret_question, Toast.LENGTH_SHORT).show();
                }
            }
        });

        if (useCustomQuestion)
        {
            questionSpinner.setVisibility(View.GONE);
            questionEditText.setVisibility(View.VISIBLE);
            questionEditText.setText(secretQuestion.getQuestion());
        }
        else
        {
            questionSpinner.setVisibility(View.VISIBLE);
            questionEditText.setVisibility(View.GONE);

            // Builds the spinner entries from the preset array. A non-empty question not among the
            // presets is appended, and the placeholder is then put at index 0. Example: presets
            // [A,B] with question C gives [placeholder,A,B,C]; with question A it gives
            // [placeholder,A,B].
            String[] questionStrings = getResources().getStringArray(R.array.secret_question_array);
            String[] filledInquestionStrings = questionStrings;
            if (secretQuestion != null && secretQuestion.getQuestion() != null&& !"".equals(secretQuestion.getQuestion()))
            {
                boolean itsInTheRrray = false;

                for(String question : questionStrings)
                {
                    if (question.equals(secretQuestion.getQuestion()))
                    {
                        itsInTheRrray = true;
                        break;
                    }
                }

                if (!itsInTheRrray)
                {
                    filledInquestionStrings = new String[questionStrings.length + 1];
                    System.arraycopy(questionStrings, 0, filledInquestionStrings, 0, questionStrings.length);
                    filledInquestionStrings[filledInquestionStrings.length - 1] = secretQuestion.getQuestion();
                }
            }

            final String[] filledInquestionStringsFinal = new String[filledInquestionStrings.length + 1];
            System.arraycopy(filledInquestionStrings, 0, filledInquestionStringsFinal, 1, filledInquestionStrings.length);
            filledInquestionStringsFinal[0] =getResources().getString(R.string.select_secret_question);

            // Position 0 is the placeholder: isEnabled makes it unselectable in the drop-down and
            // getDropDownView draws it disabled.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_drop_down_item, filledInquestionStringsFinal) {
                @Override
                public boolean isEnabled(int position) {
                    return position != 0;
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    View view = convertView;
                    // Reuses the recycled row when one is passed in, and inflates a new one only
                    // when needed.
                    if (view == null)
                    {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.spinner_drop_down_item, parent, false);
                    }

                    // Get the TextView for this item
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    // Set the text of this item to the name of the item at the given position in the list
                    textView.setText(filledInquestionStringsFinal[position]);
                    // The text's enabled state follows isEnabled, so only the placeholder looks
                    // greyed out.
                    textView.setEnabled(isEnabled(position));

                    return view;
                }
            };
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            questionSpinner.setAdapter(spinnerArrayAdapter);

            // Searches the final adapter list for the question's text, which is present whenever
            // the text was non-empty because it was appended above. A null or unmatched text
            // leaves the spinner at its default position.
            if (secretQuestion != null)
            {
                int index = -1;
                if (secretQuestion != null)
                {
                    for (int i=0; i<spinnerArrayAdapter.getCount(); i++)
                    {
                        if (spinnerArrayAdapter.getItem(i).toString().equals(secretQuestion.getQuestion()))
                        {
                            index = i;
                            break;
                        }
                    }
                }
                if (index >= 0)
                {
                    questionSpinner.setSelection(index);
                }
            }
            // Registered only after setSelection has been called above; later choices mark the
            // activity as changed.
            questionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                public final void onItemSelected(Spinner parent, View view, int position, long id)
                {
                    activity.markChanged();
                }
            });
        }

        if (secretQuestion != null)
        {
            // Filled in before the watcher below is attached, so this prefill does not call
            // markChanged.
            answerEditText.setText(secretQuestion.getResponse());
        }

        // The show/hide control is made visible for every row, whichever question widget it uses.
        hideShowImage.setVisibility(View.VISIBLE);
        // Any edit to the answer marks the activity as changed.
        answerEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                activity.markChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        hideShowImage.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // Only an input type exactly equal to plain TYPE_CLASS_TEXT counts as shown, so a
                // click masks it. Any other type, including masked, switches to plain text.
                if (answerEditText.getInputType() == InputType.TYPE_CLASS_TEXT)
                {
                    hideShowImage.setImageResource(R.drawable.icon_show_password);
                    answerEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                else
                {
                    hideShowImage.setImageResource(R.drawable.icon_hide_password);
                    answerEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Moves the cursor to the end of the answer after the input type changes.
                int textLength = answerEditText.getText().toString().length();
                answerEditText.setSelection(textLength);
            }
        });

        // Added last, so rows stay in the order they were added; collectSecretQuestions numbers
        // them in that order.
        this.secretQuestionsContainer.addView(questionContainerView);
    }
}
