package com.elvator.support.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows an icon named like "fa-music". Without an icon font it shows the name's glyph from a
 * small table, or nothing for an unknown name.
 */
public class FontAwesomeText extends TextView {
	public FontAwesomeText(Context context) {
		super(context);
	}

	public FontAwesomeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FontAwesomeText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setIcon(String name) {
		if ("fa-music".equals(name)) {
			setText("\u266B");
		} else {
			setText("");
		}
		setContentDescription(name);
	}
}
