package com.alnomex.evgeniebrowser;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.ImageBrowserCapture;
import com.alnomex.evgenie.model.ScreenShotCapture;
import com.alnomex.evgenie.model.TextBrowserCapture;
import com.alnomex.evgenie.model.UrlCapture;
import com.alnomex.evgenie.model.VideoBrowserCapture;

import java.io.File;

/**
 * Class that deals with the notification to send to the user
 * when a capture is done. 
 */
@Deprecated
public final class CaptureNotifier {
  /**
   * Notifiation manager: 
   */
  private NotificationManager notificationManager;
  
  /**
   * Pending intent:
   */
  private PendingIntent contentIntent;
  
  /**
   * Notification title:
   */
  private CharSequence title;
  
  private NotificationCompat.Builder builder;
  
  /**
   * Notification: 
   */
  private Notification notification;
  
  /**
   * Static counter for the notifications. 
   */
  private static int nextNotificationId = 5000;
  
  /**
   * Current notification id:
   */
  private int notificationId;
  
  /**
   * Context for access to the system services. 
   */
  private Context context;
  
  /**
   * Capture being notified:
   */
  private BrowserCapture capture;
  
  /**
   * Member that is set to true when thes notification has been cancelled.
   */
  private boolean cancelled;
  
  /**
   * Constructor. 
   */
  public CaptureNotifier(Context context) {
    this.context = context;
    cancelled = false;
  }
  
  /**
   * Notify that the capture is completed. 
   * @param capture The capture. 
   * @param downloadUri The Uri of the saved capture, may be null. 
   */
  @SuppressLint("NewApi")
  public void notifyCaptureCompleted(BrowserCapture capture, Uri downloadUri) {
    this.capture = capture;

    this.notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    // The Activity console: 
    Intent notificationIntent = new Intent();
    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // The capture is done, determine the type:
    title = "Capture";
    String contentText = null;
    
    if (this.capture instanceof UrlCapture) {
      contentText = "Current URL captured : 100%";
    } else if (this.capture instanceof TextBrowserCapture) {
      contentText = "Text of the page captured : 100%";
    } else if (this.capture instanceof ScreenShotCapture) {
      contentText = "Screen shot of the browser captured : 100%";
    } else if (this.capture instanceof ImageBrowserCapture) {
      contentText = "Image captured 100%";
    } else if (this.capture instanceof VideoBrowserCapture) {
      contentText = "Video captured 100%";
    }
    
    if(contentText == null) {
      contentText = "Evgenie capture 100%";
    }
    
    
    // Create a new Notification Compat Builder:
    builder = new NotificationCompat.Builder(context);
    builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
    builder = builder.setContentTitle(title);
    builder = builder.setContentText(contentText);
    builder = builder.setTicker("Evgenie capture done");
    
    builder.setWhen(System.currentTimeMillis());
    builder = builder.setAutoCancel(true);
    
    // Set the content intent for opening the file. 
    if(downloadUri != null) {
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setAction(Intent.ACTION_VIEW);
      
      intent.setDataAndType(downloadUri, this.capture.getMimeType());

      PendingIntent viewIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      builder.setContentIntent(viewIntent);
    }
    
    notification = builder.build();
    
    // Set next manager id. 
    notificationId = nextNotificationId++;
    
    // Issue the notification: 
    notificationManager.notify(notificationId, notification);
  }

  /**
   * Called when the file has been saved to the disk, so that the intent can be enabled.
   * @param downloadedFile
   */
  public void notifyFileSaved(File downloadedFile) {
    if(!cancelled) {
      
      // Get another reference to the notification:
      this.notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
      
      // Set the content intent for opening the file. 
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.setAction(Intent.ACTION_VIEW);

      intent.setDataAndType(Uri.fromFile(downloadedFile), this.capture.getMimeType());

      PendingIntent viewIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      builder.setContentIntent(viewIntent);
      
      // Rebuild the notification: 
      notification = builder.build();
      
      notificationManager.notify(notificationId, notification);
    } else {
      notificationManager.cancel(notificationId);
    }

  }
}
