/*
 * Base for form screens made of text fields and one confirm button. The IME done, next and search
 * actions, a button click and the right soft key all call the subclass's onEditDone; the left soft
 * key steps back. The button reads "next step" or "ok" depending on which registered field has
 * focus. Each resume refreshes that label and opens the soft keyboard.
 */
package com.elvator.common;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class InputTouchFormActivity extends TouchFormActivity implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {
	private final List<EditText> mEditTexts = new ArrayList<EditText>();
	protected Button mButton;

	/**
	 * Registration order sets each field's position, which decides the button label.
	 */
	protected void registerEditText(EditText et) {
		mEditTexts.add(et);
		et.setOnEditorActionListener(this);
		et.setOnFocusChangeListener(this);
	}

	protected void registerButton(int rid) {
		mButton = (Button) findViewById(rid);
		if(mButton != null) {
			mButton.setOnClickListener(this);
		}
	}
	
	protected abstract void onEditDone();
	
	protected void onEditPrevious() {
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Calls onFocusChange directly so the label matches the focused field, or the first one,
		// on every resume.
		if(!mEditTexts.isEmpty()) {
			EditText firstView = mEditTexts.get(0);
			
			for (EditText et : mEditTexts) {
				if(et.hasFocus()) {
					firstView = et;
					break;
				}
			}
			
			onFocusChange(firstView, true);
			EdittextUtil.showSoftInput(firstView);
		}
	}

	@Override
	public void onClick(View v) {
		onEditDone();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
			// Done on a multi-line text field is left to the field itself
			if(actionId == EditorInfo.IME_ACTION_DONE && ((v.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE))) {
				return false;
			}
			onEditDone();
			return true;
		}

		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// With three fields, focus on index 0 or 1 gives "next step" and index 2 gives "ok". With
		// one field the label is left alone. mButton must already be registered when there are two
		// or more fields.
		if(hasFocus && mEditTexts.size() > 1) {
			int i = mEditTexts.indexOf(v);
			if(i >= 0 && i < mEditTexts.size() - 1) {
				mButton.setText(getString(R.string.nextstep));
			} else {
				mButton.setText(getString(R.string.ok));
			}
		}
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The right soft key confirms the input, the left soft key steps back
        if(KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()){
        	onEditDone();        	
        } else if (KeyEvent.KEYCODE_SOFT_LEFT == event.getKeyCode()){
			onEditPrevious();
		}
        // Both soft keys still reach the superclass after being handled here.
        return super.onKeyUp(keyCode, event);
    }

}
