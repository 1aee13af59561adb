/*
 * Builds DatePickerDialogs for a listener and an initial date, choosing the styling by device. On
 * a device whose manufacturer string matches a fixed name (ignoring case) and runs API level 21 or
 * 22, the dialog gets a context wrapped in the platform Holo light dialog theme. Everywhere else
 * it uses the app's own alert dialog style resource.
 */
package com.alnomex.evgenie;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.alnomex.evgenie.app.R;

public final class DatePickerFactory {
    private static boolean isSamsungBuggyDevice() {
        boolean isBuggy =
                android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
                        ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) &&
                                (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1));
        return isBuggy;
    }

    /**
     * monthOfYear is zero-based, as DatePickerDialog expects.
     */
    public static DatePickerDialog createDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog datePickerDialog = isSamsungBuggyDevice() ?
            new DatePickerDialog(
                isSamsungBuggyDevice() ?
                        new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) :
                                            context,
                listener,
                year,
                monthOfYear,
                dayOfMonth)
            :
            new DatePickerDialog(
                context,
                R.style.EvgenieAppCompatAlertDialogStyle,
                listener,
                year,
                monthOfYear,
                dayOfMonth);
        return datePickerDialog;
    }
}
