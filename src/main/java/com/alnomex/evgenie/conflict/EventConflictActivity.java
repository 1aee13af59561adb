/*
 * Hosts the conflict fragment as the whole content view, sliding in from the right on creation and
 * applying the left slide when finishing. A fresh start adds a new fragment. After recreation, the
 * activity puts back the fragment that onSaveInstanceState stored under the "mContent" key. Drawer
 * syncing and the back key are passed to that fragment, and the activity handles back itself only
 * when it holds no fragment.
 */
package com.alnomex.evgenie.conflict;

import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventConflictActivity extends EvAppCompatActivity{
    private static final Logger log = LoggerFactory.getLogger(EventConflictActivity.class);

    private ConflictFragment conflictFragment;
    private ActivityTransitions eventHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventHelper = new ActivityTransitions();
        ActivityTransitions.slideInFromRight(this);

        if(savedInstanceState !=null){
            this.conflictFragment = (ConflictFragment) getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.conflictFragment).commit();

        }
        else {
            this.conflictFragment = new ConflictFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.conflictFragment).commit();
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", this.conflictFragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Syncing waits for onPostCreate so that it runs after the activity's own creation and any
        // state restore have completed.
        if(this.conflictFragment!=null){
            this.conflictFragment.syncDrawerState();
        }

    }

    @Override
    public void onBackPressed() {
        if(this.conflictFragment!=null){
            this.conflictFragment.closeDrawerOrFinish();
        }
        else {
            super.onBackPressed();
            this.finish();
        }

    }



    @Override
    public void finish() {
        super.finish();
        // The transition is applied after super.finish(), and any failure while animating is only
        // logged, so the activity still closes.
        try {
            ActivityTransitions.slideInFromLeft(this);
        } catch (Exception e) {
            log.error(""+e.getMessage(), e);
        }
    }
}
