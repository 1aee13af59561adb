/*
 * Shows the user's account in a two-page pager, with a details page and a password page, and saves
 * edits when the user leaves through back, the home item or the toolbar title. The account comes
 * from AccountFacade on a fresh start, or from the saved instance state after recreation together
 * with the accountChanged flag that the pages raise through markChanged. On leaving,
 * trySaveAndClose calls saveChanges, which pulls the extra emails and the secret questions from
 * the fragments tracked by TabPagerAdapter. For a logged-in user, a change to either list must be
 * confirmed with the PIN in a dialog before DataAccess stores it, and finish may show an email
 * confirmation notice before the slide transition.
 */
package com.alnomex.evgenie.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.rey.material.widget.EditText;
import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity, der die Native-Account Daten anzeigt und bearbeitet.
 */
public class AccountNativeActivity extends EvAppCompatActivity
{
	private static final Logger logger = LoggerFactory.getLogger(AccountNativeActivity.class);

	/**
	 * Bundle keys under which onSaveInstanceState writes the account and the changed flag;
	 * onCreate reads them back with the same keys, so both sides must use these fields.
	 */
	private static String accountKeyExtra = "com.alnomex.evgenie.account.ACCOUNT_KEY";
	private static String changesKeyExtra = "com.alnomex.evgenie.account.CHANGES_KEY";

	/**
	 * Holds the page fragments while the pager keeps them, and saveChanges reads the edited lists
	 * through it.
	 */
	private TabPagerAdapter pagerAdapter;
	ViewPager pager;
	View leftButton;
	View rightButton;

	/**
	 * Working copy that the pages edit; saveChanges compares it against AccountFacade.getAccount()
	 * before storing it.
	 */
	private UserAccount account;
	/**
	 * Set only through markChanged and kept across recreation; while it is false, saveChanges
	 * stores nothing and the activity simply closes.
	 */
	private boolean accountChanged;
	private boolean showPasswordView;
	/**
	 * Read from the intent and only handed out through isResetPassword.
	 */
	private boolean resetPassword;

