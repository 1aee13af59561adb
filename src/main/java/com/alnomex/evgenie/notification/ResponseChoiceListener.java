package com.alnomex.evgenie.notification;

import android.content.DialogInterface;

import com.alnomex.evgenie.model.EnumInvitationResponse;

/**
 * Keeps the answer picked in the response dialog until it is confirmed; the positions follow
 * R.array.invitation_response (accept, maybe, decline).
 */
final class ResponseChoiceListener implements DialogInterface.OnClickListener
{
  private static final EnumInvitationResponse[] RESPONSES = {
      EnumInvitationResponse.PRESENT, EnumInvitationResponse.MAYBE, EnumInvitationResponse.NO_PARTICIPATION};

  final NotificationAdapter adapter;

  ResponseChoiceListener(NotificationAdapter adapter)
  {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    adapter.pendingResponse = RESPONSES[which];
  }
}
