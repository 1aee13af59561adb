/*
 * Number-picker dialog that sets a reminder's offset from the picked days, hours and minutes. It
 * creates the reminder on first use and updates it afterwards. The reminder lives in the tag of
 * reminderTag, which ties the row to its EvEventReminder, and the duration text is refreshed
 * through EventEditFragment.editReminder.
 */
package com.alnomex.evgenie.edition;

import android.view.View;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.EvEventReminder;

final class ReminderDelayListener extends NumberPickerDialog {
    final EventEditFragment fragment;
    final boolean negative;
    final View durationRow;
    final View reminderTag;

    ReminderDelayListener(EventEditFragment fragment, boolean negative, View durationRow, View reminderTag) {
        super();
        this.fragment = fragment;
        this.negative = negative;
        this.durationRow = durationRow;
        this.reminderTag = reminderTag;
    }

    @Override
    public final void onClick(View view) {
        // picked days, hours and minutes, counted in minutes
        int minutes = this.getFirstValue() * 24 * 60 + this.getSecondValue() * 60 + this.getThirdValue();
        // A negative listener flips the sign: 1 day, 2 h and 30 min give 1590, stored as -1590.
        if(this.negative) {
            minutes *= -1;
        }

        try {
            TextView durationView = (TextView)this.durationRow.findViewById(R.id.edit_visit_detail__alarm_duration);
            // A missing tag means this row has no reminder yet.
            EvEventReminder reminder = this.reminderTag.getTag() == null ? null : (EvEventReminder)this.reminderTag.getTag();
            if(reminder == null) {
                EvEventReminder created = EvEventReminder.create(minutes);
                this.fragment.event.getAlarms().add(created);
                // Storing the new reminder in the tag makes the next pick on this row update it
                // instead of adding a second one.
                this.reminderTag.setTag(created);
                EventEditFragment.editReminder(this.fragment, durationView, created);
            }
            else {
                this.fragment.event.getAlarms().updateAlarm(reminder, minutes, null, null);
                EventEditFragment.editReminder(this.fragment, durationView, reminder);
            }
        }
        catch(Exception e) {
            // Errors are only logged, and the dialog still closes below.
            EventEditFragment.logger.error(e.getMessage());
        }

        this.getDialog().dismiss();
    }
}
