/*
 * A deprecated broadcast receiver whose onReceive ignores every broadcast it gets.
 */
package com.alnomex.evgenie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SendInvitationAlarmBroadcastReceiver extends BroadcastReceiver
{
	private final static Logger logger = LoggerFactory.getLogger(SendInvitationAlarmBroadcastReceiver.class);

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
	}
}
