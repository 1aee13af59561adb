/*
 * Contract for views that can be locked and that expose a SecurityState.
 */
package com.alnomex.evgenie.authorization;

public interface Securable
{
  void setLocked(boolean locked);

  boolean isLocked();

  SecurityState getSecurityState();
}
