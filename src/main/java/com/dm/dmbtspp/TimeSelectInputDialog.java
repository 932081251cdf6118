/*
 * Shows an activity with two labelled input fields, watched by TimeContentWatcher instances in
 * month mode and time mode. Each watcher keeps its own state and records, from the text-change
 * callbacks, what was just deleted or typed and where the caret ended up. Both capture callbacks
 * skip their work while the watcher's processing flag is set.
 */
package com.dm.dmbtspp;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dm.mmc.R;

import java.util.Calendar;

public class TimeSelectInputDialog extends Activity {
    /**
     * Mode codes passed to TimeContentWatcher, whose constructor picks maxLength from them.
     */
    public static final int TIME_INPUT_METHOD_DAY = 1;
    public static final int TIME_INPUT_METHOD_MONTH = 2;
    public static final int TIME_INPUT_METHOD_TIME = 3;
    public static final int TIME_INPUT_METHOD_DATE = 4;

    private EditText edit1;
    private EditText edit2;
    private TextView text1;
    private TextView text2;

    private int inputMethod;
    private boolean inputRange;// 可以输入范围

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    private void initialize() {
        setContentView(R.layout.dialog_time_input);


        text1 = findViewById(R.id.text_time_1);
        text2 = findViewById(R.id.text_time_2);
        edit1 = findViewById(R.id.edit_content_1);
        edit2 = findViewById(R.id.edit_content_2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            text1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            text2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        edit1.setTextIsSelectable(false);
        edit2.setTextIsSelectable(false);

        edit1.addTextChangedListener(new TimeContentWatcher(edit1, TIME_INPUT_METHOD_MONTH));
        edit2.addTextChangedListener(new TimeContentWatcher(edit2, TIME_INPUT_METHOD_TIME));
    }

    private Calendar checkInput(String text) {


        return null;
    }


    /**
     * Holds the edit state of one EditText in one mode across the TextWatcher callbacks.
     */
    private static class TimeContentWatcher implements TextWatcher {

        private static final String splitNone = " ";
        private static final String splitTime = ":";
        private static final String splitDay = "-";

        private EditText edit;
        private String editName;

        private int maxLength;
        private String deleteContent;
        private String inputContent;
        private int curIndex;
        /**
         * While true, both capture callbacks return at once, so text changes made in that time
         * leave the recorded state as it was.
         */
        private boolean processing;

        private int inputMethod;

        TimeContentWatcher(EditText edit, int inputMethod) {
            this.edit = edit;
            this.inputMethod = inputMethod;

            // Length limits per mode are 6 for month and time, 8 for day and 14 for date; any
            // other mode leaves maxLength at 0.
            switch (inputMethod) {
                case TIME_INPUT_METHOD_TIME:
                case TIME_INPUT_METHOD_MONTH:
                    maxLength = 6;
                    break;
                case TIME_INPUT_METHOD_DAY:
                    maxLength = 8;
                    break;
                case TIME_INPUT_METHOD_DATE:
                    maxLength = 14;
                    break;
            }

            processing = false;
            curIndex = 0;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (processing) {
                return;
            }

            /** 删除操作*/
            if (after == 0) {
                // Points at the last removed character: deleting 2 characters starting at index 4
                // gives curIndex 5 and deleteContent the text at indexes 4 and 5.
                curIndex = start + count - 1;
                deleteContent = s.toString().substring(start, start + count);
            } else {
                // Any change that inserts text, including a replacement, clears the recorded
                // deletion.
                deleteContent = "";
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (processing) {
                return;
            }

            /** 新输入*/
            if (before == 0) {
                // Points just past the inserted text: typing 5 at index 2 gives curIndex 3 and
                // inputContent 5.
                curIndex = start + count;
                inputContent = s.toString().substring(start, start + count);
            } else {
                // A replacement (before > 0) records no input.
                inputContent = "";
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

}
