/*
 * An EditText that gates user interaction behind a lock flag. Non-null click and long-click
 * listeners are wrapped in guards that consult isLocked on every event. Locking triggers
 * AuthorizationViewHelper.disableRecursively, and setVisibility substitutes the SecurityState
 * override while locked.
 */
package com.alnomex.evgenie.authorization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureEditText extends EditText implements Securable
{
  private static final Logger log           = LoggerFactory.getLogger( SecureEditText.class );

  private SecurityState        securityState = new SecurityState();

  private boolean              locked;

  /**
   * Instances built in code get no attributes, so applyAttributes is not called.
   */
  public SecureEditText( Context context )
  {
    super( context );
  }

  public SecureEditText( Context context, AttributeSet attrs )
  {
    super( context, attrs );
    AuthorizationViewHelper.applyAttributes( this, context, attrs );
  }

  public SecureEditText( Context context, AttributeSet attrs, int defStyle )
  {
    super( context, attrs, defStyle );
    AuthorizationViewHelper.applyAttributes( this, context, attrs );
  }


  @Override
  public final boolean isLocked()
  {
    return locked;
  }

  @Override
  public void setOnClickListener( OnClickListener l )
  {
    // Clearing with null bypasses the guard, which would otherwise hold and call a null listener.
    if ( l == null )
    {
      super.setOnClickListener( l );
    }
    else
    {
      // The guard captures this view and its context now, but it reads the lock flag only when a
      // click arrives, so later setLocked calls still take effect.
      super.setOnClickListener( new ClickGuard( getContext(), this, l ) );
    }
  }

  @Override
  public void setOnLongClickListener( OnLongClickListener l )
  {
    if ( l == null )
    {
      super.setOnLongClickListener( l );
    }
    else
    {
      super.setOnLongClickListener( new LongClickGuard( getContext(), this, l ) );
    }
  }

  @Override
  public final SecurityState getSecurityState()
  {
    return securityState;
  }

  @Override
  public final void setLocked( boolean locked )
  {
    this.locked = locked;
    if ( locked )
    {
      AuthorizationViewHelper.disableRecursively( this );
    }
  }

  @Override
  public void setVisibility( int visibility )
  {
    // setLocked never calls setVisibility, so an override takes effect only on the next visibility
    // request made after locking.
    if ( locked && securityState.visibilityOverride != null )
    {
      super.setVisibility( securityState.visibilityOverride );
    }
    else
    {
      super.setVisibility( visibility );
    }
  }
}
