/*
 * Lets the user pick a parent event from the events, leaving out the child event named in
 * the intent. onResume rebuilds the shared events list, and the adapter copies it into its own
 * items. A title filter typed into the text field is applied after a two-second pause on a
 * background thread, and redraws are posted back with runOnUiThread. A choice that
 * GeneralUtils.isSubEvent accepts against the child id is returned in the launching intent with
 * RESULT_OK. Otherwise a toast names the event and the row is removed.
 */
package com.alnomex.evgenie.edition;

import android.text.Editable;
import android.text.TextWatcher;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alnomex.evgenie.BaseListActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectParentEventActivity extends BaseListActivity {

    final Logger logger = LoggerFactory.getLogger(SelectParentEventActivity.class);

    @Override
    protected final int getLayoutResId() {
        return R.layout.select_parent_visit_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListAdapter(new ParentEventAdapter());

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int id, long rowId) {
                // The parameter named id is the list position, and it is used as such here and
                // below.
                EvEvent selectedEvent = (EvEvent) parent.getItemAtPosition(id);

                String idVisitChild = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_CHILD_ID");
                boolean isParentEventId = GeneralUtils.isSubEvent(selectedEvent.getId(), idVisitChild);

                if (!isParentEventId) {
                    // The result reuses the launching intent, so the caller gets back its own
                    // extras plus the selected parent id.
                    getIntent().putExtra("com.alnomex.evgenie.EXTRA_SELECTED_PARENT_VISIT_ID", selectedEvent.getId());
                    setResult(RESULT_OK, getIntent());

                    finish();
                } else {
                    Toast.makeText(SelectParentEventActivity.this, getResources().getString(R.string.toast_select_parent__set_as_parent, selectedEvent.getTitle()), Toast.LENGTH_LONG).show();
                    events.remove(selectedEvent);
                    ((ParentEventAdapter) getListAdapter()).refresh();
                }
            }
        });

        final EditText text = (EditText) findViewById(R.id.editTextFilter);

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is captured now so the delayed thread can tell whether the user kept
                // typing.
                final String typedText = s.toString();
                // Filter only once the text has stayed unchanged for two seconds
                Thread t = new Thread() {
                    public void run() {
                        try {
                            // Every keystroke starts its own thread. After the pause, only the
                            // thread whose captured text still matches the field filters; the
                            // others end without effect. For example, typing "ab" quickly leaves
                            // only the "ab" thread filtering.
                            sleep(2000);
                            String currentText = text.getText().toString();

                            if (typedText.equals(currentText)) {
                                // filter
                                ListView listView = getListView();
                                ParentEventAdapter visitsAdapter = (ParentEventAdapter) listView.getAdapter();

                                visitsAdapter.filter(text.getText().toString());
                            }
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                };
                t.start();
            }
        });

        findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Rebuilt on every onResume. The adapter's refresh and filter both copy from it, so it must be
     * set before either runs.
     */
    List<EvEvent> events;

    @Override
    protected void onResume() {
        super.onResume();

        // Find the child event, which is left out of the candidate parents
        String idVisitChild = getIntent().getStringExtra("com.alnomex.evgenie.EXTRA_VISIT_CHILD_ID");

        EvEvent eventChild = null;
        // Without a child id every event is a candidate.
        if (idVisitChild!=null ) {
            eventChild = EventController2.findEvent(idVisitChild);
        }

        events = new ArrayList<EvEvent>();

        for (EvEvent event : EventRepositoryHolder.getInstance().getAllEvents()) {
            // The empty branch skips the event whose id matches the child's; every other
            // event is kept.
            if (eventChild!=null && eventChild.getId().equals(event.getId())) {
            } else {
                events.add(event);
            }
        }

        ((ParentEventAdapter) getListAdapter()).refresh();
    }

    final class ParentEventAdapter extends BaseAdapter {

        private ArrayList<EvEvent> items = new ArrayList<EvEvent>();

        /**
         * Copies the current events into the adapter's own list and redraws. It is called from
         * onResume on the UI thread.
         */
        public void refresh() {
            items.clear();
            items.addAll(events);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items==null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            EvEvent event = (EvEvent) getItem(position);

            LayoutInflater inflater = LayoutInflater.from(SelectParentEventActivity.this);

            int layoutResource = R.layout.events_fragment_list_row_data_bloc;
            View v = inflater.inflate(layoutResource, null);
            UiHelper.bindEventCard(v, null, null, event, false, false, false, null, EventLifeCache.isEventAllowed(event));

            return v;
        }

        /**
         * Runs on the filter thread. A null or empty filter restores every event. Otherwise titles
         * and filter are both lowercased and matched by substring, so "Meet" keeps "Team meeting".
         * Events with a null title never match a non-empty filter. The item changes and the notify
         * step are posted to the UI thread.
         */
        public void filter(String filter) {
            if (filter==null || "".equals(filter)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();
                        items.addAll(events);
                        ParentEventAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                final String lowerFilter = filter.toLowerCase();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.clear();

                        for (EvEvent event : events) {
                            if (event.getTitle()!=null) {
                                String normalized = event.getTitle().toLowerCase();
                                if (normalized.contains(lowerFilter)) {
                                    items.add(event);
                                }
                            }
                        }

                        ParentEventAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
