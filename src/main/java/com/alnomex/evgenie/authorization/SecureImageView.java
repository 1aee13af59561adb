/*
 * A lock-aware ImageView. Listeners are wrapped in ClickGuard and LongClickGuard, so a locked view
 * shows a permission toast instead of running them. Locking calls
 * AuthorizationViewHelper.disableRecursively, and while locked, visibility requests are replaced
 * by the SecurityState override.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureImageView extends ImageView
  implements Securable
{
  private static final Logger log         = LoggerFactory.getLogger( SecureImageView.class );

  private SecurityState       securityState = new SecurityState();

  private boolean             locked;

  /**
   * Constructed without attributes, so applyAttributes is skipped.
   */
  public SecureImageView(final Context context)
  {
    super(context);
  }

  public SecureImageView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    AuthorizationViewHelper.applyAttributes(this, context, attrs);
  }

  public SecureImageView(final Context context, final AttributeSet attrs, final int defStyle)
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
    // A null listener is not wrapped; it clears any existing guard directly.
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
    // The same rule applies to long clicks; when a long click is blocked, the guard returns false,
    // so it goes unconsumed.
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
    // Disabling happens only on lock; unlocking restores nothing.
    if (locked)
    {
      AuthorizationViewHelper.disableRecursively(this);
    }
  }

  @Override
  public void setVisibility(final int visibility)
  {
    // For example, with the view locked and the override set to View.INVISIBLE,
    // setVisibility(View.VISIBLE) leaves the image INVISIBLE; once unlocked, the same call shows
    // it.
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
