package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.elvator.common.gesture.TouchEventInfoTracker.TouchEventInfo;
import com.elvator.common.view.CommonGestureListView;

/**
 * Watches the touches on a list and turns them into touch actions, each handed to the listener
 * registered for its type, and into cursor movement strokes for the cursor listener.
 *
 * Action types: 20 single tap, 21 double tap, 22 show press, 23 long press, 24 release after a
 * long press, 25 one-finger scroll, 26 two-finger scroll, 27 lift after a one-finger scroll,
 * -11 two-finger fling up, -10 two-finger fling down.
 * Cursor strokes (one-finger flings): 1 up, 2 down, 3 left, 4 right.
 */
public class TouchActionObserver {

	public static final int ACTION_SINGLE_TAP = 20;
	public static final int ACTION_DOUBLE_TAP = 21;
	public static final int ACTION_SHOW_PRESS = 22;
	public static final int ACTION_LONG_PRESS = 23;
	public static final int ACTION_BREAK_LONG_PRESS = 24;
	public static final int ACTION_SINGLE_SCROLL = 25;
	public static final int ACTION_DOUBLE_SCROLL = 26;
	public static final int ACTION_FLING_LEAVING = 27;
	public static final int ACTION_DOUBLE_FLING_UP = -11;
	public static final int ACTION_DOUBLE_FLING_DOWN = -10;

	public static final int CURSOR_FLING_UP = 1;
	public static final int CURSOR_FLING_DOWN = 2;
	public static final int CURSOR_FLING_LEFT = 3;
	public static final int CURSOR_FLING_RIGHT = 4;

