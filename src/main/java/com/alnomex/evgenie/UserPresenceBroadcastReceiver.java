/*
 * Reacts to screen events: on unlock it starts the shake service unless a sync is active, and it
 * always requests a sync. On screen off it calls unlock on the application instance, and it
 * ignores any other action.
 */
package com.alnomex.evgenie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnomex.evgenie.sync.SyncService;
import com.alnomex.evgenie.utils.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPresenceBroadcastReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory.getLogger(UserPresenceBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {

            /**
             * ACTION_USER_PRESENT is fired only when mobile wakes up AND user unlocks device screen
             */

            if (! AppUtils.isSyncActive()) {
                ShakeService.startShakeService();
            }

            /**
             * Fire sync request on screen activate
             */
            SyncService.startSyncService();

        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            EvgenieApplication.getInstance().unlock();
        }

    }

}
