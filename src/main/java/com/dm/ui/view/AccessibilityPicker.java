/*
 * A custom View subclass whose four constructors only forward to the matching View constructors,
 * adding no drawing, state or input handling of its own; the four-argument form needs API level 21
 * or higher.
 */
package com.dm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AccessibilityPicker extends View {

    public AccessibilityPicker(Context context) {
        super(context);
    }

    public AccessibilityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibilityPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AccessibilityPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
