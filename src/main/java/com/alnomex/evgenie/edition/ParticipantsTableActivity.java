/*
 * Shows participant management as a two-page pager, with a summary page and a details page, under
 * a toolbar whose title click, home button and back press all exit. Swiping is enabled on the
 * summary page and disabled on any other page, which the page-change listener keeps up to date.
 * exitScreen is the single way out. It asks the details fragment, if one was created, to
 * returnParticipants before finishing and sliding in from the left.
 */
package com.alnomex.evgenie.edition;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.animation.ActivityTransitions;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.utils.NonSwipeableViewPager;
import com.alnomex.evgenie.utils.UiHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantsTableActivity extends EvAppCompatActivity {

    private final Logger logger = LoggerFactory.getLogger(ParticipantsTableActivity.class);

    private int currentPage = 0;
    private NonSwipeableViewPager pager;
    private ParticipantsPagerAdapter adapter;

    public final class ParticipantsPagerAdapter extends FragmentPagerAdapter {

        private int pageCount = 2;
        /**
         * Null until the adapter builds or restores page 1. After that it holds the most recent
         * details fragment.
         */
        private ParticipantsDetailFragment detailsFragment;

        public ParticipantsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // Always 2, matching the two positions handled below.
            return pageCount;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.summary);

                case 1:
                    return getResources().getString(R.string.details);
            }

            return null;
        }

        @Override
        public final Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ParticipantsSummaryFragment();

                case 1:
                    detailsFragment = new ParticipantsDetailFragment();
                    return detailsFragment;
            }

            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == 1) {
                detailsFragment = (ParticipantsDetailFragment) item;
            }
            return item;
        }

        public final ParticipantsDetailFragment getDetailsFragment() {
            return detailsFragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.participants_detail_list_activity);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        try {
            // A null action bar makes the calls below throw, and the empty catch swallows it,
            // leaving the bar unchanged.
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();

            actionBar.setTitle(R.string.invitee_management);
            actionBar.setSubtitle("");
        } catch (Exception e) {

        }

        // The title view may be missing, in which case clicking the title does nothing.
        TextView toolbarTitle = UiHelper.getToolbarTitleView(mToolbar);
        if (toolbarTitle != null) {
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitScreen();
                }
            });
        }

        // Instantiate a ViewPager and a PagerAdapter.
        adapter = new ParticipantsPagerAdapter(getSupportFragmentManager());
        pager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Starts enabled because page 0, the summary, is shown first.
        pager.setSwipeEnabled(true);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Records the newly selected page index before toggling swiping for it.
                currentPage = position;

                // Swiping is only allowed from the summary page
                if (position==0) {
                    pager.setSwipeEnabled(true);
                } else {
                    pager.setSwipeEnabled(false);
                }

                supportInvalidateOptionsMenu();
            }
        });

        PagerTabStrip strip = (PagerTabStrip) findViewById(R.id.pager_header);
        ViewPager.LayoutParams layoutParams = ((ViewPager.LayoutParams) strip.getLayoutParams());
        layoutParams.isDecor = true;
        strip.setTabIndicatorColor(getResources().getColor(R.color.colorAccent));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                exitScreen();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        this.exitScreen();
    }

    /**
     * returnParticipants runs before finish so the details are handed back before the screen
     * closes. A failure in the transition is only logged.
     */
    final void exitScreen() {
        if (adapter.getDetailsFragment()!=null) {
            adapter.getDetailsFragment().returnParticipants();
        }

        this.finish();
        try {
            ActivityTransitions activityTransitions = new ActivityTransitions();
            activityTransitions.slideInFromLeft(this);
        } catch (Exception e) {
            logger.error("animateTransition(): " + e.getMessage(), e);
        }
    }

    /**
     * Returns the pager assigned in onCreate; it is null before onCreate runs.
     */
    public final NonSwipeableViewPager getPager() {
        return pager;
    }
}
