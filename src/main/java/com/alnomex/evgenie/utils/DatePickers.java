package com.alnomex.evgenie.utils;

import android.app.DatePickerDialog;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.alnomex.evgenie.DatePickerFactory;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker of the screens that browse a period (the map's date button): opens on the given day
 * and hands the chosen day, truncated to its start, back to the fragment when it is an
 * OnDatePickedListener, with the period type (0 day, 1 week, 2 two weeks, 3 month) the caller gave.
 */
public final class DatePickers {

    public interface OnDatePickedListener {
        void onDatePicked(Date day, int type);
    }

    private DatePickers() {
    }

    public static void show(final Fragment fragment, Date date, final int type) {
        Calendar shown = Calendar.getInstance();
        shown.setTime(date);
        DatePickerFactory.createDatePickerDialog(fragment.getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                GeneralUtils.truncateToDay(cal);
                if (fragment instanceof OnDatePickedListener) {
                    ((OnDatePickedListener) fragment).onDatePicked(cal.getTime(), type);
                }
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH)).show();
    }
}
