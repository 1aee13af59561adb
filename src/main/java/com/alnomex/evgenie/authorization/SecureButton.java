/*
 * A Button whose click and long-click listeners are wrapped in ClickGuard and LongClickGuard, so
 * the lock flag decides whether a tap reaches app code. Locking also calls
 * AuthorizationViewHelper.disableRecursively. While locked, a non-null visibilityOverride in the
 * view's own SecurityState replaces whatever visibility callers request.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureButton extends Button
  implements Securable
{
  private static final Logger log         = LoggerFactory.getLogger( SecureButton.class );

  private SecurityState       securityState = new SecurityState();

  private boolean             locked;

  public SecureButton(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    // This constructor is used when the button is inflated from a layout, so the XML attributes
    // are passed on to AuthorizationViewHelper.
    AuthorizationViewHelper.applyAttributes(this, context, attrs);
  }

  public SecureButton(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
    AuthorizationViewHelper.applyAttributes(this, context, attrs);
  }

  @Override
  public final boolean isLocked()
  {
    return locked;
  }

  @Override
  public void setOnClickListener(final OnClickListener l)
  {
    // A null listener is passed straight through, because a guard wrapped around null would fail
    // when clicked.
    if (l == null)
    {
      super.setOnClickListener(l);
    }
    else
    {
      super.setOnClickListener(new ClickGuard(getContext(), this, l));
    }
  }

  @Override
  public void setOnLongClickListener(final OnLongClickListener l)
  {
    if (l == null)
    {
      super.setOnLongClickListener(l);
    }
    else
    {
      super.setOnLongClickListener(new LongClickGuard(getContext(), this, l));
    }
  }

  @Override
  public final SecurityState getSecurityState()
  {
    return securityState;
  }

  @Override
  public final void setLocked(final boolean locked)
  {
    this.locked = locked;
    // Unlocking only clears the flag; nothing here undoes the disabling.
    if (locked)
    {
      AuthorizationViewHelper.disableRecursively(this);
    }
  }

  @Override
  public void setVisibility(final int visibility)
  {
    // For example, if the button is locked with visibilityOverride set to View.GONE, a request for
    // View.VISIBLE still leaves it GONE.
    if (locked && (securityState.visibilityOverride != null))
    {
      super.setVisibility(securityState.visibilityOverride);
    }
    else
    {
      super.setVisibility(visibility);
    }
  }
}
