/*
 * Full-screen picker that steps through the values of a SparseArray in key order, showing the
 * current value in a TextSwitcher and speaking it. The range constructor fills keys startValue
 * through endValue inclusive, each mapped to its own decimal text. Scroll gestures move a position
 * index, clamped to the ends, with a sound effect and a vibration each time. The current position
 * is exposed by getIndexValue, and the prompt text always includes the current value.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;

public class NumberPickDialog extends FullScreenDialog {
	/**
	 * A position in the map, from 0 to size-1, not a key.
	 */
	private int indexValue = 0;
	private final String promptText;
	private TextSwitcher mText;
	private final SparseArray<String> map;
	private String prefix;

	public NumberPickDialog(Context ctx, String prompt, int startValue, int endValue) {
		super(ctx);
		this.promptText = prompt;
		map = new SparseArray<String>();
		for (; startValue <= endValue; startValue++) {
			map.put(startValue, String.valueOf(startValue));
		}
	}

	public NumberPickDialog(Context ctx, String prompt, SparseArray<String> map) {
		super(ctx);
		this.promptText = prompt;
		this.map = map;
	}

	public int getIndexValue() {
		return indexValue;
	}

	/**
	 * Takes a key and stores its position. Example: for the range 5 to 10, setIndexValue(7) stores
	 * 2, and 7 is displayed. Call it before show(), since onCreate reads the position.
	 */
	public void setIndexValue(int index) {
		this.indexValue = map.indexOfKey(index);
	}

	/**
	 * @param prefix the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.elvator.support.R.layout.dialog_confirm);
		mText = (TextSwitcher) findViewById(com.elvator.support.R.id.title);
		mText.setFactory(this);
		String value = map.valueAt(indexValue);
		mText.setText(value);
		compatIceCream(com.elvator.support.R.id.RelativeLayout);
	}

	private void promptValue() {
		String value = map.valueAt(indexValue);
		mText.setText(value);
		SessionManager.getInstance().speakNow(value);
	}

	/**
	 * At the last position the index stays put, but the sound, vibration and spoken value still
	 * happen.
	 */
	public void onScrollUp(int distance) {
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (indexValue < map.size() - 1) {
			indexValue++;
		}
		// 震动一次
		Util.notifyVibrate(getContext());
		promptValue();
	}

	/**
	 * At the first position the index stays at 0, but feedback is still given.
	 */
	public void onScrollDown(int distance) {
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (indexValue > 0) {
			indexValue--;
		}
		// 震动一次
		Util.notifyVibrate(getContext());
		promptValue();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		promptValue();
		return false;
	}

	@Override
	public String optPromptText() {
		String value = map.valueAt(indexValue);
		return promptText + ",当前为" + value;
	}

	@Override
	public String optCancelText() {
		return "左划取消";
	}

	@Override
	public String optOkText() {
		return "右划确认";
	}
}
