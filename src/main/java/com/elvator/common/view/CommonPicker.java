/*
 * Shows one value from an inclusive integer range or from a string array in a TextView, changes it
 * through arrow keys, gestures or typed digits, and speaks each new value through SessionManager.
 * setValueSet must be called first: until then mSize holds NO_RANGE_SETTED and moveTo ignores
 * every move. All changes pass through moveTo, which wraps or clamps the target, updates the text,
 * lets the listeners supply the spoken description and then announces it. Digits gather in
 * mNumInput and are committed after a pause of KEY_INPUT_INTERVAL_LIMIT, on '#', or at once when
 * another digit could not fit, while '*' negates and commits.
 */
package com.elvator.common.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SessionManager;
import com.elvator.common.Util2;

public class CommonPicker extends TextView {
	public final static int DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING = 10;
	public final static int DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING = 25;
	
	/**
	 * Inclusive range mStart..mEnd with mSize = mEnd - mStart + 1; with mItems set, mStart is 0,
	 * so mCurValue is a direct index into mItems.
	 */
	private int mSize, mStart, mEnd;
	private boolean mIsCirculated;
	private int mCurValue;
	private String[] mItems;// if null, the value are from mStart to mEnd
							// else the values are mItems[mStart] to mItems[mEnd]
	private int mMoveOffsetAtSingleFling, mMoveOffsetAtDoubleFling; 

	private Runnable mDelayRunnable;
	private int mDelayTime;
	private Handler mDelayHandler = new Handler();
	/**
	 * Guards mDelayRunnable and mIsDelayRunnableUsed, which are touched both by moves and by the
	 * speech-completion and handler callbacks.
	 */
	private Object mDelayLock = new byte[0];
	//mDelayRunnable被mDelayHandler接收了即意味着被使用
	//mDelayRunnable可以被更新,所以需要单独用一个字段标记它是否被使用了
	private boolean mIsDelayRunnableUsed = false;
	
	private CommonViewKeyManager mKeyManager = new CommonViewKeyManager();
	
	public interface OnValueOverRangeListener {
		public String onValueOverRange(boolean isOverEnd, boolean isCirculated);
	}
	
	public interface OnValueChangedListener {
		public String onValueChanged(int oldValue, int newValue);
	}
	
	public interface OnValueSetChangedListener {
		public void onValueSetChanged(int start, int size, int initValue);
	}
	
	/**
	 * Milliseconds without a new digit after which the typed number is committed.
	 */
	private static final int KEY_INPUT_INTERVAL_LIMIT = 3000;
	private static final int NO_RANGE_SETTED = -1;
	
	private OnValueChangedListener mValueListener = null;
	private OnValueOverRangeListener mOverRangeListener = null;
	private OnValueSetChangedListener mValueSetListener = null;
	
	private int mNumInput = 0;
	private boolean mHasNumInput = false;
	private Handler mNumInputHandler = new Handler();
	private Runnable mNumInputRunnable = null;
	private Object mNumInputLock = new byte[0];
	
	/**
	 * Posted after each digit; it commits only while it is still the current mNumInputRunnable, so
	 * an older post that a newer digit replaced does nothing.
	 */
	private class NumInputRunnanle implements Runnable {
		@Override
		public void run() {
			synchronized(mNumInputLock) {
				if(mNumInputRunnable == this) {
					setValueFromInput();
					mNumInputRunnable = null;
				}
			}
		}
	}
	
	public CommonPicker(Context context) {
		super(context);
		init();
	}
	
