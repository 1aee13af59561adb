/*
 * Hosts one screen's fragment in android.R.id.content, chosen by the ActivityToOpen extra string,
 * and closes with a slide transition. Back presses go through the overridden finish, so they get
 * the same animation as any other close.
 */
package com.alnomex.evgenie;

import android.os.Bundle;

import com.alnomex.evgenie.dataimport.ImportFragment;
import com.alnomex.evgenie.eventTemplate.EventTemplateFragment;
import com.alnomex.evgenie.invitation.MissingResponsesFragment;
import com.alnomex.evgenie.msg.MessageTemplatesFragment;
import com.alnomex.evgenie.notification.NotificationMaterialFragment;
import com.alnomex.evgenie.animation.ActivityTransitions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedFragmentsActivity extends EvAppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(WrappedFragmentsActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String activityToOpen = getIntent().getExtras().getString("com.alnomex.evgenie.ActivityToOpen");

        // A fragment is added only on a fresh start, because after recreation the fragment manager
        // has already restored one and a second would stack on it. Names are matched exactly and
        // are case-sensitive, and a value matching none of the five leaves the content area empty.
        if (savedInstanceState != null) {
            // The fragment manager has already restored the fragment into the content area.
        } else if (activityToOpen.equals("Models")) {
            EventTemplateFragment fragment = new EventTemplateFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else if (activityToOpen.equals("Notifications")) {
            NotificationMaterialFragment fragment = new NotificationMaterialFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else if (activityToOpen.equals("Msg_templates")) {
            MessageTemplatesFragment messageTemplatesFragment = new MessageTemplatesFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, messageTemplatesFragment).commit();
        } else if (activityToOpen.equals("Import")) {
            ImportFragment importFragment = new ImportFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, importFragment).commit();
        } else if (activityToOpen.equals("Missed_responses")) {
            MissingResponsesFragment fragment = new MissingResponsesFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void finish() {
        // The transition is requested right after super.finish; if it throws, the error is logged
        // and the activity still closes.
        super.finish();
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromLeft(this);
        } catch (Exception e) {
            logger.error("WrappedFragmentsActivity.animateTransition(): "+e.getMessage(), e);
        }
    }
}
