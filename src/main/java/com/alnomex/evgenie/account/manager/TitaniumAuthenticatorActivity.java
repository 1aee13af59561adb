/*
 * Shows the login form used by the app's account authenticator, prefilled with the known main
 * email or the ACCOUNT_NAME extra. Submit runs SignUpTask, which builds a result Intent in the
 * background. Back on the UI thread, a confirmed result goes to handleAuthResult, an unconfirmed
 * one opens AccountNativeActivity, and an error shows a toast. Sign-up opens AccountNativeActivity
 * for a result, and an OK result is handled the same way. handleAuthResult replaces the app's
 * accounts or only updates the PIN, then returns the extras to the AccountManager caller and
 * finishes.
 */
package com.alnomex.evgenie.account.manager;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.account.AccountNativeActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.model.UserMessage;
import com.alnomex.evgenie.model.BackendAuthenticationResult;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.UserAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TitaniumAuthenticatorActivity extends AccountAuthenticatorActivity {
	static final Logger logger = LoggerFactory.getLogger(TitaniumAuthenticatorActivity.class);

	/**
	 * Matches the sign-up activity's result in onActivityResult; other codes go to the superclass.
	 */
	private final int requestCode = 1;
	private final String tag = getClass().getSimpleName();

	private EditText	accountNameField;

	private AccountManager 	accountManager;
	/**
	 * Token type passed to setAuthToken: the AUTH_TYPE extra, or Cloud when that extra is absent.
	 */
	private String 			authType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_login);
		accountNameField = (EditText) findViewById(R.id.accountName);

		// A failure reading the stored account is logged and leaves the field empty, so the screen
		// still opens.
		try {
			UserAccount userAccount = AccountFacade.getAccount();
			if (userAccount != null && userAccount.getMainEmail() != null) {
				accountNameField.setText(userAccount.getMainEmail());
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		accountManager = AccountManager.get(getBaseContext());

		String accountName = getIntent().getStringExtra("ACCOUNT_NAME");
		authType = getIntent().getStringExtra("AUTH_TYPE");

		if (authType == null) {
			authType = "Cloud";
		}

		// An ACCOUNT_NAME extra overrides the prefilled email.
		if (accountName != null) {
			((TextView) findViewById(R.id.accountName)).setText(accountName);
		}

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final TextView accountPassword = (TextView) findViewById(R.id.accountPassword);
				final String password = accountPassword.getText().toString();
				final String emailaddress = accountNameField.getText().toString();
				String accountTypes = getIntent().getStringExtra("ACCOUNT_TYPE");
				SignUpTask signUpTask = new SignUpTask(emailaddress, accountTypes, password);
				signUpTask.execute();

			}
		});

		findViewById(R.id.signUp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent signupIntent = new Intent(getBaseContext(), AccountNativeActivity.class);
				// Passes the authenticator's extras on, so the sign-up result can carry them back
				// to handleAuthResult.
				signupIntent.putExtras(getIntent().getExtras());
				startActivityForResult(signupIntent, requestCode);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If signup was successful, finish accountAuthenticator
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			handleAuthResult(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reads the account type, plain password, authentication result and account name from intent.
	 * A missing result or any other exception is logged and leaves the activity open without a
	 * result.
	 */
	final void handleAuthResult(Intent intent) {
		try{
			final String accountTypes = intent.
					getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
			final String accountPassword = intent.getStringExtra("USER_PASS");
			final BackendAuthenticationResult deviceResult = (BackendAuthenticationResult) intent
					.getSerializableExtra("com.alnomex.evgenie.AUTHENTICATION_RESULT");

			final String accountEmail = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			final Account account = new Account(deviceResult.getEmail(), accountTypes);

			// When the caller is adding an account, all app accounts are replaced by one built
			// from the entered email and password, then the auth token is set. Otherwise only the
			// stored PIN is updated.
			if(getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)){

				final String authtoken = intent
						.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				final String authtokenType = authType;
				int accountType = AccountTypes.STANDARD_ACCOUNT;

				if(deviceResult.isTiSynchAccount()){
					accountType = AccountTypes.TISYNCH_ACCOUNT;
				}

                UserAccount userAccount = UserAccount.create();
                userAccount.setMainEmail(accountEmail);
                userAccount.setFirstName(deviceResult.getFirstName());
                userAccount.setLastName(deviceResult.getLastName());
                userAccount.setPassword(accountPassword);

                UserMessage userMessage = new UserMessage();
                userMessage.setMain_email(userAccount.getMainEmail());
                userMessage.setDid(userAccount.getDid());
                userMessage.setPseudo(userAccount.getPseudo());

                // With a null listener, nothing here waits for the asynchronous recreate.
                AccountNativeController.getInstance().removeAllAccounts(userMessage, userAccount.getPassword(), null);



				accountManager.setAuthToken(account, authtokenType, authtoken);

			}
			else {
				// stored encrypted, as getPin reads it
				AccountNativeController.getInstance().setPin(accountPassword);
			}

			// The plain password is removed before the extras become the authenticator result and
			// the activity result, so neither carries it.
			intent.removeExtra("USER_PASS");
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
			finish();

		}catch (final Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Builds the result off the UI thread. onPostExecute runs on the UI thread, where the toast
	 * and handleAuthResult run.
	 */
	private class SignUpTask extends AsyncTask<Void, Void, Intent> {
		final String email;
		final String accountType;
		final String password;

		public SignUpTask(String email, String accountType, String password) {
			super();
			this.email = email;
			this.accountType = accountType;
			this.password = password;
		}

		@Override
		protected Intent doInBackground(Void... params) {
			return buildResultIntent();

		}

		@Override
		protected void onPostExecute(Intent intent) {
			if(intent.hasExtra("ERR_MSG")) {
				Toast.makeText(getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
			} else {
				BackendAuthenticationResult deviceResult = (BackendAuthenticationResult) intent.getSerializableExtra(
						"com.alnomex.evgenie.AUTHENTICATION_RESULT");
				if(deviceResult.isConfirmed()) {
					handleAuthResult(intent);
				} else {
					final Intent signupIntent = new Intent(TitaniumAuthenticatorActivity.this, AccountNativeActivity.class);
					signupIntent.putExtra("com.alnomex.evgenie.AUTHENTICATION_RESULT", deviceResult);
					startActivity(signupIntent);
					finish();
				}
			}
		}

		/**
		 * Packs the authentication result, marked confirmed with the entered email, into the
		 * Intent extras along with the account type, password and name. On any exception only
		 * ERR_MSG is set, which onPostExecute turns into a toast.
		 */
		private Intent buildResultIntent() {
			Bundle bundle = new Bundle();
			try {
				final EvgenieDevice evgenieDevice = EvgenieDevice
						.create();
				evgenieDevice.setUuid(AccountFacade.getAccessToken());
				evgenieDevice.getDeviceInfo().setCapacity(0L);
				evgenieDevice.setFillColor(0);

				BackendClient.getInstance().isEnabled();
				BackendAuthenticationResult authResult = new BackendAuthenticationResult(true);
				authResult.setConfirmed(true);
				authResult.setEmail(email);

				bundle.putSerializable("com.alnomex.evgenie.AUTHENTICATION_RESULT", authResult);
				bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
				bundle.putString("USER_PASS", password);
				bundle.putString(AccountManager.KEY_ACCOUNT_NAME, email);
			}
			catch (Exception e) {
				logger.error(e.getMessage(), e);
				bundle.putString("ERR_MSG", e.getMessage());
			}

			final Intent intent = new Intent();
			intent.putExtras(bundle);
			return intent;
		}
	}


}
