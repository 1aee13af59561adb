/*
 * Wraps a click listener so it runs only while the owning Securable is unlocked and
 * DeviceManager.isActive() is true; a locked view gets a permission-denied toast instead.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClickGuard implements View.OnClickListener
{
  private static final Logger log = LoggerFactory.getLogger(SecureEditText.class);

  private final Securable securable;
  private final Context context;
  private final View.OnClickListener listener;

  ClickGuard(final Context context, final Securable securable, final View.OnClickListener listener)
  {
    this.securable = securable;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public final void onClick(final View view)
  {
    // An unlocked view on an inactive device drops the click silently, with no toast.
    if (!securable.isLocked())
    {
      if (DeviceManager.isActive())
      {
        listener.onClick(view);
      }
    }
    else
    {
      // Toast failures are logged here, so they are never thrown out of the click callback.
      try
      {
        Toast.makeText(context, context.getResources().getString(R.string.authorization__toast_dont_have_permission), Toast.LENGTH_LONG)
                .show();
      }
      catch (final Exception e)
      {
        log.error(e.getMessage(), e);
      }
    }
  }
}
