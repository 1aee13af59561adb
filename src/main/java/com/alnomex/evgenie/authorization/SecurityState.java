/*
 * A per-view settings object for the secure views; of its fields, the views' setVisibility reads
 * only visibilityOverride, and only while the view is locked.
 */
package com.alnomex.evgenie.authorization;

public final class SecurityState
{
  boolean hideWhenLocked = false;
  boolean blockInput = false;
  boolean blockClicks = false;
  boolean blockLongClicks = false;

  /**
   * Null means no override.
   */
  public Integer visibilityOverride;

  boolean enabled = true;
  AccessLevel accessLevel = AccessLevel.NO;
  boolean allowEdit = false;
  boolean allowDelete = false;
  boolean allowShare = false;
  boolean allowExport = false;
  boolean allowPrint = false;

  public enum AccessLevel
  {
    YES, NO, IF_CAN_INVITE;
  }
}
