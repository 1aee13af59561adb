/*
 * Background login task. If the device is marked lost, it first reports the device found. It then
 * logs in through the sync gateway, turns each outcome or backend error type into a flag on a
 * LoginState, and fetches the user when a gateway response exists. On the UI thread the first
 * matching flag picks a dialog; on success it replaces the stored accounts, which leads to the
 * start activity.
 */
package com.alnomex.evgenie.account;

import android.os.AsyncTask;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.account.manager.AccountNativeController;
import com.alnomex.evgenie.account.manager.LoginState;
import com.alnomex.evgenie.backend.BackendClient;
import com.alnomex.evgenie.backend.exception.BackendException;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.sync.SyncFacade;

import java.util.concurrent.Semaphore;

final class LoginTask
  extends AsyncTask<Void, Void, LoginState>
{
  final AccountAuthenticationAnimatedActivity activity;
  final String login;
  final String password;
  /**
   * Shared with the caller: released once the found-device step ends, and acquired again before
   * deviceResponses is read in the unregistered-device case.
   */
  final Semaphore semaphore;
  /**
   * Only element 0 is read, and only after the semaphore is acquired.
   */
  final LoginBackendResponse[] deviceResponses;
  // When set, login failures are not reported to the user
  final boolean silent;
  
  LoginTask(AccountAuthenticationAnimatedActivity activity, String login, String password, Semaphore semaphore, LoginBackendResponse[] deviceResponses, boolean silent)
  {
    super();
    this.activity = activity;
    this.login = login;
    this.password = password;
    this.semaphore = semaphore;
    this.deviceResponses = deviceResponses;
    this.silent = silent;
  }
  
  @Override
  protected final LoginState doInBackground(Void... params)
  {
    return performLogin();
  }
  
  @Override
  protected final void onPostExecute(LoginState state)
  {
    try
    {
      super.onPostExecute(state);
      this.activity.dismissProgressDialog();
      // The flags are tested in a fixed order and the first match wins. When silent, every error
      // branch is skipped, so the success branch can still run and the final else shows nothing.
      if ((state.isBackendSynced) && (!this.silent)) {
        new ShowLoginFailedDialogRunnable(this.activity).run();
      } else if ((state.isSyncEnabled) && (!this.silent)) {
        this.activity.showDeviceDeclaredWithAnotherAccountDialog();
      } else if ((state.isLoggedIn) && (!this.silent)) {
        this.activity.showCantDeclareDeviceDialog();
      } else if ((state.isExpired) && (!this.silent)) {
        this.activity.showFailRegisterDeviceDialog();
      } else if ((state.hasError) && (!this.silent)) {
        this.activity.showUnknownErrorDialog();
      } else if ((state.syncResponse != null) && (state.message != null)) {
        AccountNativeController.getInstance().removeAllAccounts(state.message, this.password, new LoginCompletedAccountChangeListener(this));
      } else if (!this.silent) {
        this.activity.showUnknownErrorDialog();
        AccountAuthenticationAnimatedActivity.LOG.warn("Login unknown error");
      }
    }
    catch (Exception exception)
    {
      AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
    }
  }
  
  private LoginState performLogin()
  {
    boolean canLogin = false;
    LoginSyncGatewayResponse response = null;
    LoginState state = new LoginState();
    try
    {
      boolean lost = DeviceManager.isLostState();
      try
      {
        // Only a device marked lost asks the backend first. If that call returns false, or throws
        // while lost, canLogin stays false.
        if (lost) {
          canLogin = BackendClient.getInstance().notifyDeviceFound(this.login, this.password);
        } else {
          canLogin = true;
        }
      }
      catch (Exception exception)
      {
        AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
        // When not lost the result is true whether or not an exception occurs, so only lost
        // devices can be refused here.
        if (!lost) {
          canLogin = true;
        }
      }
      finally
      {
        // Released on every path, including a BackendException thrown by the found-device call.
        this.semaphore.release();
      }
      if (canLogin)
      {
        response = BackendClient.getInstance().loginSyncGateway(this.login, this.password);
        if (response != null)
        {
          AccountFacade.setSyncResponse(response);
          state.syncResponse = response;
        }
        else
        {
          state.hasError = true;
        }
      }
      else
      {
        // A refusal to mark the lost device found becomes isLoggedIn, which onPostExecute shows as
        // the cannot-declare-device dialog.
        state.isLoggedIn = true;
        response = null;
      }
    }
    catch (BackendException backendException)
    {
      // The case number comes from LoginErrorTypeSwitchTable; an unmapped type gives 0, so no flag
      // is set.
      switch (LoginErrorTypeSwitchTable.errorTypeCases[backendException.getErrorType() - 1])
      {
        case 1: 
          state.isBackendSynced = true;
          break;
        case 2: 
          state.isSyncEnabled = true;
          break;
        case 3: 
          try
          {
            try
            {
              this.semaphore.acquire();
            }
            catch (InterruptedException interruptedException)
            {
              AccountAuthenticationAnimatedActivity.LOG.error(interruptedException.getMessage(), interruptedException);
            }
            // With no device response available, this is reported through the same flag as case 1.
            if (this.deviceResponses[0] == null)
            {
              state.isBackendSynced = true;
              break;
            }
            // The device is registered with the token from that response before the second gateway
            // login. The sync service is then restarted whatever that login returns.
            DeviceManager.registerDevice(this.deviceResponses[0].getTicloud_token());
            response = BackendClient.getInstance().loginSyncGateway(this.login, this.password);
            SyncFacade.stopSyncService();
            SyncFacade.startSyncService();
            if (response != null) {
              state.syncResponse = response;
            } else {
              state.hasError = true;
            }
          }
          catch (Exception exception)
          {
            AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
            // Any failure while registering or logging in again is reported as isExpired.
            state.isExpired = true;
          }
          break;
        default: 
          break;
      }
    }
    catch (Exception exception)
    {
      // Other exceptions leave every flag unset, so a non-silent task ends in the unknown-error
      // dialog.
      AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
    }
    try
    {
      // In both success paths the local response is the same object as state.syncResponse, so its
      // token and user id belong to this login.
      if (state.syncResponse != null) {
        state.message = BackendClient.getInstance().getUser(response.getTicloud_token(), response.getUser_did());
      }
    }
    catch (Exception exception)
    {
      AccountAuthenticationAnimatedActivity.LOG.error(exception.getMessage(), exception);
    }
    return state;
  }
}
