/*
 * Builds a year, month and day chooser from three NumberPicker widgets whose values are zero-based
 * indexes into label arrays. initialize fills the year labels (from 2010) and the month labels,
 * and hooks both pickers so that any change calls resetDays, which rebuilds the day labels for the
 * chosen year and month. The three picker fields must be assigned before initialize runs.
 */
package com.dm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerTestActivity extends AppCompatActivity {

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_accessibility_number_picker);
    }

    private void initialize() {

        List<String> years = new ArrayList<>();
        for (int i = 0; i < 100; i++)
            years.add((2010 + i) + "年");

        // Index i shows year 2010 + i, so index 0 is 2010 and index 99 is 2109; resetDays relies
        // on the same offset.
        yearPicker.setDisplayedValues(years.toArray(new String[0]));
        yearPicker.setMaxValue(years.size() - 1);


        List<String> months = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            months.add(i + "月");

        monthPicker.setDisplayedValues(months.toArray(new String[0]));
        monthPicker.setMaxValue(months.size() - 1);

        // Both pickers trigger a rebuild because the year and the month together decide the length
        // of February.
        yearPicker.setOnValueChangedListener((numberPicker, i, i1) -> resetDays());

        monthPicker.setOnValueChangedListener((numberPicker, i, i1) -> resetDays());

        resetDays();
    }

    /**
     * Rebuilds the day labels from the selected indexes; the month index is zero-based, which
     * matches the order of maxDays.
     */
    private void resetDays() {
        List<String> days = new ArrayList<>();
        int year = yearPicker.getValue() + 2010;
        int month = monthPicker.getValue();
        int[] maxDays = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        // Gregorian leap rule: 2020 qualifies, while 2100 (divisible by 100 but not by 400) does
        // not.
        boolean runNian = ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));

        // Only February (index 1) gains a day, so February 2020 gives 28 + 1 = 29 labels.
        int max = maxDays[month] + (runNian && month == 1 ? 1 : 0);
        for (int i = 1; i <= max; i++) {
            days.add(i + "日");
        }
        // Dropping the maximum first keeps the old range from exceeding the new, possibly shorter,
        // label array, for example when going from 31 days to 28.
        dayPicker.setMaxValue(0);
        dayPicker.setDisplayedValues(days.toArray(new String[0]));
        dayPicker.setMaxValue(days.size() - 1);
        // Resets the selection to day 1 because the previously chosen day may no longer exist.
        dayPicker.setValue(0);
    }
}
