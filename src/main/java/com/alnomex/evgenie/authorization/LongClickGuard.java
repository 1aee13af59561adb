/*
 * Long-click counterpart of ClickGuard: it forwards to the wrapped listener only when the
 * Securable is unlocked and DeviceManager.isActive() is true, and shows a permission-denied toast
 * when locked.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.device.DeviceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LongClickGuard implements View.OnLongClickListener
{
  private static final Logger log = LoggerFactory.getLogger(SecureEditText.class);

  private final Securable securable;
  private final Context context;
  private final View.OnLongClickListener listener;

  LongClickGuard(final Context context, final Securable securable, final View.OnLongClickListener listener)
  {
    this.securable = securable;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public final boolean onLongClick(final View view)
  {
    // Stays false when locked or inactive, so Android treats the long click as not consumed.
    boolean result = false;
    if (!securable.isLocked())
    {
      if (DeviceManager.isActive())
      {
        // When the call is forwarded, the wrapped listener's own return value decides whether the
        // long click is consumed.
        result = listener.onLongClick(view);
      }
    }
    else
    {
      // Toast errors are logged, and the method still returns false.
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

    return result;
  }
}
