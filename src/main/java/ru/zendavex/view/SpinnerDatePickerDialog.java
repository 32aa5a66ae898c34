/*
 * Opens the platform date picker dialog under the Holo light dialog theme, so the date is picked
 * with year, month and day spinners. The listener and the starting date go to the platform dialog
 * as they are given.
 */
package ru.zendavex.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker dialog with the year, month and day spinners (the Holo date picker) rather than a
 * calendar.
 */
public class SpinnerDatePickerDialog extends DatePickerDialog {

    /**
     * @param monthOfYear 0-based, as in Calendar
     */
    public SpinnerDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, monthOfYear, dayOfMonth);
    }
}