	public CommonPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CommonPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		mIsCirculated = false;
		mSize = NO_RANGE_SETTED;
		mMoveOffsetAtSingleFling = DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING;
		mMoveOffsetAtDoubleFling = DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING; 
	}
	
	/**
	 * 设置是否循环滚动
	 * */
	public void setCirculation(boolean isCirculated) {
		mIsCirculated = isCirculated;
	}
	
	/**
	 * 当前是否是循环滚动状态
	 * */
	public boolean isCirculation() {
		return mIsCirculated;
	}
	
	/**
	 * 设置值集合（单位偏移量，双位偏移量为默认值）
	 * */
	public void setValueSet(int start, int size, int initValue) {
		setValueSet(start, size, initValue, DEFALUT_MOVE_OFFSET_AT_SINGLE_FLING, DEFALUT_MOVE_OFFSET_AT_DOUBLE_FLING);
	}
	
	/**
	 * 设置值集合（单位偏移量，双位偏移量固定）
	 * */
	public void setValueSet(int start, int size, int initValue, int moveOffsetAtSingleFling, int moveOffsetAtDoubleFling) {
		// mEnd is computed as start + size - 1, so size must be at least 1 for the range to hold
		// any value.
		if(size <= 0) {
			throw new IllegalArgumentException("The size of picker must be larger than zero.");
		}
		
		setValueSet(null, size, start, initValue, moveOffsetAtSingleFling, moveOffsetAtDoubleFling);
	}
	
	/**
	 * 设置值集合（单位偏移量，双位偏移量固定）
	 * */
	public void setValueSet(String[] items, int initValue, int moveOffsetAtSingleFling, int moveOffsetAtDoubleFling) {
		if(items == null || items.length == 0) {
			throw new IllegalArgumentException("The size of picker must be larger than zero.");
		}
		
		setValueSet(items, items.length, 0, initValue, moveOffsetAtSingleFling, moveOffsetAtDoubleFling);
	}
	
	private void setValueSet(String[] items, int size, int start, int initValue, int moveOffsetAtSingleFling, int moveOffsetAtDoubleFling) {
		mItems = items;

		mSize = size;
		
		mStart = start;
		// Example: start 1, size 12 gives the range 1..12.
		mEnd = start + size - 1;
		
		mMoveOffsetAtSingleFling = moveOffsetAtSingleFling;
		mMoveOffsetAtDoubleFling = moveOffsetAtDoubleFling;
		// Runs after the new range is stored so that initValue is wrapped or clamped against it;
		// this also fires the value listener and speech.
		moveTo(initValue);
		
		if(mValueSetListener != null) {
			// The listener receives the requested initValue, not the clamped one.
			mValueSetListener.onValueSetChanged(start, size, initValue);
		}
	}
	
	/**
	 * 获取当前值（值集合中的序号）
	 * */
	public int getValue() {
		return mCurValue;
	}
	
	/**
	 * 获取当前值对应的字符串描述
	 * */
	public String getValueString() {
		return mItems != null ? mItems[mCurValue] : ("" + mCurValue);
	}
	
	/**
	 * 变化一个偏移（正数为向下，负数为向上）
	 * */
	public void move(int offset) {
		moveTo(mCurValue + offset);
	}
	
	/**
	 * 手指触摸滑动一定的偏移（向下单位偏移量）
	 * */
	public void moveDownAtSingleFling() {
		moveTo(mCurValue + mMoveOffsetAtSingleFling);
	}
	
	/**
	 * 手指触摸滑动一定的偏移（向上单位偏移量）
	 * */
	public void moveUpAtSingleFling() {
		moveTo(mCurValue - mMoveOffsetAtSingleFling);
	}
	
	/**
	 * 手指触摸滑动一定的偏移（向下双位偏移量）
	 * */
	public void moveDownAtDoubleFling() {
		moveTo(mCurValue + mMoveOffsetAtDoubleFling);
	}
	
	/**
	 * 手指触摸滑动一定的偏移（向上双位偏移量）
	 * */
	public void moveUpAtDoubleFling() {
		moveTo(mCurValue - mMoveOffsetAtDoubleFling);
	}
	
	private void moveTo(int des) {
		if(mSize == NO_RANGE_SETTED) {
			return;
		}
		
		// Any move drops pending speech and any registered delayed action before the new value is
		// announced.
		removeDelayDoingCallback();
		
		// Only single steps play the switch effect here; gesture handlers play it themselves for
		// larger jumps.
		if(Math.abs(des - mCurValue) == 1) {
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}

		int oldValue = mCurValue;
		int validDes;
		if(des < mStart || des > mEnd) { 
			if(mIsCirculated) {
				// Java's % keeps the sign of the dividend, so a second modulo is needed. Example
				// with range 1..12: des 14 gives 13 % 12 = 1, so value 2; des 0 gives -1, then (-1
				// + 12) % 12 = 11, so value 12.
				int offset = (des - mStart) % mSize;
				offset = (offset + mSize) % mSize;
				validDes = mStart + offset;
			} else {
				validDes = des;
			}
		} else {
			validDes = des;
		}
		
		// Without circulation this clamps to the ends, e.g. des 20 in 1..12 becomes 12; with
		// circulation the value is already in range.
		validDes = Math.min(mEnd, validDes);
		mCurValue = Math.max(mStart, validDes);
	
		updateText();

		String changedValueDescription = null;

		// A non-null string from the value listener replaces the default spoken text, which is the
		// current value string.
		if(mValueListener != null) {
			changedValueDescription = mValueListener.onValueChanged(oldValue, mCurValue);
		}
		
		// Decided from the requested des, so the over-range listener fires even when circulation
		// wrapped the value, and its non-null result overrides the value listener's text.
		if(mOverRangeListener != null) {
			String overRangeDescription = null;
			if(des < mStart) { // < mStart
				overRangeDescription = mOverRangeListener.onValueOverRange(false, mIsCirculated);
			} else if(des > mEnd) { // > mEnd
				overRangeDescription = mOverRangeListener.onValueOverRange(true, mIsCirculated);
			}
			if(overRangeDescription != null) {
				changedValueDescription = overRangeDescription;
			}
		}
		
		speakValueChange(changedValueDescription);
	}
	
	private void speakValueChange(String speakString) {
		speakString = speakString == null ? getValueString() : speakString;
		
		// A registered action is posted mDelayTime after speech ends, but only if it is still the
		// registered one; marking it used tells removeDelayDoingCallback that it must be removed
		// from the handler.
		if(mDelayRunnable != null) {
			final Runnable savedRunnable = mDelayRunnable;
			SessionManager.getInstance().speakNowWithRunnable(speakString, new Runnable() {
				@Override
				public void run() {
					synchronized (mDelayLock) {
						if(mDelayRunnable == savedRunnable) {
							mDelayHandler.postDelayed(mDelayRunnable, mDelayTime);
							mIsDelayRunnableUsed = true;
						}
					}
				}
			});
		} else {
			SessionManager.getInstance().speakNow(speakString);
		}
	}
	
	/**
	 * 播报当前值后一定时间内如果不改变值，则触发runnable
	 * */
	public void delayDoingForCurValueAfterReport(final Runnable r, int delay) {
		// Nothing is scheduled here. Because moveTo clears the registered action before calling
		// the listeners, an action set here is used by speakValueChange only when it is registered
		// during that window, e.g. from inside onValueChanged or onValueOverRange.
		if(r != null && delay >= 0) {
			mDelayTime = delay;
			mIsDelayRunnableUsed = false;
			mDelayRunnable = new Runnable() {
				@Override
				public void run() {
					synchronized (mDelayLock) {
						// The identity check makes a replaced or cleared action that was already
						// posted do nothing, and clearing the field makes it run at most once.
						if(mDelayRunnable == this) {
							r.run();
							mDelayRunnable = null;
						}
					}
				}
			};
		}
	}
	
	private void removeDelayDoingCallback() {
		SessionManager.getInstance().clearRemainSpeakItems();
		synchronized (mDelayLock) {
			// Only a runnable that has actually been posted needs removing from the handler.
			if(mIsDelayRunnableUsed) {
				//mDelayRunnable已被用到
				mDelayHandler.removeCallbacks(mDelayRunnable);
			}
			
			mDelayRunnable = null;
			mIsDelayRunnableUsed = false;
		}
	}
	
	private void updateText() {
		setText(mItems != null ? mItems[mCurValue] : ("" + mCurValue));
	}
	
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The key manager and any external key listener get the event first; if they consume it,
		// the picker does not move.
		if(mKeyManager.onKeyDown(this, keyCode, event)) {
			return true;
		}
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			move(-1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			move(1);
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mKeyManager.onKeyUp(this, keyCode, event)) {
			return true;
		}
		
		int num = -1;
		boolean appendNum = false;
		boolean setNegtiveValue = false;
		boolean confirmValue = false;
		Log.d("xw", "keyCode:" + keyCode);

		switch(keyCode) {
		case KeyEvent.KEYCODE_0:
			num = 0;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_1:
			num = 1;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_2:
			num = 2;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_3:
			num = 3;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_4:
			num = 4;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_5:
			num = 5;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_6:
			num = 6;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_7:
			num = 7;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_8:
			num = 8;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_9:
			num = 9;
			appendNum = true;
			break;
		case KeyEvent.KEYCODE_STAR:
			setNegtiveValue = true;
			break;
		case KeyEvent.KEYCODE_POUND:
			confirmValue = true;
			break;
		}
		
		if(appendNum) {
			// Each digit is spoken at once, before the number is committed.
			SessionManager.getInstance().speakNow("" + num);
			appendNumInput(num);
			return true;
		} else if(setNegtiveValue) {
			setNegtiveValue();
			return true;
		} else if(confirmValue) {
			confirmInputValue();
			return true;
		}
		
		return false;
	}
	
	private synchronized void appendNumInput(int num) {
		// A pending timer means a number is still being typed, so the digit is appended; otherwise
		// it starts a new number. Example: '1' then '2' within 3 s gives 12.
		if(breakLastNumInputRunnable()) {
			mNumInput = mNumInput * 10 + num;
		} else {
			mNumInput = num;
		}

		mHasNumInput = true;
		//再输入一位必然超出范围且无法取负值时，立即确认
		if(mNumInput * 10 > mEnd
				&& -mNumInput < mStart) {
			setValueFromInput();
		} else {
			startNumInputRunnable();
		}
	}
	
	private void setNegtiveValue() {
		// Acts only while a number is pending; the negated number is committed and is ignored when
		// outside the range.
		if(breakLastNumInputRunnable()) {
			mNumInput = -mNumInput;
			setValueFromInput();
		}
	}
	
	/**
	 * Cancels the pending commit timer and reports whether a number was being typed.
	 */
	private boolean breakLastNumInputRunnable() {
		synchronized(mNumInputLock) {
			if(mNumInputRunnable == null) {
				return false;			
			}
			
			mNumInputHandler.removeCallbacks(mNumInputRunnable);
			mNumInputRunnable = null;
			return true;
		}
	}
	
	private void startNumInputRunnable() {
		mNumInputRunnable = new NumInputRunnanle();
		mNumInputHandler.postDelayed(mNumInputRunnable, KEY_INPUT_INTERVAL_LIMIT);
	}
	
	public synchronized boolean confirmInputValue() {
		// Returns true when nothing was pending; otherwise it returns whether the typed number was
		// in range and applied.
		if(!breakLastNumInputRunnable()) {
			return true;
		}
		
		return setValueFromInput();
	}
	
	private boolean setValueFromInput() {
		// Out-of-range input is rejected rather than wrapped or clamped, and mHasNumInput is
		// cleared only on success.
		if(!mHasNumInput 
				|| mNumInput < mStart
				|| mNumInput > mEnd) {
			return false;
		}
		
		moveTo(mNumInput);
		mHasNumInput = false;
		
		return true;
	}
	
	public synchronized boolean confirmValue() {
		boolean result = confirmInputValue();
		// Runs after the commit, so a delayed action registered during that commit's move is
		// cancelled as well.
		removeDelayDoingCallback();
		return result;
	}
	
	public void setOnValueChangedListener(OnValueChangedListener l) {
		mValueListener = l;	
	}
	
	public void setOnValueOverRangeListener(OnValueOverRangeListener l) {
		mOverRangeListener = l;	
	}
	
	public void setOnValueSetChangeListener(OnValueSetChangedListener l) {
		mValueSetListener = l;	
	}

	/**
	 * 按键监听交由按键管理器处理，它先于本控件的上下键和数字键处理被调用
	 * */
	@Override
	public void setOnKeyListener(View.OnKeyListener l) {
		mKeyManager.setOnKeyListener(l);
	}

	public void setOnKeyLongPressedListener(CommonViewKeyManager.OnKeyLongPressedListener l) {
		mKeyManager.setOnKeyLongPressedListener(l);
	}
}
