/*
 * Lookup table that turns a backend error type into a case number, 1 to 3, for LoginTask's switch.
 * Any entry not set stays 0 and reaches that switch's default branch.
 */
package com.alnomex.evgenie.account;

import com.alnomex.evgenie.backend.exception.BackendException;

// Maps backend error types to the cases handled by the login task
final class LoginErrorTypeSwitchTable
{
  static final int[] errorTypeCases = new int[BackendException.ErrorType.values().length];
  
  static
  {
    // Each assignment is wrapped separately, so a missing constant leaves only its own entry at 0.
    try
    {
      errorTypeCases[BackendException.ErrorType.BACKEND_SYNCED - 1] = 1;
    }
    catch (NoSuchFieldError error) {}
    try
    {
      errorTypeCases[BackendException.ErrorType.SYNC_ENABLED - 1] = 2;
    }
    catch (NoSuchFieldError error) {}
    try
    {
      errorTypeCases[BackendException.ErrorType.DEVICE_NOT_REGISTERED - 1] = 3;
    }
    catch (NoSuchFieldError error) {}
  }
}
