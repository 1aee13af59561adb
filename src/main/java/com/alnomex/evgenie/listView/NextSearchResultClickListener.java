/*
 * Moves the events list forward to the next search hit and updates the "N results (k/N)" label.
 * position[0] is the cursor and resultNumber[0] is the counter. Both are one-element arrays, so
 * their values last between clicks and any other holder of the same arrays sees each change. In
 * "Day" mode the scan covers dayListView rows of view type 0 whose EvEvent id is a key in events.
 * In other modes listView rows are read as Long ids. A hit also sets the shared calendar's time to
 * the event's start.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;

import java.util.HashMap;

final class NextSearchResultClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    /**
     * Index where the next forward scan begins; after a hit it becomes the row just after the hit,
     * so the next click starts past it.
     */
    final int[] position;
    /**
     * Search hits keyed by event id; its size is the N shown in the label.
     */
    final HashMap events;
    /**
     * The k shown in "(k/N)"; it goes up by one for each hit found going forward.
     */
    final int[] resultNumber;
    final TextView resultText;

    NextSearchResultClickListener(EventsMaterialFragment fragment, int[] position, HashMap events, int[] resultNumber, TextView resultText) {
        this.fragment = fragment;
        this.position = position;
        this.events = events;
        this.resultNumber = resultNumber;
        this.resultText = resultText;
    }

    @Override
    public final void onClick(View view) {
        if (this.fragment.viewMode.equals("Day")) {
            EvEvent nextEvent = null;
            try {
                // walk forward to the next highlighted result
                for (int i = this.position[0]; i < this.fragment.dayListView.getCount(); i++) {
                    EvEvent itemAtPosition = (EvEvent) this.fragment.dayListView.getItemAtPosition(i);
                    // Only rows of view type 0 carry events, and the null check skips rows with no
                    // item.
                    if (this.fragment.dayAdapter.getItemViewType(i) == 0 && itemAtPosition != null) {
                        nextEvent = (EvEvent) this.events.get(itemAtPosition.getId());
                        if (nextEvent != null) {
                            SharedCalendar.getInstance().setTime(nextEvent.getStart());
                            this.position[0] = i + 1;
                            // Setting i to the count ends the loop after the first hit, once
                            // position[0] has moved past it.
                            i = this.fragment.dayListView.getCount();
                        }
                    }
                }
                // nextEvent is left non-null only when the loop stopped on a hit; with no hit
                // ahead, the cursor, selection and label stay unchanged.
                if (nextEvent != null) {
                    // One row above the hit is selected to keep context. A hit at row 5 sets
                    // position to 6 and selects row 4. A hit at row 0 or 1 gives position 1 or 2
                    // and selects the hit itself, so the selection never goes below 0.
                    if (this.position[0] > 2) {
                        this.fragment.dayListView.setSelection(this.position[0] - 2);
                    } else {
                        this.fragment.dayListView.setSelection(this.position[0] - 1);
                    }
                    this.resultNumber[0] = this.resultNumber[0] + 1;
                    if (this.events.size() == 1) {
                        // With a single result the label is fixed at "(1/1)", whatever the counter
                        // holds.
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__one_resultfound) + " (1/1)");
                    } else {
                        // For example, with 4 results on the second forward hit this reads "4
                        // <text> (2/4)".
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__many_resultsfound) + " (" + this.resultNumber[0] + "/" + this.events.size() + ")");
                    }
                }
            } catch (Exception e) {
                // Any exception in the scan or update is logged, not thrown, and steps already
                // done before it stay done.
                EventsMaterialFragment.LOG.error("EventsMaterialFragment.openNavigationOnHighlightedResult().next: " + e.getMessage(), e);
            }
        } else {
            EvEvent nextEvent = null;
            try {
                // Outside Day mode every row is checked, with no view-type filter, and each item
                // must be a Long event id.
                for (int i = this.position[0]; i < this.fragment.listView.getCount(); i++) {
                    long nextEventId = (Long) this.fragment.listView.getItemAtPosition(i);
                    nextEvent = (EvEvent) this.events.get(nextEventId);
                    if (nextEvent != null) {
                        SharedCalendar.getInstance().setTime(nextEvent.getStart());
                        this.position[0] = i + 1;
                        i = this.fragment.listView.getCount();
                    }
                }
                if (nextEvent != null) {
                    if (this.position[0] > 2) {
                        this.fragment.listView.setSelection(this.position[0] - 2);
                    } else {
                        this.fragment.listView.setSelection(this.position[0] - 1);
                    }
                    this.resultNumber[0] = this.resultNumber[0] + 1;
                    if (this.events.size() == 1) {
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__one_resultfound) + " (1/1)");
                    } else {
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__many_resultsfound) + " (" + this.resultNumber[0] + "/" + this.events.size() + ")");
                    }
                }
            } catch (Exception e2) {
                EventsMaterialFragment.LOG.error("EventsMaterialFragment.openNavigationOnHighlightedResult().next: " + e2.getMessage(), e2);
            }
        }
    }
}
