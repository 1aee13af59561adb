/*
 * Lookup tables that turn enum constants into small case numbers for switch statements over
 * notification grid types and list states. Each table is sized by its enum's constant count and
 * filled once in the static initialiser, and any slot not set stays zero.
 */
package com.alnomex.evgenie.notification;

import com.alnomex.evgenie.model.EnumNotificationGridType;

final class NotificationDetailListActivity$6
{
  /**
   * Indexed by grid-type ordinal, holding 1 for INVITATIONS through 6 for ALL; e.g. UPDATES maps
   * to 2.
   */
  static final int[] $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType = new int[EnumNotificationGridType.values().length];
  static final int[] $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState;

  static
  {
    // Each store sits in its own try, so a constant missing at run time raises NoSuchFieldError,
    // which is ignored; that slot stays zero while the remaining entries are still filled.
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.INVITATIONS.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.UPDATES.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.REMINDER.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.WARNINGS.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.CONTRIBUTION.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$model$EnumNotificationGridType[EnumNotificationGridType.ALL.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    // The list-state table is indexed by each state's value minus one rather than by ordinal, and
    // holds 1 to 4 for FIRST to FOURTH.
    $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState = new int[NotificationDetailListActivity.ListState.values().length];
    try {
      $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState[NotificationDetailListActivity.ListState.FIRST - 1] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState[NotificationDetailListActivity.ListState.SECOND - 1] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState[NotificationDetailListActivity.ListState.THIRD - 1] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$alnomex$evgenie$notification$NotificationDetailListActivity$ListState[NotificationDetailListActivity.ListState.FOURTH - 1] = 4;
    } catch (NoSuchFieldError e) {}
  }
}
