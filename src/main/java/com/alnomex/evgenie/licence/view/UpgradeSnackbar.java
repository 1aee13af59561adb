package com.alnomex.evgenie.licence.view;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.model.LicenceTier;
import com.alnomex.evgenie.resources.ResourceFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UpgradeSnackbar.java - Shows a snackbar telling the user an upgrade is needed for an action
 */
public class UpgradeSnackbar {

    // == Class Variables ================================================
    private static final Logger logger = LoggerFactory.getLogger(UpgradeSnackbar.class);


    /**
     * Any failure while building or showing the message is logged and swallowed, so callers never
     * see an exception from here.
     */
    public static void showUpgradeMessage(View view, String actionId){
        try{
            LicenceTier licenceTier = ActionLicenceRules.getRequiredLevel(actionId);

            // Build the message to show

            // Lookup by actionId
            String message = ResourceFacade.getString("message__action_id__" + actionId);

            // If no message set from resource, build from defaults
            if(message == null){
                // The TICLOUD tier gets its own account message; every other tier is named in the
                // generic release message.
                if(LicenceTier.TICLOUD.equals(licenceTier)) {
                    message = EvgenieApplication.getAppContext().getResources().getString(R.string.need_ticloud_account);
                }else{
                    // A null required tier fails here on toString, and that failure is only
                    // logged, so no snackbar appears.
                    message = EvgenieApplication.getAppContext().getResources().getString(R.string.available_since_release, licenceTier.toString());
                }
            }

            // Build the snackbar message
            Snackbar snackbar = Snackbar
                    .make(view, message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.lang_upgrade, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The upgrade action currently only shows a toast and does not open
                            // the upgrade screen.
                            Toast.makeText(EvgenieApplication.getAppContext(), "To be implemented", Toast.LENGTH_LONG).show();
                        }
                    });
            snackbar.show();

        } catch (Exception e){
            logger.error(e.getMessage(), e);
        }
    }

    // Returns isAllowed; if disallowed, shows the upgrade message first
    public static boolean checkOrShowUpgrade(View view, boolean isAllowed, String actionId){
        // The message is only shown when the action is refused; the flag is returned unchanged
        // either way so callers can use it inline.
        if(!isAllowed){ // Not allowed, show snackbar
            showUpgradeMessage(view, actionId);
        }

        return isAllowed;
    }
}
