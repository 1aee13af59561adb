/*
 * Screen that hosts the missing-responses layout and plays a slide-in-from-left transition when it
 * closes. super.finish runs first so the transition applies to leaving this activity, and a
 * failure in the animation is logged rather than allowed to interrupt closing.
 */
package com.alnomex.evgenie.invitation;

import android.os.Bundle;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.animation.ActivityTransitions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MissingResponsesActivity extends EvAppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(MissingResponsesActivity.class);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missing_responses_activity);
    }

    @Override
    public void finish() {
        super.finish();
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromLeft(
                    MissingResponsesActivity.this);
        } catch (Exception ex) {
            logger.error("MissingResponsesActivity.animateTransition(): " + ex.getMessage(), ex);
        }
    }
}
