/*
 * Background task that builds a user account from the activity and registers it. The activity
 * shows a progress dialog before the work and removes it afterwards. On success it saves the
 * credentials locally and offers a dialog whose OK button returns to the login screen.
 */
package com.alnomex.evgenie.account;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.UserAccount;

final class CreateAccountTask
  extends AsyncTask<Void, Void, Boolean>
{
  /**
   * Kept from the background step so that onPostExecute can save the credentials and read the
   * email.
   */
  public UserAccount userAccount;
  final AccountAuthenticationAnimatedActivity activity;
  
  CreateAccountTask(AccountAuthenticationAnimatedActivity activity)
  {
    super();
    this.activity = activity;
  }
  
  /**
   * Returns null when the activity builds no account or when building or registering throws.
   */
  private Boolean createAccount()
  {
    AccountAuthenticationAnimatedActivity.LOG.info("Creating Account");
    try
    {
      this.userAccount = this.activity.buildUserAccount();
      Boolean created = null;
      if (this.userAccount != null) {
        created = AccountAuthenticationAnimatedActivity.registerAccount(this.userAccount);
      }
      return created;
    }
    catch (Exception exception)
    {
      AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
    }
    return null;
  }
  
  @Override
  protected final Boolean doInBackground(Void... params)
  {
    return createAccount();
  }
  
  @Override
  protected final void onPostExecute(Boolean created)
  {
    super.onPostExecute(created);
    this.activity.dismissProgressDialog();
    DialogInterface.OnClickListener okListener = null;
    String message;
    // Only Boolean.TRUE counts as success; false and null both lead to the generic creation-error
    // message.
    if (Boolean.TRUE.equals(created))
    {
      AccountAuthenticationAnimatedActivity.saveLocalCredentials(this.userAccount);
      String email;
      if (this.userAccount != null) {
        email = this.userAccount.getMainEmail();
      } else {
        email = "";
      }
      message = this.activity.getResources().getString(R.string.account_created_successfully, new Object[] { email });
      // Attached only on success; the failure dialog gets no follow-up action.
      okListener = new ShowLoginAfterRegistrationClickListener(this);
    }
    else
    {
      message = this.activity.getResources().getString(R.string.account_creation_error);
    }
    this.activity.showDialog(this.activity.getResources().getString(R.string.registration), message, okListener);
  }
  
  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
    this.activity.showProgressDialog();
  }
}
