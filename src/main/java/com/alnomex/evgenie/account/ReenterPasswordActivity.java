/*
 * Lets the user re-enter the account password, checks it against the backend off the main thread,
 * and stores it as the PIN when the login succeeds. onCreate wires three views that share state
 * through the passwordVisible and animationStarted flags. The password field's watcher shows the
 * visibility toggle and starts the login-button animation. The toggle switches masking, and the
 * login button launches an AsyncTask whose result picks a success or failure dialog. A success
 * also starts the sync service.
 */
package com.alnomex.evgenie.account;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.BackendException;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.sync.SyncFacade;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReenterPasswordActivity extends EvAppCompatActivity {
	static final Logger logger = LoggerFactory.getLogger(ReenterPasswordActivity.class);

	EditText passwordEdit;
	ImageView hideShowPwdView;
	ImageView loginButton;
	/**
	 * False means the field is treated as masked, so the first tap on the toggle reveals the text.
	 */
	boolean passwordVisible;
	/**
	 * Ensures the animation is started once when the field goes from empty to non-empty rather
	 * than on every keystroke. It is reset when the field is emptied.
	 */
	boolean animationStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reenter_password_activity);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// Any exception from the action-bar setup is swallowed, so the rest of onCreate still
		// runs.
		try {
			assert actionBar != null;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			actionBar.setTitle(R.string.back);
			actionBar.setSubtitle("");
		} catch (Exception e) {
			// ignored
		}
		// Tapping the toolbar title closes the screen, the same as the Up button.
		TextView titleView = UiHelper.getToolbarTitleView(toolbar);
		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ReenterPasswordActivity.this.finish();
				}
			});
		}

		try {
			// init Password input
			passwordEdit = (EditText) findViewById(R.id.pwdEdt);
			// The watcher uses hideShowPwdView and loginButton, which are only assigned further
			// down in onCreate. This works because text changes arrive after onCreate has
			// finished.
			passwordEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					try {
						if (passwordEdit.getText().length() > 0) {
							hideShowPwdView.setVisibility(View.VISIBLE);
						} else {
							hideShowPwdView.setVisibility(View.GONE);
						}
						if (passwordEdit.getText().length() > 0) {
							// For example, typing "a" starts the animation and sets the flag, and
							// typing "b" skips this branch. Clearing the field restores the static
							// background and resets the flag, so the next character restarts the
							// animation.
							if (!animationStarted) {
								loginButton.setBackgroundResource(R.drawable.login_animation_bg);
								// The cast expects login_animation_bg to inflate as an
								// AnimationDrawable. A ClassCastException is caught and logged
								// below.
								AnimationDrawable drawable = (AnimationDrawable) loginButton.getBackground();
								drawable.start();
								animationStarted = true;
							}
						} else {
							loginButton.setBackgroundResource(R.drawable.login_button_0);
							animationStarted = false;
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		try {
			// init show/hide password toggle
			hideShowPwdView = (ImageView) findViewById(R.id.hide_show_pwd);
			hideShowPwdView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					try {
						if (passwordVisible) {
							hideShowPwdView.setImageResource(R.drawable.icon_show_password);
							// The password variation shows the text masked and plain text input shows it as typed;
							// the caret is moved to the end afterwards because changing the input
							// type resets the selection.
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							// Changing the input type resets the cursor, so it is moved back to
							// the end of the text.
							passwordEdit.setSelection(passwordEdit.getText().toString().length());
						} else {
							hideShowPwdView.setImageResource(R.drawable.icon_hide_password);
							passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT);
							passwordEdit.setSelection(passwordEdit.getText().toString().length());
						}
						// Flipped only after the icon and input type are updated, so the flag
						// always describes the current display.
						passwordVisible = !passwordVisible;
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		try {
			// init Login button
			loginButton = (ImageView) findViewById(R.id.loginImg);
			loginButton.setBackgroundResource(R.drawable.login_button_0);
			loginButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The text is read on the UI thread and handed to the task as its parameter,
					// because the background thread must not touch the view.
					String password = passwordEdit.getText().toString();

					// The backend login runs in doInBackground, off the main thread. onPostExecute
					// then gets the result back on the UI thread to show a dialog.
					new AsyncTask<String, Void, Boolean>() {
						public String password;

						@Override
						protected Boolean doInBackground(String... params) {
							password = params[0];
							Boolean result = Boolean.FALSE;
							try {
								result = Boolean.valueOf(verifyPassword(password));
								// The PIN is saved only after the backend accepts the password.
								// Any exception, including one from setPin, turns the result into
								// false.
								if (result) {
									AccountFacade.setPin(password);
								}
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
								result = Boolean.FALSE;
							}
							return result;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							try {
								// doInBackground always returns a non-null Boolean, so unboxing
								// here is safe from null.
								if (result.booleanValue()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(ReenterPasswordActivity.this);
									builder.setTitle(getResources().getString(R.string.success));
									builder.setMessage(getResources().getString(R.string.password_changed_successfully));
									builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Only the success dialog closes the activity. The
											// failure dialog just dismisses itself, leaving the
											// screen open for another try.
											ReenterPasswordActivity.this.finish();
										}
									});
									builder.create().show();

									// Sync is started as soon as the dialog is shown, without
									// waiting for the user to press OK.
									SyncFacade.startSyncService();
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(ReenterPasswordActivity.this);
									builder.setTitle(getResources().getString(R.string.fail));
									builder.setMessage(getResources().getString(R.string.fail_change_password));
									builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.create().show();
								}
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}

					}.execute(password);
				}
			});
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Logs in with the stored login name and the candidate password, treating any non-null
	 * response as a match. A BackendException is logged and yields false, while other exceptions
	 * propagate to the catch in doInBackground.
	 */
	private static boolean verifyPassword(String password) {
		boolean success = false;
		try {
			return BackendClient.getInstance().login(AccountFacade.getLoginName(), password, false) != null;
		} catch (BackendException e) {
			logger.error(e.getMessage(), e);
		}
		return success;
	}
}
