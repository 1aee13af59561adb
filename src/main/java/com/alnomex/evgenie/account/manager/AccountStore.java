/*
 * Contract for the persistent account and session storage that AccountFacade delegates to. It
 * holds the user account, the PIN, the backend and sync-gateway login responses, session and
 * device identifiers, an access token and the login status.
 */
package com.alnomex.evgenie.account.manager;

import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.model.UserAccount;

public interface AccountStore {
  public void setBackendResponse(LoginBackendResponse loginResponse);

  public void setSyncResponse(LoginSyncGatewayResponse response);

  public void setPin(String newPin);

  public UserAccount getAccount();

  public String getPin();

  public LoginSyncGatewayResponse getSyncGatewayResponse();

  public LoginSyncGatewayResponse getLastSyncResponse();

  public String getSessionId();

  /**
   * AccountFacade calls this after resetting its own cached copies.
   */
  public void clearSession();

  public String getDeviceUuid();

  public boolean isLoggedIn();
  
  public String getAccessToken();
  
}
