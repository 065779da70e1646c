/*
 * Shows a MonthYearPicker in an alert dialog with OK and Cancel buttons, and reports the chosen
 * year and month only when OK is pressed. The dialog registers itself as the picker's date
 * listener, so each change in the picker is copied into mYear and mMonth. onClick hands those
 * fields to the OnDateSetListener on the positive button and cancels otherwise. The fields are
 * also kept in the saved-state bundle and pushed back into the picker on restore.
 */
package com.lanranor.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanranor.android.R;

import java.util.Calendar;

public class MonthYearPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, MonthYearPicker.OnDateSelectedListener {
    private static final String YEAR = "year";
    private static final String MONTH = "month";

    private final OnDateSetListener mDateSetListener;
    private final MonthYearPicker mDatePicker;

    private int mYear, mMonth;

    public interface OnDateSetListener {
        void onDateSet(MonthYearPicker view, int year, int month);
    }

    public MonthYearPickerDialog(Context context, OnDateSetListener callBack) {
        this(context, callBack, Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH));
    }

    public MonthYearPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear) {
        this(context, 0, callBack, year, monthOfYear);
    }

    /**
     * The shorter constructors pass 0 as theme and default to the current year and month.
     */
    public MonthYearPickerDialog(Context context, int theme, OnDateSetListener listener, int year, int monthOfYear) {
        super(context, theme);
        mDateSetListener = listener;
        mYear = year;
        mMonth = monthOfYear;

        Context themeContext = getContext();
        LayoutInflater inflater = LayoutInflater.from(themeContext);
        // No parent is given because setView attaches the view to the dialog.
        final View view = inflater.inflate(R.layout.month_year_picker_dialog, null);
        setView(view);
        setButton(BUTTON_POSITIVE, themeContext.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, themeContext.getString(android.R.string.cancel), this);

        mDatePicker = (MonthYearPicker) view.findViewById(R.id.monthYearPicker);
        // The year range is centred on the given year, so 2000 gives 1900 to 2100. The dialog is
        // passed in as listener, so later picker changes update mYear and mMonth.
        mDatePicker.init(year, monthOfYear, year - 100, year + 100, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The stored fields are reported, not values read from the picker, so they rely on
        // onDateSelected having tracked every change.
        if (which == BUTTON_POSITIVE) {
            if (mDateSetListener != null) {
                mDateSetListener.onDateSet(mDatePicker, mYear, mMonth);
            }
        } else {
            cancel();
        }
    }

    @Override
    public void onDateSelected(int year, int month) {
        // The picker calls this only when the year or month actually differs from its previous
        // value.
        mYear = year;
        mMonth = month;
    }

    public MonthYearPicker getDatePicker() {
        return mDatePicker;
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mYear);
        state.putInt(MONTH, mMonth);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mYear = savedInstanceState.getInt(YEAR);
        mMonth = savedInstanceState.getInt(MONTH);
        // The picker is re-initialised with a range recentred on the restored year, so the
        // restored year is always within the span.
        mDatePicker.init(mYear, mMonth, mYear - 100, mYear + 100, this);
    }

}
