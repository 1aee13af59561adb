/*
 * Supplies the rows for the selected day's visit list. refreshEvents rebuilds its event list from
 * the repository's events on the shared calendar date, and each event becomes a compact event
 * card. Tapping a card starts a ConsultEventAction against the owning fragment, with a snackbar
 * enabled and an unlock requested.
 */
package com.alnomex.evgenie.calendar_v2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.action.ConsultEventAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventLifeCache;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DayVisitsAdapter extends BaseAdapter {
    private static final Logger log = LoggerFactory.getLogger(DayVisitsAdapter.class);

	/**
	 * Replaced by a new list on every refresh and never changed in place. It starts empty, so the
	 * list shows nothing until refreshEvents runs.
	 */
	private List<EvEvent> events;
    private final SelectedDayFragment fragment;

    DayVisitsAdapter(SelectedDayFragment fragment) {
        this.fragment = fragment;
        this.events = new ArrayList<EvEvent>();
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
		// The id is just the position, so an id does not follow its event when a refresh reorders
		// the rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(EvgenieApplication.getAppContext()).inflate(
				R.layout.event_view_compact, null);
		final EvEvent event = (EvEvent) getItem(position);

        try {
			// The last argument passes EventLifeCache's allow check through to the card binding.
			// If binding fails, the error is logged and the row is still returned, possibly
			// unbound and without a click handler.
			UiHelper.bindEventCard(view, null, null, event, false, false, false, null, EventLifeCache.isEventAllowed(event));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ConsultEventAction action = new ConsultEventAction(fragment, event);
                    action.enableSnackbar();
                    action.requestUnlock();
                }
            });
		} catch (Exception e) {
            log.error(e.getMessage(), e);
		}
		return view;
	}

	public void refreshEvents() {
		Date selectedDate = SelectedDayFragment.getSelectedDate();

		if (selectedDate != null) {
			Set<EvEvent> dayEvents = EventRepositoryHolder.getInstance().getEventsOnDay(selectedDate);
			// The set is copied into a list so rows can be addressed by position, and row order is
			// the set's iteration order.
			this.events = new ArrayList<EvEvent>(dayEvents);
        } else {
			this.events = new ArrayList<EvEvent>();
		}

		notifyDataSetChanged();
	}
}
