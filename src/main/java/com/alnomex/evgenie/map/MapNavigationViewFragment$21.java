package com.alnomex.evgenie.map;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.alnomex.evgenie.DatePickerFactory;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.util.Calendar;

/**
 * Click listener that opens a date picker on the date returned by access$8500. When the user
 * confirms a different day, it passes that day to access$6000 and then calls refreshAll. The
 * picked date goes through GeneralUtils.truncateToDay before the comparison. This way a pick equal
 * to the date from access$8500 causes no refresh.
 */
final class MapNavigationViewFragment$21 implements View.OnClickListener {
	final MapNavigationViewFragment fragment;

	MapNavigationViewFragment$21(MapNavigationViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				// getInstance carries the current time of day, and only year, month and day are
				// overwritten here, so the truncation call below is needed before the equality
				// test.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				// DatePicker delivers a zero-based month, the same convention Calendar.MONTH uses,
				// so it is set unchanged.
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				GeneralUtils.truncateToDay(cal);
				
				// No need to refresh map if nothing has been updated
                if (!MapNavigationViewFragment.access$8500().equals(cal.getTime())) {

                    if (MapNavigationViewFragment.access$8500().after(cal.getTime())) {
                    }
						
						// Reached for any differing date, earlier or later than the date from
						// access$8500.
						MapNavigationViewFragment.access$6000(fragment, cal.getTime());

						fragment.refreshAll();
                }
			}
		};
		
		// calendar to be used in date picker : user selected date
        Calendar displayedDate = Calendar.getInstance();
        displayedDate.setTime(MapNavigationViewFragment.access$8500());
        
		// The picker opens on the year, month and day taken from displayedDate; the listener above
		// fires only when a date is confirmed.
		DatePickerDialog dialog = DatePickerFactory.createDatePickerDialog(fragment.j(),
                listener, displayedDate.get(Calendar.YEAR), displayedDate.get(Calendar.MONTH), displayedDate.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
}
