/*
 * Lists every stored media contribution in a RecyclerView and tells the user when new ones arrive.
 * onViewCreated wires the list, starts loadContributions and registers the fragment as an Observer
 * of DatabaseManager. loadContributions wraps contributions as ContributionTreeItem objects on an
 * AsyncTask background thread, then installs a fresh MediaContributionAdapter on the UI thread and
 * restores the earlier scroll position. Database notifications only raise newContributionCount and
 * show the refresh banner through the Handler. The list reloads when the banner is tapped, when
 * refreshFeed is called, or when onResume runs with pending notifications; onDestroyView removes the observer and
 * flushes share storage.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.share.MediaShareHelper;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.mainView.Refreshable;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.observerevent.ContributionObserverEvent;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionFeedFragment extends BaseFragment implements Refreshable, Observer {
    static final Logger logger = LoggerFactory.getLogger(ContributionFeedFragment.class);
    /**
     * Read once, when the class is initialised, from the application context. getDimension gives
     * pixels, and the cast truncates any fraction.
     */
    private static final int verticalItemSpace = 
            (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.contribution_feed_vertical_item_space);

    RecyclerView recyclerView;
    MediaContributionAdapter adapter;

    private View rootView;
    ProgressView progressView;
    TextView emptyView, refreshView;

    /**
     * Defaults to 2 in onCreate. It is written to the saved-state bundle under KEY_LIST_TYPE in onSaveInstanceState
     * and read back in onCreate.
     */
    private int listType;
    /**
     * Number of change notifications since the last reload. Each notification adds one, and
     * resetAndReload sets it back to 0. It controls whether the banner can reappear on scroll and
     * whether onResume reloads.
     */
    int newContributionCount = 0;

    /**
     * Created at the end of onViewCreated. The banner updates from update and the delayed scroll
     * restore both post to it.
     */
    Handler handler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState, so a recreated fragment keeps its list type instead
            // of falling back to 2.
            listType = savedInstanceState.getInt("com.alnomex.evgenie.KEY_LIST_TYPE");
        } else {
            listType = 2;
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.contribution_feed_fragment;
    }

    @Override
    protected final void onViewCreated(View rootView) {
        this.rootView = rootView;
        progressView = (ProgressView) this.rootView.findViewById(R.id.progress_linear_colors);
        emptyView = (TextView) rootView.findViewById(R.id.emptyTv);
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.contributions_recycler_view);
        // Spacing is applied per item by ItemSpacingDecoration below, using the pixel size read at
        // class load.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(verticalItemSpace));
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling down (dy > 0) hides a visible banner. Scrolling up shows it again only while
        // notifications are pending: with a count of 3 and dy = -12 it becomes visible, and with a
        // count of 0 it stays hidden.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (refreshView != null) {
                    if (dy > 0 && refreshView.getVisibility() == View.VISIBLE) {
                        refreshView.setVisibility(View.GONE);
                    } else if (dy < 0 && refreshView.getVisibility() == View.GONE && newContributionCount > 0) {
                        refreshView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // onPreExecute runs at once inside execute, before refreshView and handler are assigned
        // below, and it touches neither. onPostExecute, which uses handler, is queued on the UI
        // thread and runs only after this method returns.
        loadContributions();

        refreshView = (TextView) this.rootView.findViewById(R.id.textViewRefresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                refreshFeed();
            }
        });
        // Pairs with deleteObserver in onDestroyView; from here on, every database notification reaches
        // update.
        DatabaseManager.getInstance().addObserver(this);
        handler = new Handler();
    }

    @Override
    public final void refresh() {
    }

    /**
     * Called by the banner tap and by ContributionFeedActivity2 when a contribution is selected.
     * Errors, such as a missing banner view, are logged rather than thrown.
     */
    public final void refreshFeed() {
        try {
            refreshView.setVisibility(View.GONE);
            resetAndReload();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Every call starts a separate AsyncTask. Overlapping calls each install their own adapter
     * when they finish, so the last one to complete decides what is shown.
     */
    private void loadContributions() {
        new AsyncTask() {
            // Captured in onPreExecute before the adapter is replaced. It is -1 when capture
            // fails, and any value of 0 or less skips the restore.
            int firstVisiblePosition;

            @Override
            protected final Object doInBackground(Object[] params) {
                // Iterates a copy of the factory's result, and each contribution becomes one
                // top-level ContributionTreeItem in the same order.
                List<MediaContribution> rawList = new ArrayList<MediaContribution>(ContributionFactory.getAllContributions());
                List<MediaContributionAdapter.ContributionTreeItem> contributionList = new ArrayList<>();
                for (MediaContribution contribution : rawList) {
                    contributionList.add(new MediaContributionAdapter.ContributionTreeItem(contribution));
                }
                return contributionList;
            }

            @Override
            protected final void onPostExecute(Object result) {
                List<MediaContributionAdapter.ContributionTreeItem> contributionList =
                        (List<MediaContributionAdapter.ContributionTreeItem>) result;
                // When no FragmentActivity is returned, the loaded list is dropped and the views,
                // including a running progress view, are left as they were.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    adapter = new MediaContributionAdapter(activity, contributionList);
                    recyclerView.setAdapter(adapter);
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                        progressView.stop();
                    }
                    // Brings back the position saved before the reload, 500 ms after the adapter
                    // swap. For example, a list showing item 7 first before a reload is scrolled
                    // back to item 7.
                    if (this.firstVisiblePosition > 0) {
                        final int itemPosition = this.firstVisiblePosition;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                    layoutManager.scrollToPosition(itemPosition);
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                }
                            }
                        }, 500);
                    }
                    // The empty label is shown when adapter.getItemCount() returns 0 or less and hidden
                    // otherwise.
                    if (adapter == null || adapter.getItemCount() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected final void onPreExecute() {
                super.onPreExecute();
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Runs on the UI thread before the background work, so it reads the position
                    // from the current layout manager before the list changes.
                    this.firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    this.firstVisiblePosition = -1;
                }
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                    progressView.start();
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public final void onDestroyView() {
        try {
            DatabaseManager.getInstance().deleteObserver(this);
            try {
                MediaShareHelper.flushStorage();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            System.gc();
            unbindDrawables(recyclerView);
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            super.onDestroyView();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (newContributionCount > 0) resetAndReload();
    }

    @Override
    public final void onStop() {
        super.onStop();
        try {
            if (this.adapter != null) {
                new DismissReadContributionNotificationsTask(this.adapter).execute();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("com.alnomex.evgenie.KEY_LIST_TYPE", this.listType);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same handling as ContributionFeedActivity2 for request code 1500; other codes just go on
        // to the superclass.
        switch (requestCode) {
            case 1500:
                try {
                    MediaShareHelper.flushStorage();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            if (MediaContribution.class.equals(arg))
                showNewContributionCount();
            else if (arg instanceof ContributionObserverEvent) {
                showNewContributionCount();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Increments at once, then posts the banner update. The text reads the field when the runnable
     * runs, so three quick notifications can all show a count of 3.
     */
    private void showNewContributionCount() {
        newContributionCount++;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                refreshView.setText(getResources().getString(R.string.count_new_contributions, ContributionFeedFragment.this.newContributionCount));
                if (refreshView != null && refreshView.getVisibility() != View.VISIBLE) {
                    refreshView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The count is reset before loading, so notifications that arrive during the load count toward
     * the next banner.
     */
    private void resetAndReload() {
        newContributionCount = 0;
        loadContributions();
    }

    /**
     * Adds top spacing only to views tagged as parents whose adapter position is not 0.
     * A parent at any other position gets spacing pixels above it, and children and untagged views
     * get no offset.
     */
    public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            Object tag = view.getTag(R.id.tag_parent);
            // A missing tag or a non-Boolean tag counts as not a parent.
            boolean isParent = tag != null && tag instanceof Boolean ? (boolean) tag : false;

            if (isParent) {
                if (parent.getChildAdapterPosition(view) != 0) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // Called each time onPause runs; a failure is logged and does not interrupt it.
            JCVideoPlayer.releaseAllVideos();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}
