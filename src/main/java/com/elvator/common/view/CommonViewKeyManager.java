/*
 * Adds long-press detection to a view's key handling and forwards key events to an optional
 * View.OnKeyListener, reporting whether that listener consumed them. The first key down of a key
 * code schedules a long-press callback after 1200 ms; key up, or a key down of a different code,
 * cancels it. Repeated downs of the same held key do not restart the timer, and the long-press
 * result never changes the return value.
 */
package com.elvator.common.view;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class CommonViewKeyManager {

	private static final int KEY_CODE_NO_KEY = -1;
	
	private int mSaveLongPressKeyCode = KEY_CODE_NO_KEY;
	private Handler mKeyLongPressHandler = new Handler();
	private Runnable mKeyLongPressRunnable;
	/**
	 * Guards mKeyLongPressRunnable between key handling and the handler callback.
	 */
	private Object mKeyLongPressLock = new byte[0];
	private OnKeyLongPressedListener mKeyLongPressListener;
	
	public interface OnKeyLongPressedListener {
		public boolean onKeyLongPress(int keyCode, KeyEvent event);
	}
	
	private View.OnKeyListener mKeyListener;
	
	private void clearKeyLongPressState() {
		synchronized(mKeyLongPressLock) {
			if(mKeyLongPressRunnable != null) {
				mKeyLongPressHandler.removeCallbacks(mKeyLongPressRunnable);
				mKeyLongPressRunnable = null;
			}
		}
	}
	
	public boolean onKeyDown(final View view, final int keyCode, final KeyEvent event) {
		// Auto-repeat downs of the same key fall through without resetting the timer.
		if(mSaveLongPressKeyCode != keyCode) {
			clearKeyLongPressState();
			mSaveLongPressKeyCode = keyCode;

			if(mKeyLongPressListener != null) {
				mKeyLongPressRunnable = new Runnable() {
					@Override
					public void run() {
						synchronized(mKeyLongPressLock) {
							// Only the current runnable fires; one that was cancelled or replaced
							// but already ran does nothing.
							if(mKeyLongPressRunnable == this) {
								if(mKeyLongPressListener != null) {
									mKeyLongPressListener.onKeyLongPress(keyCode, event);
								}
								mKeyLongPressRunnable = null;
							}
						}
					}
				};

				mKeyLongPressHandler.postDelayed(mKeyLongPressRunnable, 1200L);
			}
		}

		return mKeyListener != null && mKeyListener.onKey(view, keyCode, event);
	}
	
	public boolean onKeyUp(View view, int keyCode, KeyEvent event) {
		clearKeyLongPressState();
		// Resetting the saved code lets the next press of the same key start a new timer.
		mSaveLongPressKeyCode = KEY_CODE_NO_KEY;

		return mKeyListener != null && mKeyListener.onKey(view, keyCode, event);
	}
	
	public void setOnKeyListener(View.OnKeyListener l) {
		mKeyListener = l;	
	}
	
	public void setOnKeyLongPressedListener(OnKeyLongPressedListener l) {
		mKeyLongPressListener = l;
	}
}
