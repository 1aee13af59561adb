/*
 * Exposes the first attachment of an EvgenieMedia to other apps through a FileProvider content
 * URI, builds VIEW intents for it and grants URI permissions to each activity that can handle such
 * an intent. Every granted URI is registered with EvgenieApplication as pending, and flushStorage
 * later asks the application to flush those pending URIs.
 */
package com.alnomex.evgenie.contribution.share;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.couchbase.lite.Attachment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.model.EvgenieMedia;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaShareHelper {

  private static final Logger logger = LoggerFactory.getLogger(MediaShareHelper.class);

  /**
   * Only the first attachment is used; returns null when there are none or when the file or URI
   * cannot be resolved.
   */
  public static Uri getAttachmentUri(EvgenieMedia caption) {
    try {
      if (caption.getAttachments() != null && caption.getAttachments().size() > 0) {
        Attachment attachment = caption.getAttachments().get(0);
        return toContentUri(new File(attachment.getContentURL().toURI()));
      } else {
        return null;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
    return null;
  }

  /**
   * The caption needs at least one attachment, since the content type is read from get(0) without
   * a check. Permissions are granted after the data is set, because grantPermissions resolves
   * handlers from this intent.
   */
  public static Intent createViewIntent(EvgenieMedia caption) {
    Uri uri = getAttachmentUri(caption);
    Uri fileUri = getAttachmentUri(caption);
    Intent intent = new Intent();
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(fileUri, caption.getAttachments().get(0).getContentType());
    grantPermissions(uri, intent, true);
    return intent;

  }

  public static void revokePermission(Uri uri) {
    //revokes both r&w
    EvgenieApplication.getAppContext().revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }

  /**
   * Each matching package gets read access, plus write access when readOnly is false; the URI is
   * recorded as pending even when no activity matches.
   */
  public static void grantPermissions(Uri uri, Intent intent, boolean readOnly) {
    List<ResolveInfo> resInfoList = EvgenieApplication.getAppContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      if (readOnly) {
        EvgenieApplication.getAppContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        EvgenieApplication.getAppContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
    }
    EvgenieApplication.addPendingUri(uri);
  }

  /**
   * Fails for files outside the paths that this FileProvider authority is configured to serve.
   */
  public static Uri toContentUri(File file) {
    return FileProvider.getUriForFile(EvgenieApplication.getAppContext(), "com.alnomex.evgenie.app.attachment", file);
  }

  /**
   * Errors from the flush are logged and swallowed.
   */
  public static void flushStorage() {
    try {
      EvgenieApplication.flushPendingUris();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

}
