/*
 * Protected action that moves an event to a new time: the base ProtectedAction gets the host
 * fragment, the event and the callback, while performAction hands the moved event and the new date
 * to the event controller.
 */
package com.alnomex.evgenie.calendar_v2;

import android.support.v4.app.Fragment;

import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;

final class RescheduleEventAction extends ProtectedAction {
    final NativeCalendarDayFragment fragment;
    final Integer deltaPixels;
    final EvEvent movedEvent;
    final Calendar newDate;

    RescheduleEventAction(NativeCalendarDayFragment fragment, Fragment hostFragment, EvEvent event, ProtectedAction.AuthenticatorCallback callback, EvEvent movedEvent, Calendar newDate) {
        super(hostFragment, event, callback);
        this.fragment = fragment;
        // No pixel offset is captured, so the offset branch below is never taken.
        this.deltaPixels = null;
        this.movedEvent = movedEvent;
        this.newDate = newDate;
    }

    @Override
    protected final boolean performAction() {
        boolean rescheduled;
        try {
            // With an offset, pixels become minutes as pixels divided by hour height times 60,
            // rounded to the nearest 15; for example 90 pixels at 60 pixels per hour gives 90
            // minutes.
            EventNativeController.getInstance().rescheduleEvent(fragment, this.movedEvent, this.newDate.getTime(), this.deltaPixels != null ? Integer.valueOf(GeneralUtils.roundToNearest15(Integer.valueOf((int) ((((float) this.deltaPixels.intValue()) / fragment.getHourHeight()) * 60.0f)).intValue())) : null);
            rescheduled = true;
        } catch (Exception e) {
            NativeCalendarDayFragment.logger.error(e.getMessage(), e);
            rescheduled = false;
        }
        return rescheduled;
    }
}