	/**
	 * Built in onCreate and used only by the two are...Different helpers for their
	 * position-by-position checks.
	 */
	private Comparator<UserAccount.SecretQuestion> secretQuestionComparator;
	private Comparator<UserAccount.UserEmail> emailComparator;
	/**
	 * Set by saveChanges when a logged-in user's extra email list has grown; finish then shows a
	 * notice before the activity really closes.
	 */
	private boolean confirmationNeeded;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_native_activity);

		// The intent extras tell whether the password tab should be shown first.
		showPasswordView = getIntent().getBooleanExtra("com.alnomex.evgenie.account.EXTRA_SHOW_PASSWORD_VIEW", false);
		resetPassword = getIntent().getBooleanExtra("com.alnomex.evgenie.account.EXTRA_RESET_PASSWORD", false);

		// After recreation the account is rebuilt from the saved map, so edits made before the
		// restart survive instead of being replaced by the stored account.
		if (savedInstanceState != null) // Zwischenspeicher lesen
		{
			// read from bundle
			@SuppressWarnings("unchecked")
			HashMap<String, Object> ha = (HashMap<String, Object>) savedInstanceState.getSerializable(accountKeyExtra);
			this.account = new UserAccount(ha);
			this.accountChanged = savedInstanceState.getBoolean(changesKeyExtra);
		}
		else
		{
			this.account = AccountFacade.getAccount();
		}

		// Without an account there is nothing to show, so the activity closes at once and the
		// return skips all view setup.
		if (this.account == null)
		{
			finish();
			return;
		}

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Needed to show the menu icons: back, cancel, ok
		ActionBar actionBar = getSupportActionBar();
		try
		{
			assert actionBar != null;
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			actionBar.setTitle(getResources().getString(R.string.account_setting_title));
			actionBar.setSubtitle("");
		}
		catch (Exception e)
		{
		}

		// finds the title view of the toolbar
		TextView actionBarTitleView = UiHelper.getToolbarTitleView(toolbar);
		// Tapping the toolbar title works like back: it tries to save and then close.
		if (actionBarTitleView != null) {
			actionBarTitleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					trySaveAndClose();
					return;
				}
			});
		}

		// Take care of switching the views
		pagerAdapter = new AccountNativeActivity.TabPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// Only onPageSelected reacts to the pager: it mirrors the current page onto the two tab
		// buttons, where page 0 selects the left one and page 1 the right one.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				switch (position){
				case 0:
					leftButton.setSelected(true);
					rightButton.setSelected(false);
					break;
				case 1:
					leftButton.setSelected(false);
					rightButton.setSelected(true);
					break;
				}
			}
		});

		// The buttons are looked up after the listener is registered; the listener touches them
		// only on later page changes, when they are already set.
		leftButton = findViewById(R.id.leftBtn);
		rightButton = findViewById(R.id.rightBtn);
		leftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);

			}
		});
		rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);

			}
		});
		// The first page follows the showPasswordView extra, and the matching button is selected
		// here by hand.
		if (showPasswordView){
			pager.setCurrentItem(1);
			rightButton.setSelected(true);
		}
		else {
			pager.setCurrentItem(0);
			leftButton.setSelected(true);
		}

		// Two questions are equal when the joined question and response strings match; for example
		// question "Pet" with response "Rex" compares as "Pet||Rex".
		secretQuestionComparator = new Comparator<UserAccount.SecretQuestion>()
		{
			@Override
			public int compare(UserAccount.SecretQuestion a, UserAccount.SecretQuestion b)
			{
				return (a.getQuestion()+"||"+a.getResponse()).compareTo((b.getQuestion()+"||"+b.getResponse()));
			}
		};

		// Emails are equal when their addresses match, with case counting.
		emailComparator = new Comparator<UserAccount.UserEmail>()
		{
			@Override
			public int compare(UserAccount.UserEmail a, UserAccount.UserEmail b)
			{
				return a.getAddress().compareTo(b.getAddress());
			}
		};

	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

		// The changed flag is saved with the account, so a recreated activity still knows there
		// are unsaved edits.
		outState.putSerializable(accountKeyExtra, this.account);
        outState.putBoolean(changesKeyExtra, this.accountChanged);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_account_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				trySaveAndClose();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Closes only when saveChanges returns true. False means a PIN dialog is open, and that
	 * dialog's buttons decide whether to finish. An exception from saveChanges is logged and the
	 * activity still closes.
	 */
	final void trySaveAndClose()
	{
		boolean result = true;
		try {
			result = saveChanges();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		if (result) {
			finish();
		}
	}

	public final UserAccount getAccount(){
    	return this.account;
    }

    public final void markChanged(){
        this.accountChanged = true;
    }

    /**
     * Both booleans travel as intent extras and are read back in onCreate under the same keys.
     */
    public static void start(Activity activity, boolean showPasswordView, boolean resetPassword){
		// starts the Activity to show the AccountSettings

		Intent intent = new Intent(activity, AccountNativeActivity.class);
		intent.putExtra("com.alnomex.evgenie.account.EXTRA_SHOW_PASSWORD_VIEW", showPasswordView);
		intent.putExtra("com.alnomex.evgenie.account.EXTRA_RESET_PASSWORD", resetPassword);
		activity.startActivity(intent);
	}

	public final boolean isResetPassword(){
    	return this.resetPassword;
	}

	@Override
	public void onBackPressed() {
		trySaveAndClose();
	}

	/**
	 * Every close path ends here, including the dialog buttons in saveChanges. With
	 * confirmationNeeded set, the real finish waits until the user taps OK on the notice.
	 */
	@Override
	public void finish()
	{
		// show dialog if email confirmation is needed
		if (this.confirmationNeeded)
		{
			try
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.dialog_title_confirmation);
				dialogBuilder.setMessage(R.string.added_email_adress__email_confirmation);
				dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						finishWithTransition();
					}
				});

				dialogBuilder.show();
			}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
		}
		else
		{
			finishWithTransition();
		}
	}

	/**
	 * Runs the base finish first and the slide animation afterwards; an animation failure is only
	 * logged.
	 */
	private void finishWithTransition()
	{
		super.finish();

		// Animation
		try {
			ActivityTransitions at = new ActivityTransitions();
			at.slideInFromLeft(this);
		} catch (Exception e) {
			logger.error("AccountNativeActivity.animateTransition(): " + e.getMessage(), e);
		}
	}

	/**
	 * Speichern änderungen falls notwendig
	 *
	 * @return true Änderungen wurden übernommen oder keine veränderungen; false andernfalls
	 */
	private boolean saveChanges()
	{
		// Starts as true, so an unchanged account lets the caller close.
		boolean result = true;

		try {
			// save changes
			UserAccount account = null;
			// The edited lists are copied from the fragments into the working account only when a
			// page reported a change; otherwise the local account stays null and nothing is
			// stored.
			if (this.accountChanged) {
				ArrayList<UserAccount.UserEmail> additionalEmails = this.pagerAdapter.getDetailsFragment().collectOtherEmails();
				this.account.setOtherEmails(additionalEmails);

				ArrayList<UserAccount.SecretQuestion> secretQuestions = this.pagerAdapter.getPasswordFragment().collectSecretQuestions();
				this.account.setSecretQuestions(secretQuestions);
				account = this.account;
			}

			if (account != null) {

				if (AccountFacade.isLoggedIn()) {

					// A confirmation is needed when the new extra email list is longer than the
					// stored one, for example 2 stored and 3 now, or when none were stored and at
					// least one is present now.
					this.confirmationNeeded = false;
					UserAccount oldAccount = AccountFacade.getAccount();
					if (account.getOtherEmails() != null ) {
						int countNews = account.getOtherEmails().size();
						int countOld;
						if (oldAccount.getOtherEmails() != null) {
							countOld = oldAccount.getOtherEmails().size();

							if (countNews > countOld) {
								this.confirmationNeeded = true;
							}
						} else if (countNews > 0) {
							this.confirmationNeeded = true;
						}
					}

					// Check if emails or secret questions were changed
					boolean isChanged = false;
					// The lists count as changed when the stored list is null and the new one is
					// not empty, when the sizes differ, or when any pair at the same position
					// differs; emails are checked only if the secret questions are unchanged.
					List<UserAccount.SecretQuestion> secrets = account.getSecretQuestions();
					List<UserAccount.SecretQuestion> oldSecrets = AccountFacade.getAccount().getSecretQuestions();

					if (oldSecrets == null) {
						if (secrets.size() > 0) {
							isChanged = true;
						}
					} else if (oldSecrets.size() != secrets.size()) {
						isChanged = true;
					} else {
						isChanged = this.areSecretQuestionsDifferent(oldSecrets, secrets);
					}

					if (!isChanged) {
						List<UserAccount.UserEmail> otherEmails = account.getOtherEmails();
						List<UserAccount.UserEmail> oldEmails = AccountFacade.getAccount().getOtherEmails();

						if (oldEmails == null) {
							if (otherEmails.size() > 0) {
								isChanged = true;
							}
						} else if (oldEmails.size() != otherEmails.size()) {
							isChanged = true;
						} else {
							isChanged = this.areOtherEmailsDifferent(oldEmails, otherEmails);
						}
					}

					// A changed list must be confirmed with the PIN. The dialog is built here, and
					// the method returns false so the activity stays open until a button is
					// tapped.
					if (isChanged) {
						// Erst fragen
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View view = inflater.inflate(R.layout.participant_password_dialog, null);
						final EditText text = (EditText) view.findViewById(R.id.textPassword);
						text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
						// The check box switches the field between plain text and password input
						// type flags.
						checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if(isChecked){
									text.setInputType(InputType.TYPE_CLASS_TEXT);
									text.setSelection(text.getText().toString().length());
								}
								else{
									text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
									text.setSelection(text.getText().toString().length());
								}
							}
						});

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						final UserAccount accountFinal = account;

						// There are three choices: yes checks the PIN and saves, cancel goes back
						// to editing without closing, and no closes without saving.
						alertDialog.setView(view)
								.setMessage(R.string.save_account_data_msg)
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The input must equal AccountFacade.getPinOrDefault()
										// exactly; only then is the account stored and the
										// activity closed.
										String input = text.getText().toString();
										String pwd = AccountFacade.getPinOrDefault();
										if (pwd.equals(input)){
											DataAccess dataAccess = DataAccess.getInstance();
											dataAccess.saveUserAccount(accountFinal);
											dialog.dismiss();
											finish();
										}
										else{
											// Dont save data
											AlertDialog.Builder alert = new AlertDialog.Builder(AccountNativeActivity.this);
											alert.setTitle(R.string.wrong_password);
											alert.setMessage(R.string.leave_without_changing)
													.setCancelable(false)
													.setPositiveButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}
													})
													.setNegativeButton(getResources().getString(R.string.dialog_leave), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
															confirmationNeeded = false;
															finish();
														}
													})
													.setNeutralButton(getResources().getString(R.string.dialog_lost_password), new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.cancel();
															AccountNativeController.showPasswordRecovery(AccountNativeActivity.this);
														}
													});
													alert.create().show();
										}
									}
								})
								.setNeutralButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// get back to the activity
										dialog.dismiss();
									}
								})
								.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										confirmationNeeded = false;
										finish();
									}
								});
						alertDialog.create().show();
						// False keeps the activity open while the dialog waits for the user.
						result = false;
					} else {
						// Only fields outside the two lists changed, so the account is stored
						// without asking for the PIN.
						DataAccess dataAccess = DataAccess.getInstance();
						dataAccess.saveUserAccount(account);
					}

				} else {

					// Save the account; a changed main email address is also replaced in the events.
					UserAccount oldAccount = AccountFacade.getAccount();
					DataAccess dataAccess = DataAccess.getInstance();
					dataAccess.saveUserAccount(account);

					if (!oldAccount.getMainEmail().equals(account.getMainEmail())) {
						EventController.replaceAttendeeEmail(oldAccount.getMainEmail(), account.getMainEmail());
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// An exception is logged and still reported as true, so the caller closes the
			// activity.
			result =  true;
		}

		return result;
	}

	/**
	 * Compares the pairs at each position with secretQuestionComparator and stops at the first
	 * mismatch. The caller has already made sure the sizes are equal. Order counts, so the same
	 * questions in another order are different. An exception is logged and reported as no
	 * difference.
	 */
	private boolean areSecretQuestionsDifferent(List<UserAccount.SecretQuestion> aNumbers,
												List<UserAccount.SecretQuestion> bNumbers)
	{
		boolean result = false;
		try {
			for (int i = 0; i < aNumbers.size(); i++) {
				if (this.secretQuestionComparator.compare(aNumbers.get(i), bNumbers.get(i)) != 0) {
					// We have two not-equal objects therefore we can short cicuit.
					result = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * Works like areSecretQuestionsDifferent but uses emailComparator, so two lists holding the
	 * same addresses in another order count as different.
	 */
	private boolean areOtherEmailsDifferent(List<UserAccount.UserEmail> aNumbers,
											List<UserAccount.UserEmail> bNumbers)
	{
		boolean result = false;
		try {
			for (int i = 0; i < aNumbers.size(); i++) {
				if (this.emailComparator.compare(aNumbers.get(i), bNumbers.get(i)) != 0) {
					// We have two not-equal objects therefore we can short cicuit.
					result = true;
					break;
				}
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
		}
		return result;
	}

	/**
	 * Adapter with a fixed two pages that also tracks its live fragments, so the activity can read
	 * their edits.
	 */
	public static final class TabPagerAdapter extends FragmentStatePagerAdapter
	{
		private AccountDataFragment detailsFragment;

		private AccountPasswordFragment passwordFragment;

		public TabPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		// number of pages
		@Override
		public int getCount()
		{
			return 2;
		}

		// page fragment for the position
		@Override
		public Fragment getItem(int position)
		{
			// Position 0 is the details page and 1 the password page; any other position falls
			// back to the details fragment.
			switch (position)
			{
				case 0:
					if (detailsFragment == null) {
						detailsFragment = new AccountDataFragment();
					}
					return detailsFragment;
				case 1:
					if (passwordFragment == null) {
						passwordFragment = new AccountPasswordFragment();
					}
					return passwordFragment;
				default:
					return detailsFragment;
			}
		}


		// keeps the fragments created by the pager
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Records whatever fragment the base class returns for the position, so the getters
			// point at the instance the pager actually shows.
			Fragment createdFragment = (Fragment) super.instantiateItem(container, position);

			if (position == 0) {
				detailsFragment = (AccountDataFragment) createdFragment;
			} else if (position == 1) {
				passwordFragment = (AccountPasswordFragment) createdFragment;
			}
			return createdFragment;
		}

		// forgets the fragments removed by the pager
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Clears the reference when the pager removes a page, so the getter returns null for
			// that page until it is created again.
			if (position == 0) {
				detailsFragment = null;
			} else if (position == 1) {
				passwordFragment = null;
			}
			super.destroyItem(container,position, object);
		}

		public AccountDataFragment getDetailsFragment()
		{
			return detailsFragment;
		}

		public AccountPasswordFragment getPasswordFragment()
		{
			return passwordFragment;
		}
	}
}
