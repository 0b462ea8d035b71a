/*
 * Shows a date picker for a "calendar" function, stores the picked date as text in a property, and
 * lets the event go on only once the dialog has closed.
 */
package com.ralrorio.baseproject.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

public class DateUtil {

    /**
     * A date picker set to today. The picked date goes into the property "what" as yyyy-MM-dd.
     * When the dialog closes, picked or cancelled, the event goes on.
     */
    public static void showCalendarDialog(final Context context, final JSONObject function, final Event event) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months count from 0, so month index 2 is written as 03; Locale.US
                // keeps the digits plain ASCII.
                String date = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                PropertyManager.set(PropertyManager.getKey(function.optString("what")), date, null, context);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // Dismiss fires after a pick as well as after a cancel, so the next function runs once
        // either way, and after the date is set.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                event.prepareNextFunction();
            }
        });
        dialog.show();
    }
}
