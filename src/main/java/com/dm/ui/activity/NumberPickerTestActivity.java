package com.dm.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerTestActivity extends AppCompatActivity {

    private NumberPicker n1;
    private NumberPicker n2;
    private NumberPicker n3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_accessibility_number_picker);
    }

    private void initialize() {

        // Year picker holds 100 entries where index 0 is 2010, so index 99 is 2109; resetDays adds
        // 2010 back to the index.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < 100; i++)
            l.add((2010 + i) + "年");

        n1.setDisplayedValues(l.toArray(new String[0]));
        n1.setMaxValue(l.size() - 1);


        List<String> months = new ArrayList<>();
        for (int i = 1; i <= 12; i++)
            months.add(i + "月");

        n2.setDisplayedValues(months.toArray(new String[0]));
        n2.setMaxValue(months.size() - 1);

        n1.setOnValueChangedListener((numberPicker, i, i1) -> resetDays());

        n2.setOnValueChangedListener((numberPicker, i, i1) -> resetDays());

        resetDays();
    }

    private void resetDays() {
        List<String> days = new ArrayList<>();
        int year = n1.getValue() + 2010;
        int month = n2.getValue();
        int[] maxDays = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        // Gregorian leap-year rule: 2024 and 2000 are leap years, 2100 is not.
        boolean runNian = ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0));

        // month is the zero-based picker index, so February is index 1; for example, February 2024
        // gives 28 + 1 = 29 days.
        int max = maxDays[month] + (runNian && month == 1 ? 1 : 0);
        for (int i = 1; i <= max; i++) {
            days.add(i + "日");
        }
        // Max drops to 0 before the values are swapped because NumberPicker rejects a
        // displayed-values array shorter than the current range, as when going from 31 days to 28.
        n3.setMaxValue(0);
        n3.setDisplayedValues(days.toArray(new String[0]));
        n3.setMaxValue(days.size() - 1);
        // The day goes back to the 1st on every year or month change.
        n3.setValue(0);
    }
}
