/*
 * Rows of MissingResponsesFragment: one card per event still awaiting the user's answer, with its
 * start date and time. A tap opens the event (after the unlock check), where the answer is given.
 */
package com.alnomex.evgenie.invitation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.List;

public class MissingResponsesAdapter extends BaseAdapter {

    private final Fragment fragment;
    private final FragmentActivity activity;
    /**
     * Kept as passed in; count, items and rows all read this list, so changes to it need the
     * adapter to be notified before the list view sees them.
     */
    private final List<EvEvent> events;

    public MissingResponsesAdapter(Fragment fragment, FragmentActivity activity, List<EvEvent> events) {
        this.fragment = fragment;
        this.activity = activity;
        this.events = events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not event identifiers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EvEvent event = events.get(position);
        // convertView is not reused, so each call inflates a fresh row and scrolling builds new
        // views.
        View row = activity.getLayoutInflater().inflate(R.layout.events_fragment_list_row_data_bloc, parent, false);
        UiHelper.bindEventCard(row, null, null, event, false, false, false, null, true);
        ((TextView) row.findViewById(R.id.textView_startEvent)).setText(DateFormats.formatShortDate(event.getStart(), true));
        // The click captures this row's event, and the snackbar is enabled before requestUnlock so
        // it is already set when the unlock request starts the action.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsultEventAction action = new ConsultEventAction(fragment, event);
                action.enableSnackbar();
                action.requestUnlock();
            }
        });
        return row;
    }
}
