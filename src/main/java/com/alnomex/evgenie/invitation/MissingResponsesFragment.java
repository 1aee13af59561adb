/*
 * Lists the events where the current user's invitation is still unanswered or MAYBE. onCreateView
 * sets up the toolbar and starts loading; if the fragment is not attached yet, the load waits for
 * onAttach through pendingLoad. Loading runs in an AsyncTask: onPreExecute starts the progress
 * bar, doInBackground calls EventInvitations.getPendingEvents, and onPostExecute binds the result
 * to a MissingResponsesAdapter and stops the progress bar. rootView must be set before loadEvents
 * runs, because every step reads from it.
 */
package com.alnomex.evgenie.invitation;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.ProgressView;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MissingResponsesFragment extends Fragment {
    private static final Logger logger = LoggerFactory.getLogger(MissingResponsesFragment.class);

    private View rootView;
    private MissingResponsesAdapter adapter;
    private List<EvEvent> events;
    /**
     * Set when onCreateView runs before the fragment is attached, so that onAttach starts the load
     * instead.
     */
    private boolean pendingLoad;
    private ProgressView progressView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.missing_responses_fragment, container, false);
        rootView = view;
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Any failure while setting up the action bar, a null one included, is swallowed so that
        // the view is still returned.
        try {
            assert actionBar != null;
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getResources().getString(R.string.missing_responses_title));
            actionBar.setSubtitle("");
        } catch (Exception ex) {
        }
        TextView toolbarTitle = UiHelper.getToolbarTitleView(toolbar);
        if (toolbarTitle != null) {
            // Tapping the toolbar title closes the hosting activity, the same as the Up button.
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        if (isAdded()) loadEvents();
        else pendingLoad = true;

        return rootView;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (pendingLoad) loadEvents();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_missing_responses, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    private void loadEvents() {
        new AsyncTask<Void, Integer, Void>() {

            private Void loadEventsInBackground() {
                try {
                    // On failure the list falls back to empty, so onPostExecute shows the empty
                    // view instead of failing on null.
                    events = EventInvitations.getPendingEvents();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    events = new ArrayList<EvEvent>();
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                return loadEventsInBackground();
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    super.onPostExecute(result);
                    ListView listView = (ListView) rootView.findViewById(R.id.visitListView);
                    FragmentActivity parent = getActivity();
                    // The activity may already be gone when loading finishes, and in that case no
                    // adapter is set.
                    if (parent != null) {
                        adapter = new MissingResponsesAdapter(MissingResponsesFragment.this, parent, events);
                        listView.setAdapter(adapter);
                        // An empty result reveals the android.R.id.empty view, if the layout has
                        // one.
                        if (events.size() == 0) {
                            View emptyView = rootView.findViewById(android.R.id.empty);
                            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    // progressView was assigned in onPreExecute, which AsyncTask runs before
                    // doInBackground.
                    progressView.stop();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressView = (ProgressView) rootView.findViewById(R.id.progress_linear_colors);
                progressView.start();
            }
        }.execute();
    }

}
