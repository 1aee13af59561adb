/*
 * Shows one UserLocationTagFragment filling the activity's content area, after a check against a
 * licensed action id read from string resources. Opening plays a slide-in-from-right transition.
 * Finishing or going back runs releaseLocations, which plays the slide-in-from-left transition and
 * logs any exception it throws.
 */
package com.alnomex.evgenie.preference;

import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.licence.ActionLicenceRules;
import com.alnomex.evgenie.licence.view.UpgradeActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUserLocationsActivity extends EvAppCompatActivity
{
    private static final Logger logger = LoggerFactory.getLogger(ManageUserLocationsActivity.class);

    private UserLocationTagFragment contentFragment;
    private ActivityTransitions tracker;
    /**
     * Tag used to add the fragment and to look up one that the fragment manager restored on
     * recreation.
     */
    private String fragmentTag = "fragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without the licensed action the user is sent to the upgrade screen
        boolean allowed = ActionLicenceRules.isAllowed(EvgenieApplication.getAppContext().getResources().getString(R.string.action_id__place__my_prefered_place_and_tag));
        if(!allowed){
            UpgradeActivity.start(this);
            finish();
        }

        tracker = new ActivityTransitions();
            ActivityTransitions.slideInFromRight(this);

        contentFragment = (UserLocationTagFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if(contentFragment == null) {
            contentFragment = new UserLocationTagFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, contentFragment, fragmentTag).commit();
        }
        else{
            // A fragment found under the tag is not reused: a new instance replaces it under the
            // same tag.
            contentFragment = new UserLocationTagFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, contentFragment, fragmentTag).commit();
        }

    }

    private void releaseLocations(){
        try {
                ActivityTransitions.slideInFromLeft(this);
        }
        catch (Exception e) {
            // Joining with an empty string logs the text "null" when the exception has no message.
            logger.error("" + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        releaseLocations();
    }

    @Override
    public void finish() {
        // The left slide runs after super.finish() on every finish call, including the licence
        // redirect in onCreate.
        super.finish();
        releaseLocations();
    }
}
