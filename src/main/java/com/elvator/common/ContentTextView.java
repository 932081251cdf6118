package com.elvator.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Read-only text area of the reading views: an EditText so that a selection and spans can be
 * set on its text.
 */
public class ContentTextView extends EditText {
	public ContentTextView(Context context) {
		super(context);
	}

	public ContentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
