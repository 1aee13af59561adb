/*
 * Recurrence-choice handler that purges either the chosen event alone or its recurrences, then
 * tells database listeners that events changed. The base RecurrenceChoiceListener handles the
 * click before the include flags are read. An error is logged and stops any remaining purges.
 */
package com.alnomex.evgenie.controller;

import android.content.DialogInterface;

import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.model.EvEvent;

import java.util.ArrayList;
import java.util.List;

final class PurgeEventRecurrenceChoiceListener extends EventNativeController.RecurrenceChoiceListener
{
    final boolean purge;
    final EvEvent event;
    final EventNativeController controller;
    
    PurgeEventRecurrenceChoiceListener(EventNativeController controller, EvEvent event)
    {
        this.controller = controller;
        this.purge = true;
        this.event = event;
    }
    
    @Override
    public final void onClick(DialogInterface dialog,
            int which)
    {
        super.onClick(dialog, which);
        
        try
        {
            List<EvEvent> events;
            
            DataAccess.getInstance();

            // either the whole recurrence series or only the selected event
            if (getIncludeFuture())
            {
                // The include-past flag is passed through here, so it matters only when future
                // occurrences are included.
                events = DataAccess.getRecurrences(event, this.getIncludePast());
            }
            else
            {
                events = new ArrayList<EvEvent>();
                events.add(event);
            }

            for (EvEvent each : events)
            {
                // The purge flag is fixed at true by the constructor for this listener.
                EventNativeController.purgeEvent(each, this.purge);
            }

            // The change notice is sent once after the loop rather than per event; an exception in
            // any purge skips it.
            DatabaseManager.getInstance().notifyChanged(EvEvent.class);
        }
        catch (Exception e)
        {
            EventNativeController.logger.error(e.getMessage(), e);
        }
    }
}
