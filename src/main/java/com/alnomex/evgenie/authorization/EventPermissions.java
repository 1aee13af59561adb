package com.alnomex.evgenie.authorization;

import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static checks of the current user's role in an event; every method returns false rather than
 * throwing when the user has no matching entry.
 */
public class EventPermissions
{
  private static final Logger log = LoggerFactory.getLogger( EventPermissions.class );

  /**
   * True only for a logged-in user who is creator, owner, co-owner or organizer; null event or no
   * account gives false.
   */
  public static boolean canManage( EvgenieEventData eventData )
  {
    boolean returnVal = false;

    boolean logged = true;
    // Ensure event not null
    if ( eventData == null )
    {
      logged = false;
    }

    // Ensure user logged in
    if ( logged && AccountFacade.getAccount() == null )
    {
      logged = false;
    }

    if ( logged )
    {
      // User is logged in and event exists

      // Find the current user's entry in the event
      AddressBookPersonEntry userAttendee = EventController.findCurrentUserEntry( eventData );

      // Check if user has a managing role
      if ( userAttendee != null && userAttendee.getParticipantRole() != null
          && ( userAttendee.getParticipantRole().isCreator()
          || userAttendee.getParticipantRole().isOwner()
          || userAttendee.getParticipantRole().isCoOwner()
          || userAttendee.getParticipantRole().isOrganizer() ) )
      {
        returnVal = true;
      }
    }

    return returnVal;
  }

  /**
   * Any exception while looking up the entry is logged and treated as not an owner.
   */
  public static boolean isCurrentUserOwner( EvgenieEventData eventData )
  {
    boolean returnVal = false;

    try
    {
      // Find current user entry if existent
      AddressBookPersonEntry userAttendee = EventController.findCurrentUserEntry( eventData );

      // Check if user is an owner
      if ( userAttendee != null )
      {
        returnVal = userAttendee.getParticipantRole().isOwner();
      }

    }
    catch ( Exception e )
    {
      log.error( e.getMessage(), e );
    }

    return returnVal;

  }

  /**
   * A missing entry or role gives false.
   */
  public static boolean isCreatorOrOwner( EvEvent session )
  {
    boolean returnVal = false;

    try
    {
      // Find current user entry if existent
      AddressBookPersonEntry userAttendee = EventController.findCurrentUserEntry( session );

      // Check if user is the creator or an owner
      if ( userAttendee != null && userAttendee.getParticipantRole() != null )
      {
        returnVal = userAttendee.getParticipantRole().isCreator()
            || userAttendee.getParticipantRole().isOwner();
      }

    }
    catch ( Exception e )
    {
      log.error( e.getMessage(), e );
    }

    return returnVal;
  }

  /**
   * eventData must not be null; managers, or entries with the invite flag, may invite, and users
   * not found or without a role may not.
   */
  public static boolean canInvite( EvgenieEventData eventData )
  {
    boolean returnVal = true;

    // The attendee is matched against all active emails of the account, not a single address.
    AddressBookPersonEntry currentUserAttendee = eventData.getInvitees()
        .findAttendee( AccountFacade.getActiveEmails() );

    // Check if viewer can invite others
    if ( currentUserAttendee != null && currentUserAttendee.getParticipantRole() != null )
    {
      if ( currentUserAttendee.getParticipantRole().isManager() )
      {
        returnVal = true;
      }
      else if ( currentUserAttendee.getCanInvite() )
      {
        returnVal = true;
      }
      else
      {
        returnVal = false;
      }

    }
    else
    {
      returnVal = false;
    }

    return returnVal;
  }
}
