/*
 * Spinner adapter that shows a list of events, one row per list index. Each row shows the event's
 * title and a round marker. The marker is coloured from the configured state whose value matches
 * the event's state, or white when there is no match or the lookup fails.
 */
package com.alnomex.evgenie.capture;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.model.EvEvent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EventSpinnerAdapter extends BaseAdapter
{
    private static final Logger LOG = LoggerFactory.getLogger(EventSpinnerAdapter.class);
    private final Context context;
    /**
     * The list is held by reference, and each adapter position is used directly as an index into
     * it.
     */
    private final List<EvEvent> events;

    EventSpinnerAdapter(Context context, List<EvEvent> events)
    {
        this.events = events;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return this.events.size();
    }

    public final EvEvent getEvent(int position)
    {
        // List.get throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
        return this.events.get(position);
    }

    @Override
    public Object getItem(int position)
    {
        return getEvent(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position itself is the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EvEvent event = getEvent(position);
        // A new row is inflated on every call and convertView is never reused. With a null parent,
        // the root's layout_ attributes from XML are not applied.
        ViewGroup row = (ViewGroup)LayoutInflater.from(this.context).inflate(R.layout.capture_events_spinner, null);
        ((TextView)row.findViewById(R.id.title)).setText(event.getTitle());
        // Opaque white in ARGB is the default marker colour.
        int color = 0xFFFFFFFF;
        try
        {
            // States are looked up by the string form of the event's state; for example, state 3
            // is looked up as "3".
            ConfigEventState state = EventConfigHolder.getInstance().getStates().getByValue("" + event.getState());
            if (state != null)
                color = state.getOpaqueColor();
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage(), e);
            // Any failure in the configuration lookup resets the colour to white rather than
            // breaking the row.
            color = 0xFFFFFFFF;
        }
        View stateView = row.findViewById(R.id.state);
        // The oval is sized as a square from the marker view's current height and painted with the
        // chosen colour.
        ShapeDrawable stateDrawable = new ShapeDrawable(new OvalShape());
        stateDrawable.setIntrinsicHeight(stateView.getHeight());
        stateDrawable.setIntrinsicWidth(stateView.getHeight());
        stateDrawable.setBounds(new Rect(0, 0, stateView.getHeight(), stateView.getHeight()));
        stateDrawable.getPaint().setColor(color);
        stateView.setBackgroundDrawable(stateDrawable);
        return row;
    }
}
