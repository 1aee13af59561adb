/*
 * Screen that shows a toolbar over the contribution feed and forwards selections to the
 * ContributionFeedFragment registered under fragmentContributionFeed. start launches it and plays
 * a slide-in from the right. The toolbar title and the home item both leave through
 * exitTransition, which finishes and slides from the left. Selecting any contribution makes the
 * fragment reload its feed. A result for request code 1500 flushes MediaShareHelper storage before
 * normal result dispatch.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionFeedActivity2 extends EvAppCompatActivity implements ContributionCallback {
    private static final Logger logger = LoggerFactory.getLogger(ContributionFeedActivity2.class);

    /**
     * The activity is started before the transition call, so a failure in the animation is logged
     * but never prevents the launch.
     */
    public static void start(FragmentActivity context) {
        Intent intent = new Intent(context, ContributionFeedActivity2.class);
        context.startActivity(intent);
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromRight(context);
        } catch (Exception e1) {
            logger.error("" + e1.getMessage(), e1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribution_feed_activity_layout2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Exceptions from these action bar calls are caught and ignored, so the title-tap listener
        // below is still installed.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            // Unlike the edit screen, the title is set from the resource id directly rather than
            // from a resolved string.
            actionBar.setTitle(R.string.contributions_feed_title);
        } catch (Exception e1) {
        }

        TextView toolbarTv = UiHelper.getToolbarTitleView(toolbar);
        // The title view may not be found. In that case title taps do nothing, and the home item
        // is the only toolbar way out.
        if (toolbarTv != null) {
            toolbarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitTransition();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_contributions_news, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home item finishes through exitTransition so the exit slide matches the entering
            // one.
            case android.R.id.home:
                exitTransition();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1500 is acted on here. Every result, handled or not, is still passed
        // to the superclass afterwards, which lets FragmentActivity deliver it to fragments.
        switch (requestCode) {
            case 1500:
                try {
                    MediaShareHelper.flushStorage();
                } catch (Exception e1) {
                    logger.error(e1.getMessage(), e1);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * finish() runs before the slide. A fresh ActivityTransitions is built each time, while
     * slideInFromLeft is invoked statically; errors are logged and never block finishing.
     */
    final void exitTransition() {
        finish();
        try {
            new ActivityTransitions();
            ActivityTransitions.slideInFromLeft(this);
        } catch (Exception e1) {
            logger.error("animateTransition(): " + e1.getMessage(), e1);
        }
    }

    @Override
    public final void onContributionSelected(MediaContribution contribution) {
        try {
            FragmentActivity fragmentActivity = this;
            ContributionFeedFragment contributionFragment = (ContributionFeedFragment) fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContributionFeed);
            if (contributionFragment != null) contributionFragment.refreshFeed();
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
        }
    }

}
