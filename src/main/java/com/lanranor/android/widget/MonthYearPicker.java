package com.lanranor.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.lanranor.android.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Allows the user to pick a month and year.
 */
public class MonthYearPicker extends FrameLayout {

    private Calendar mCurrentDate;
    private int mStartYear;
    private int mEndYear;

    private NumberPicker mMonthPicker;
    private NumberPicker mYearPicker;

    private OnDateSelectedListener mOnDateSelectedListener;

    public MonthYearPicker(Context context) {
        super(context);
        init(null);
    }

    public MonthYearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MonthYearPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {

        // initialize to current month/year
        mCurrentDate = Calendar.getInstance();
        // Pins the day to the first of the month so that later month changes cannot roll over.
        // With a lenient Calendar, moving the 31st into a 30-day month would land in the following
        // month.
        mCurrentDate.set(Calendar.DAY_OF_MONTH, mCurrentDate.getActualMinimum(Calendar.DAY_OF_MONTH));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.date_picker, this);

        mMonthPicker = (NumberPicker) layout.findViewById(R.id.month);
        mYearPicker = (NumberPicker) layout.findViewById(R.id.year);

        // set the min and max years
        Calendar c = Calendar.getInstance();
        int thisYear = c.get(Calendar.YEAR);
        TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, R.styleable.MonthYearPicker);
        // Indices 0 and 1 of the MonthYearPicker styleable give the start and end year. Without
        // them the span is 100 years either side of the current year, 201 years in all.
        mStartYear = attrsArray.getInt(R.styleable.MonthYearPicker_startYear, thisYear - 100);
        mEndYear = attrsArray.getInt(R.styleable.MonthYearPicker_endYear, thisYear + 100);
        attrsArray.recycle();

        // set the month names
        String[] monthNames = new DateFormatSymbols().getMonths();
        // Picker values are 0-based month indices, the same numbering Calendar.MONTH uses. The
        // names end with an empty thirteenth one, which the calendar has no month for.
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(mCurrentDate.getActualMaximum(Calendar.MONTH));
        mMonthPicker.setDisplayedValues(monthNames);
        mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDate(getYear(), newVal);
            }
        });

        // set the year range
        updateYearPicker();
        mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDate(newVal, getMonth());
            }
        });
    }

    /**
     * The picker values are the years themselves, so setValue and getValue need no offset. The
     * label array needs one entry per year: a span from S to S+2 needs three labels. endYear is
     * expected to be at least startYear.
     */
    private void updateYearPicker() {
        // set the years
        String[] years = new String[(mEndYear - mStartYear) + 1];
        for (int i = 0; i < years.length; i++) {
            years[i] = Integer.toString(mStartYear + i);
        }
        mYearPicker.setMinValue(mStartYear);
        mYearPicker.setMaxValue(mEndYear);
        mYearPicker.setDisplayedValues(years);
    }

    /**
     * Sets the current date of the date picker.
     *
     * @param year                    The year
     * @param month                   The month
     * @param startYear               The start year
     * @param endYear                 The end year (inclusive)
     * @param onDateSelectedListener  Listener called when user selects a date
     */
    public void init(int year, int month, int startYear, int endYear, OnDateSelectedListener onDateSelectedListener) {
        // The listener is set before updateDate so that a move away from the current date is
        // reported to it.
        mOnDateSelectedListener = onDateSelectedListener;
        setYearSpan(startYear, endYear);
        updateDate(year, month);
    }

    private boolean isSameDate(int year, int month) {
        return mCurrentDate.get(Calendar.YEAR) == year && mCurrentDate.get(Calendar.MONTH) == month;
    }

    /**
     * Update the current date.
     *
     * @param year       The year.
     * @param month      The month.
     */
    public void updateDate(int year, int month) {
        // Compared before the fields are written, so only a real change of year or month notifies.
        // Setting the same date again stays silent.
        boolean dateChanged = !isSameDate(year, month);
        mCurrentDate.set(Calendar.YEAR, year);
        mCurrentDate.set(Calendar.MONTH, month);
        updateSpinners();
        if (dateChanged) {
            notifyDateChanged();
        }
    }

    private void updateSpinners() {
        // set the spinner values
        int year = mCurrentDate.get(Calendar.YEAR);
        mYearPicker.setValue(year);
        int monthOfYear = mCurrentDate.get(Calendar.MONTH);
        mMonthPicker.setValue(monthOfYear);
    }

    /**
     * @return The currently selected year.
     */
    public int getYear() {
        return mCurrentDate.get(Calendar.YEAR);
    }

    /**
     * @return The currently selected month.
     */
    public int getMonth() {
        return mCurrentDate.get(Calendar.MONTH);
    }

    /**
     * Sets the range of years that should be shown in the year spinner.
     * @param startYear First year in the range (inclusive)
     * @param endYear   Last year in the range (inclusive)
     */
    public void setYearSpan(int startYear, int endYear) {
        mStartYear = startYear;
        mEndYear = endYear;
        updateYearPicker();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mMonthPicker.setEnabled(enabled);
        mYearPicker.setEnabled(enabled);
    }

    /**
     * Notify the listener that the date has changed.
     */
    private void notifyDateChanged() {
        if (mOnDateSelectedListener != null && mCurrentDate != null) {
            mOnDateSelectedListener.onDateSelected(mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only year and month are saved; the year span and listener are not. Restoring goes
        // through updateDate, which notifies the listener if the restored date differs.
        return new SavedState(super.onSaveInstanceState(), getYear(), getMonth());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by this class's onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        updateDate(ss.mYear, ss.mMonth);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Returning true ends dispatch here, so only the formatted date is announced and not the
        // children's own text.
        onPopulateAccessibilityEvent(event);
        return true;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        // The day is always the first of the month, so only the month and year in this text carry
        // meaning.
        final String selectedDateUtterance = DateUtils.formatDateTime(getContext(), mCurrentDate.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        event.getText().add(selectedDateUtterance);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MonthYearPicker.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MonthYearPicker.class.getName());
    }

    private static class SavedState extends BaseSavedState {

        private final int mYear;
        private final int mMonth;

        private SavedState(Parcelable superState, int year, int month) {
            super(superState);
            mYear = year;
            mMonth = month;
        }

        private SavedState(Parcel in) {
            super(in);
            mYear = in.readInt();
            mMonth = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields are written after the superclass data and read back in the same order in
            // SavedState(Parcel). Changing the order on either side swaps the restored values.
            super.writeToParcel(dest, flags);
            dest.writeInt(mYear);
            dest.writeInt(mMonth);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * The callback used to indicate the date has been selected.
     */
    public interface OnDateSelectedListener {

        /**
         * Called upon selecting the date.
         *
         * @param year  The selected year.
         * @param month The selected month.
         */
        void onDateSelected(int year, int month);
    }

}