	public interface OnTouchActionListener {
		void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfo tInfo);
	}

	public interface onCursorMovementListener {
		/**
		 * Returns true when the stroke was handled.
		 */
		boolean perfromCursorMovement(int gType);
	}

	private final SparseArray<OnTouchActionListener> mListeners = new SparseArray<OnTouchActionListener>();
	private onCursorMovementListener mCursorListener;
	private final TouchEventInfoTracker mTracker = new TouchEventInfoTracker();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mDoubleTapTimeout;
	private final int mTapTimeout;

	private boolean mLongPressEnabled = true;
	private int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

	private VelocityTracker mVelocityTracker;
	private MotionEvent mDownEvent;
	private boolean mMoved;
	private boolean mLongPressed;
	private boolean mMultiTouch;
	private long mLastTapUpTime;
	private float mLastTapX;
	private float mLastTapY;

	public TouchActionObserver(Context context, CommonGestureListView view) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
		mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		mTapTimeout = ViewConfiguration.getTapTimeout();
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * A null listener removes the one registered for the type.
	 */
	public void registerOnTouchActionListener(int actionType, OnTouchActionListener listener) {
		if (listener == null) {
			mListeners.remove(actionType);
		} else {
			mListeners.put(actionType, listener);
		}
	}

	public void registerOnCursorMovementListener(onCursorMovementListener listener) {
		mCursorListener = listener;
	}

	public void setIsLongPressEnabled(boolean enabled) {
		mLongPressEnabled = enabled;
		if (!enabled) {
			cancelTimers();
		}
	}

	/**
	 * Same, with the time in milliseconds a finger must rest for a long press.
	 */
	public void setIsLongPressEnabled(boolean enabled, int duration) {
		mLongPressTimeout = duration;
		setIsLongPressEnabled(enabled);
	}

	private final Runnable mShowPress = new Runnable() {
		@Override
		public void run() {
			if (mDownEvent != null) {
				perform(ACTION_SHOW_PRESS, mDownEvent);
			}
		}
	};

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			if (mDownEvent != null) {
				mLongPressed = true;
				perform(ACTION_LONG_PRESS, mDownEvent);
			}
		}
	};

	private final Runnable mSingleTap = new Runnable() {
		@Override
		public void run() {
			if (mPendingTap != null) {
				perform(ACTION_SINGLE_TAP, mPendingTap);
				mPendingTap.recycle();
				mPendingTap = null;
			}
		}
	};
	private MotionEvent mPendingTap;

	private void cancelTimers() {
		mHandler.removeCallbacks(mShowPress);
		mHandler.removeCallbacks(mLongPress);
	}

	private void perform(int actionType, MotionEvent event) {
		OnTouchActionListener listener = mListeners.get(actionType);
		if (listener != null) {
			listener.onTouchActionPerformed(event, mTracker.getTouchEventInfo());
		}
	}

	void onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		mTracker.trackMotionEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mDownEvent != null) {
				mDownEvent.recycle();
			}
			mDownEvent = MotionEvent.obtain(event);
			mMoved = false;
			mLongPressed = false;
			mMultiTouch = false;
			mHandler.postDelayed(mShowPress, mTapTimeout);
			if (mLongPressEnabled) {
				mHandler.postDelayed(mLongPress, mLongPressTimeout);
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			mMultiTouch = true;
			cancelTimers();
			break;

		case MotionEvent.ACTION_MOVE:
			if (mDownEvent == null) {
				break;
			}
			if (!mMoved) {
				float dx = event.getX() - mDownEvent.getX();
				float dy = event.getY() - mDownEvent.getY();
				if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
					mMoved = true;
					cancelTimers();
				}
			}
			if (mMoved && !mLongPressed) {
				perform(mMultiTouch ? ACTION_DOUBLE_SCROLL : ACTION_SINGLE_SCROLL, event);
			}
			break;

		case MotionEvent.ACTION_UP:
			cancelTimers();
			onUp(event);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTracker.reset();
			break;

		case MotionEvent.ACTION_CANCEL:
			cancelTimers();
			if (mLongPressed) {
				perform(ACTION_BREAK_LONG_PRESS, event);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTracker.reset();
			break;
		}
	}

	private void onUp(MotionEvent event) {
		if (mDownEvent == null) {
			return;
		}
		if (mLongPressed) {
			perform(ACTION_BREAK_LONG_PRESS, event);
			return;
		}
		mVelocityTracker.computeCurrentVelocity(1000);
		float vx = mVelocityTracker.getXVelocity();
		float vy = mVelocityTracker.getYVelocity();

		if (mMultiTouch) {
			if (Math.abs(vy) > mMinFlingVelocity && Math.abs(vy) > Math.abs(vx)) {
				perform(vy < 0 ? ACTION_DOUBLE_FLING_UP : ACTION_DOUBLE_FLING_DOWN, event);
			}
			return;
		}

		if (mMoved) {
			boolean fling = Math.max(Math.abs(vx), Math.abs(vy)) > mMinFlingVelocity;
			if (fling && mCursorListener != null) {
				int stroke;
				if (Math.abs(vx) > Math.abs(vy)) {
					stroke = vx < 0 ? CURSOR_FLING_LEFT : CURSOR_FLING_RIGHT;
				} else {
					stroke = vy < 0 ? CURSOR_FLING_UP : CURSOR_FLING_DOWN;
				}
				if (mCursorListener.perfromCursorMovement(stroke)) {
					return;
				}
			}
			perform(ACTION_FLING_LEAVING, event);
			return;
		}

		// A tap: a second one close in time and place is a double tap, otherwise the single tap
		// is reported once the double-tap time has passed.
		long now = event.getEventTime();
		float dx = event.getX() - mLastTapX;
		float dy = event.getY() - mLastTapY;
		boolean near = dx * dx + dy * dy < 4 * mTouchSlop * mTouchSlop;
		if (mPendingTap != null && now - mLastTapUpTime <= mDoubleTapTimeout && near) {
			mHandler.removeCallbacks(mSingleTap);
			mPendingTap.recycle();
			mPendingTap = null;
			perform(ACTION_DOUBLE_TAP, event);
		} else {
			if (mPendingTap != null) {
				mPendingTap.recycle();
			}
			mPendingTap = MotionEvent.obtain(event);
			mHandler.removeCallbacks(mSingleTap);
			mHandler.postDelayed(mSingleTap, mDoubleTapTimeout);
		}
		mLastTapUpTime = now;
		mLastTapX = event.getX();
		mLastTapY = event.getY();
	}
}
