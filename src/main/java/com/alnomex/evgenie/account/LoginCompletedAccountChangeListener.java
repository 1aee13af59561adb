/*
 * Callback run after the login flow replaces the stored accounts. It clears the device's lost
 * flag, shows the success toast and opens the start activity, in that order.
 */
package com.alnomex.evgenie.account;

import com.alnomex.evgenie.account.manager.AccountChangeListener;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;

final class LoginCompletedAccountChangeListener
  implements AccountChangeListener
{
  final LoginTask task;
  
  LoginCompletedAccountChangeListener(LoginTask task)
  {
    this.task = task;
  }
  
  @Override
  public final void onChanged()
  {
    DeviceManager.setLostState(false);
    String message = this.task.activity.getResources().getString(R.string.login_successfully);
    this.task.activity.showToast(message);
    this.task.activity.openStartActivity();
  }
}
