/*
 * Displays one media contribution on its own toolbar screen. start either launches it with the
 * visit and contribution ids as extras or shows the device_suspended string as a long toast when
 * the device is not active. onCreate reads the ids back, looks up the event and the contribution,
 * and binds the contribution into the data layout through ContributionViewBinder. Tapping the
 * toolbar title, picking the home item and pressing back all leave through exitTransition.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.utils.UiHelper;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionEditActivity extends EvAppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(ContributionEditActivity.class);
    /**
     * Read from the launching intent in onCreate: the visit id resolves the EvEvent and the
     * contribution id resolves the MediaContribution.
     */
    private String visitId;
    private String contributionId;
    private EvEvent event;
    private MediaContribution contribution;

    private View dataLayout;
    private ContributionViewHolder dataHolder;

    /**
     * Set in onCreate. exitTransition plays its slide only while this is non-null, even though the
     * slide call itself is static.
     */
    private ActivityTransitions transitions;

    private Handler handler;

    /**
     * The extra keys written here must match the ones onCreate reads; changing either side alone
     * leaves that id null on the new screen.
     */
    public static void start(Context context, String visitId, String contributionId) {
        if (DeviceManager.isActive()) {
            Intent intent = new Intent(context, ContributionEditActivity.class);
            Bundle args = new Bundle();
            args.putString("com.alnomex.evgenie.EXTRA_VISIT_ID", visitId);
            args.putString("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID", contributionId);
            intent.putExtras(args);
            context.startActivity(intent);
        } else {
            // Failures while building or showing the toast are logged and otherwise ignored, so
            // the inactive branch does not throw out of start.
            try {
                Toast.makeText(context, context.getResources().getString(R.string.device_suspended), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribution_edition_activity);
        transitions = new ActivityTransitions();
        // Plays the entering slide right after the layout is set; exitTransition plays the
        // matching slide from the left.
        ActivityTransitions.slideInFromRight(this);

        handler = new Handler();
        // Precondition: the intent carries the extras bundle that start writes. getExtras() is
        // dereferenced directly.
        contributionId = getIntent().getExtras().getString("com.alnomex.evgenie.contribution.view.EXTRA_CONTRIBUTION_ID");
        visitId = getIntent().getExtras().getString("com.alnomex.evgenie.EXTRA_VISIT_ID");
        // A missing event is tolerated below, where null event data is passed to the binder
        // instead of calling getEventData.
        event = EventController2.findEvent(visitId);
        contribution = ContributionFactory.findContribution(contributionId);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Exceptions thrown by these action bar calls are caught and ignored, so onCreate goes on
        // to bind the contribution.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getResources().getString(R.string.contribution_details));
            actionBar.setSubtitle("");
        } catch (Exception e) {
        }

        // If no title view is found, tapping the title does nothing. When it is found, a tap
        // leaves the screen the same way back does.
        TextView toolbarTv = UiHelper.getToolbarTitleView(toolbar);
        if (toolbarTv != null) {
            toolbarTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitTransition();
                }
            });
        }

        View rootView = findViewById(R.id.rootView);
        dataLayout = findViewById(R.id.layoutData);
        dataHolder = new ContributionViewHolder(dataLayout);
        // The input layout is found by tag on the whole root view, not inside dataLayout, and is
        // stored on the holder before bindContribution runs.
        dataHolder.inputLayout = rootView.findViewWithTag("inputLayout");
        // Event data is passed only when the event lookup succeeded; otherwise null goes in
        // alongside the contribution and the holder.
        ContributionViewBinder.bindContribution(
                this,
                event != null ? event.getEventData() : null,
                contribution,
                dataHolder,
                null,
                true,
                false);

        // Runs after binding, so whatever visibility the binder gave viewMore is overridden to
        // GONE on this screen. The null check allows layouts that lack it.
        if (dataHolder.viewMore != null) {
            dataHolder.viewMore.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_contribution_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The home item leaves through exitTransition instead of the default handling, like
            // back presses and title taps.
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
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        exitTransition();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Called on every pause; a failure is logged and does not interrupt the pause.
            JCVideoPlayer.releaseAllVideos();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * finish() runs first and the slide animation is applied after it. An animation failure is
     * only logged and never stops the activity from finishing.
     */
    final void exitTransition() {
        finish();
        try {
            if (transitions != null) ActivityTransitions.slideInFromLeft(this);
        } catch (Exception e) {
            logger.error("ContributionDetailMaterialActivity.animateTransition(): " + e.getMessage(), e);
        }
    }

}
