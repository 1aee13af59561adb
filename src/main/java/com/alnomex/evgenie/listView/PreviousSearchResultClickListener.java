/*
 * Moves the events list back to the previous search hit and updates the "N results (k/N)" label.
 * The scan runs from cursor position[0] down to row 0. On a hit it sets the shared calendar to the
 * event's start, moves the cursor to the row before the hit, and lowers the counter
 * resultNumber[0] by one, stopping at 0. Both values are one-element arrays, so they last between
 * clicks. Day mode checks dayListView rows of view type 0 holding an EvEvent; other modes read
 * listView rows as Long ids.
 */
package com.alnomex.evgenie.listView;

import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.SharedCalendar;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEvent;

import java.util.HashMap;

final class PreviousSearchResultClickListener implements View.OnClickListener {
    final EventsMaterialFragment fragment;
    /**
     * Index where the backward scan starts, inclusive. After a hit it is set to the row before the
     * hit, which can be -1.
     */
    final int[] position;
    final HashMap events;
    /**
     * The k shown in "(k/N)"; it goes down by one for each hit found going backward.
     */
    final int[] resultNumber;
    final TextView resultText;

    PreviousSearchResultClickListener(EventsMaterialFragment fragment, int[] position, HashMap events, int[] resultNumber, TextView resultText) {
        this.fragment = fragment;
        this.position = position;
        this.events = events;
        this.resultNumber = resultNumber;
        this.resultText = resultText;
    }

    @Override
    public final void onClick(View view) {
        if (this.fragment.viewMode.equals("Day")) {
            EvEvent previousEvent = null;
            try {
                // walk back to the previous highlighted result
                for (int i = this.position[0]; i >= 0; i--) {
                    EvEvent itemAtPosition = (EvEvent) this.fragment.dayListView.getItemAtPosition(i);
                    // Only view-type-0 rows with an item are compared against the hit map.
                    if (this.fragment.dayAdapter.getItemViewType(i) == 0 && itemAtPosition != null) {
                        previousEvent = (EvEvent) this.events.get(itemAtPosition.getId());
                        if (previousEvent != null) {
                            SharedCalendar.getInstance().setTime(previousEvent.getStart());
                            this.position[0] = i - 1;
                            // i = -1 ends the loop right after the first hit.
                            i = -1;
                        }
                    }
                }
                // With no hit at or before the cursor, the cursor, selection, counter and label
                // all stay as they were.
                if (previousEvent != null) {
                    // A hit at row 5 sets position to 4 and selects row 4, one row of context
                    // above it. A hit at row 0 leaves position at -1, so row 0 is selected
                    // instead.
                    if (this.position[0] >= 0) {
                        this.fragment.dayListView.setSelection(this.position[0]);
                    } else {
                        this.fragment.dayListView.setSelection(this.position[0] + 1);
                    }
                    // The counter stops at 0: 2 becomes 1, and 0 stays 0.
                    if (this.resultNumber[0] <= 0) {
                        this.resultNumber[0] = 0;
                    } else {
                        this.resultNumber[0] = this.resultNumber[0] - 1;
                    }
                    if (this.events.size() == 1) {
                        // A single result always shows "(1/1)".
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__one_resultfound) + " (1/1)");
                    } else {
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__many_resultsfound) + " (" + this.resultNumber[0] + "/" + this.events.size() + ")");
                    }
                }
            } catch (Exception e) {
                // Errors are logged, not thrown; updates made before the failure are kept.
                EventsMaterialFragment.LOG.error("EventsMaterialFragment.openNavigationOnHighlightedResult().previous: " + e.getMessage(), e);
            }
        } else {
            EvEvent previousEvent = null;
            try {
                // Outside Day mode every row back to 0 is checked, and each item must be a Long
                // event id.
                for (int i = this.position[0]; i >= 0; i--) {
                    long previousEventId = (Long) this.fragment.listView.getItemAtPosition(i);
                    previousEvent = (EvEvent) this.events.get(previousEventId);
                    if (previousEvent != null) {
                        SharedCalendar.getInstance().setTime(previousEvent.getStart());
                        this.position[0] = i - 1;
                        i = -1;
                    }
                }
                if (previousEvent != null) {
                    if (this.position[0] >= 0) {
                        this.fragment.listView.setSelection(this.position[0]);
                    } else {
                        this.fragment.listView.setSelection(this.position[0] + 1);
                    }
                    if (this.resultNumber[0] <= 0) {
                        this.resultNumber[0] = 0;
                    } else {
                        this.resultNumber[0] = this.resultNumber[0] - 1;
                    }
                    if (this.events.size() == 1) {
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__one_resultfound) + " (1/1)");
                    } else {
                        this.resultText.setText(this.events.size() + " " + this.fragment.getResources().getString(R.string.event_fragment_actionbar__many_resultsfound) + " (" + this.resultNumber[0] + "/" + this.events.size() + ")");
                    }
                }
            } catch (Exception e2) {
                EventsMaterialFragment.LOG.error("EventsMaterialFragment.openNavigationOnHighlightedResult().previous: " + e2.getMessage(), e2);
            }
        }
    }
}
