/*
 * Builds and posts Android status-bar notifications for stored event notifications and for a login
 * failure. Each event notification is first saved through DataAccess. The stored count then
 * decides between a type-specific message with its own tap target and an unread summary that opens
 * the notification list. Event alerts share id 1, so each replaces the one before, while the login
 * alert uses id 10. A static timestamp shared by both event methods limits sound to one alert per
 * ten seconds.
 */
package com.alnomex.evgenie.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.ReenterPasswordActivity;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EnumNotificationGridType;
import com.alnomex.evgenie.model.EvEventNotification;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationNativeController implements NotificationController
{
  private static final Logger logger = LoggerFactory.getLogger(NotificationNativeController.class);
  private static NotificationNativeController instance;
  /**
   * Elapsed-realtime millis of the last event alert; both event methods read and write it to
   * throttle sound, and zero means no alert has been posted yet.
   */
  private static long lastNotifyTime = 0L;

  /**
   * Creates the instance on the first call and returns that same object afterwards.
   */
  public static NotificationNativeController getInstance()
  {
    if (instance == null) {
      instance = new NotificationNativeController();
    }
    return instance;
  }

  /**
   * Saves one notification and posts an alert for it, unless the input is null or the device is
   * inactive or in lost state.
   */
  @Override
  public final void showNotification(EvEventNotification eventNotification)
  {
    if (eventNotification == null) {
      return;
    }
    if (!DeviceManager.isActive()) {
      return;
    }

    Context context = EvgenieApplication.getAppContext();

    boolean evgenieDeviceLost = DeviceManager.isLostState();

    if (eventNotification == null || evgenieDeviceLost) {
      return;
    }

    String notificationText = null;

    // Saving before counting makes the count include this notification, so a count of one means it
    // is the only one stored.
    DataAccess.getInstance();
    DataAccess.saveEventNotification(eventNotification);
    int count = DataAccess.getEventNotificationCount();
    Intent intent = null;

    // E.g. with nothing stored beforehand the count is 1, and a type 9 item shows its own message,
    // or the invitation text with the event title; with two already stored the count is 3, and the
    // unread summary is shown instead.
    if (count <= 1)
    {
      switch (eventNotification.getType())
      {
        // Types 1, 5 and 9 differ only in their fallback string, and each falls back only when the
        // message is null, so an empty message is shown as it is.
        case 1:
          intent = new Intent(context, NotificationDetailListActivity.class);
          intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
          intent.putExtras(new Bundle());
          notificationText = eventNotification.getMessage()!=null ? eventNotification.getMessage()
                  : context.getResources().getString(R.string.notification__msg_reminder, eventNotification.getEventTitle());
          break;
        case 5:
          intent = new Intent(context, NotificationDetailListActivity.class);
          intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
          intent.putExtras(new Bundle());
          notificationText = eventNotification.getMessage()!=null ? eventNotification.getMessage()
                  : context.getResources().getString(R.string.notification__msg_update, eventNotification.getEventTitle());
          break;
        case 9:
          intent = new Intent(context, NotificationDetailListActivity.class);
          intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
          intent.putExtras(new Bundle());
          notificationText = eventNotification.getMessage()!=null ? eventNotification.getMessage()
                  : context.getResources().getString(R.string.notification__msg_invitation_received, eventNotification.getEventTitle());
          break;
        // Type 6 opens the contributions screen, passing the event id and the notification id as
        // extras.
        case 6:
          intent = new Intent(context, ContributionsListMaterialActivity.class);
          Bundle extras = new Bundle();
          extras.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", eventNotification.getEventId());
          extras.putLong("com.alnomex.evgenie.EXTRA_NOTIFICATION_ID", eventNotification.getId());
          intent.putExtras(extras);
          // PendingIntent matching ignores extras, so a fresh action stops the system from
          // returning an earlier PendingIntent that carries another notification's ids.
          intent.setAction("Notification_" + new Date().getTime() + "_" + eventNotification.getId()); // unique action per notification
          // Unlike the other types, an empty message here also falls back to the default text.
          if (eventNotification.getMessage() != null && eventNotification.getMessage().length() > 0) {
            notificationText = eventNotification.getMessage();
          }
          else {
            notificationText = context.getResources().getString(R.string.notification__msg_click_to_show_contribution);
          }
          break;
        default:
          intent = new Intent(context, NotificationDetailListActivity.class);
          intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
          intent.putExtras(new Bundle());
          notificationText = eventNotification.getMessage()!=null ? eventNotification.getMessage()
                  : context.getResources().getString(R.string.app_name_evgenie);

      }
    }
    else
    {
      intent = new Intent(context, NotificationDetailListActivity.class);
      Bundle bundle = new Bundle();
      intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
      intent.putExtras(bundle);

      notificationText = context.getResources().getString(R.string.notification__msg_unread_notif,count);
    }

    // With request code 0 and no flags, an existing PendingIntent with an equal intent is reused
    // along with its old extras.
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

    String title = context.getResources().getString(R.string.app_name_evgenie);

    Notification.Builder builder = new Notification.Builder(context);
    builder.setTicker(notificationText);
    builder.setContentTitle(title);
    builder.setContentText(notificationText);
    builder.setSmallIcon(R.drawable.notif_visit_alarm);
    builder.setContentIntent(pIntent);

    // Sound plays only when more than 10000 ms have passed since the last event alert; e.g. last
    // at 5000 and now 12000 gives 7000, so this alert is silent. The timestamp updates even when
    // silent.
    long currentTime = SystemClock.elapsedRealtime();
    if (currentTime - lastNotifyTime > 10000L) {
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    lastNotifyTime = currentTime;
    Notification notification = builder.getNotification();
    // Assigned rather than or-ed, so auto-cancel is the only flag, and the alert is dismissed when
    // tapped.
    notification.flags = Notification.FLAG_AUTO_CANCEL;

    // Checked again just before posting; if the device is no longer active, the record stays saved
    // but nothing is shown.
    if (!DeviceManager.isActive()) {
      return;
    }

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Id 1 is shared with showNotifications, so the newest event alert replaces any earlier one.
    nm.notify(1, notification);
  }

  /**
   * Null input, an empty list or lost state does nothing, and a single item goes through
   * showNotification. Larger lists are saved in one call and summarised by the stored count.
   */
  @Override
  public final void showNotifications(List<EvEventNotification> eventNotifications)
  {
    boolean evgenieDeviceLost = DeviceManager.isLostState();

    if (evgenieDeviceLost || eventNotifications == null || eventNotifications.size() <= 0) {
      return;
    }
    if (eventNotifications.size() <= 1) {
      showNotification(eventNotifications.get(0));
      return;
    }

    DataAccess.getInstance();
    DataAccess.saveEventNotifications(eventNotifications);

    Context context = EvgenieApplication.getAppContext();

    Intent intent = new Intent(context, NotificationDetailListActivity.class);
    Bundle bundle = new Bundle();

    intent.putExtra("com.alnomex.evgenie.EXTRA_NOTIFICATION_GROUP",EnumNotificationGridType.ALL.name());
    intent.putExtras(bundle);

    // Counted after saving, so the count covers the whole batch plus anything stored earlier; e.g.
    // three saved on top of two gives 5.
    int count = DataAccess.getEventNotificationCount();
    String notificationText = context.getResources().getString(R.string.notification__msg_unread_notif,count);

    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
    String title = context.getResources().getString(R.string.app_name_evgenie);

    Notification.Builder builder = new Notification.Builder(context);
    builder.setTicker(notificationText);
    builder.setContentTitle(title);
    builder.setContentText(notificationText);
    builder.setSmallIcon(R.drawable.notif_visit_alarm);
    builder.setContentIntent(pIntent);

    long currentTime = SystemClock.elapsedRealtime();
    if (currentTime - lastNotifyTime > 10000L) {
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }
    lastNotifyTime = currentTime;

    Notification notification = builder.getNotification();
    notification.flags = Notification.FLAG_AUTO_CANCEL;

    if (!DeviceManager.isActive()) {
      return;
    }

    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
  }

  /**
   * Posts the login-failure alert only while logged in and not in lost state; tapping it opens the
   * password re-entry screen.
   */
  @Override
  public final void showLoginFailNotification()
  {
    if (!AccountFacade.isLoggedIn() || DeviceManager.isLostState()) {
      return;
    }

    Intent intent = new Intent(EvgenieApplication.getAppContext(), ReenterPasswordActivity.class);
    intent.putExtras(new Bundle());
    intent.setAction("Notification_GATEWAY_LOGIN_FAIL");
    String notificationText = EvgenieApplication.getAppContext().getResources().getString(R.string.login_fail_notification_msg);
    PendingIntent pIntent = PendingIntent.getActivity(EvgenieApplication.getAppContext(), 0, intent, 0);
    String title = EvgenieApplication.getAppContext().getResources().getString(R.string.app_name_evgenie);

    Notification.Builder builder = new Notification.Builder(EvgenieApplication.getAppContext());
    builder.setTicker(notificationText);
    builder.setContentTitle(title);
    builder.setContentText(notificationText);
    builder.setSmallIcon(R.drawable.ic_error_outline_white_24dp);
    builder.setContentIntent(pIntent);
    // This alert always requests sound and does not touch the shared throttle timestamp.
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

    Notification notification = builder.getNotification();
    // With ONLY_ALERT_ONCE plus AUTO_CANCEL, reposting id 10 while it is still shown updates it
    // without sounding again, and tapping removes it.
    notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    ((NotificationManager)EvgenieApplication
            .getAppContext()
            .getSystemService(Context.NOTIFICATION_SERVICE))
            .notify(10, notification);
  }

  /**
   * Removes the id 10 alert; any exception from the lookup or the cancel is logged, not thrown.
   */
  @Override
  public final void cancelLoginFailNotification()
  {
    try
    {
      NotificationManager nm = (NotificationManager)EvgenieApplication
              .getAppContext()
              .getSystemService(Context.NOTIFICATION_SERVICE);
      nm.cancel(10);
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(), ex);
    }
  }
}
