/*
 * Wraps the platform date dialog and passes a latest selectable date through to its DatePicker.
 */
package com.peldenor.android.ui;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

/**
 * A DatePickerDialog whose latest selectable date can be set.
 */
public class MDatePickerDialog extends DatePickerDialog {

    public MDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }

    public void setMaxDate(Calendar maxDate) {
        // The picker takes milliseconds, so the Calendar's exact instant, time of day included,
        // sets the limit.
        getDatePicker().setMaxDate(maxDate.getTimeInMillis());
    }
}
