/*
 * Turns key down/up events into tap and long-press callbacks on a Handler tied to the constructing
 * thread's looper. Key-down posts a long-press runnable after LONG_PRESS_TIMEOUT and an empty
 * message, whose what is the key code, after TAP_TIMEOUT. Key-up cancels the runnable and reports
 * a tap while that message is still pending.
 */
package com.elvator.common2;

import android.os.Handler;
import android.view.KeyEvent;

public class KeyEventObserver {
	public static final int TAP_TIMEOUT 	= 230;			//TAP模式按键时间间隔上限为230毫秒
	public static final int LONG_PRESS_TIMEOUT = 	1000;
	private static final int KEY_CODE_NO_KEY = -1;
	
	protected OnKeyEventPressedListener mOnKeyEventPressedListener;
	/**
	 * Guards mKeyLongPressRunnable; a runnable fires only if it is still the current one, so a
	 * cancelled or replaced one does nothing.
	 */
	protected Object mKeyLongPressLock = new byte[0];
	protected long mCurrentPressDownTime;
	protected int mCurrentPressKeyCode = KEY_CODE_NO_KEY;
	protected Runnable mKeyLongPressRunnable;

	protected Handler mHandler = new Handler();

	public interface OnKeyEventPressedListener{
		boolean onKeyTap(int keyCode);
		boolean onKeyLongPress(int keyCode, KeyEvent event);		
	}
	
	private void clearKeyLongPressState(){
		synchronized(mKeyLongPressLock){
           	if (mKeyLongPressRunnable != null){
           		mHandler.removeCallbacks(mKeyLongPressRunnable);
           		mKeyLongPressRunnable = null;
           	}			
		}
	}
	
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		// Repeats of a held key, or an already seen down time, are ignored.
		if (mCurrentPressKeyCode != keyCode && mCurrentPressDownTime != event.getDownTime()) {
			mCurrentPressDownTime = event.getDownTime();
		} else {
			return false;
		}
		clearKeyLongPressState();
		mCurrentPressKeyCode = keyCode;
		
		if (mOnKeyEventPressedListener != null){
            mKeyLongPressRunnable = new Runnable() {
				public void run() {
					synchronized(mKeyLongPressLock){
						if (mKeyLongPressRunnable == this) {
							if (mOnKeyEventPressedListener != null)
								mOnKeyEventPressedListener.onKeyLongPress(keyCode, event);
							mKeyLongPressRunnable = null;
	              		}
					}
				}
			};	
			mHandler.postDelayed(mKeyLongPressRunnable, LONG_PRESS_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(keyCode, TAP_TIMEOUT);
		}
			
		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event){
		clearKeyLongPressState();
		mCurrentPressKeyCode = KEY_CODE_NO_KEY;
		
		// A pending message means release within TAP_TIMEOUT; e.g. release at 150 ms is a tap, at
		// 300 ms it is not.
		if (mHandler.hasMessages(keyCode)) {
			mHandler.removeMessages(keyCode);
			return mOnKeyEventPressedListener.onKeyTap(keyCode);
		} else {
			return false;
		}	
	}
	
	public void setOnKeyLongPressedListener(OnKeyEventPressedListener listener){
		mOnKeyEventPressedListener = listener;
	}
}
