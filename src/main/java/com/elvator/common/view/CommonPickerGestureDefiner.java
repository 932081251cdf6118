/*
 * Maps touch gestures reported by TouchActionObserver onto a CommonPicker. A one-finger scroll
 * moves one value per TRIGGER_DISTANCE_LIMIT pixels, a two-finger scroll moves five per step, and
 * a two-finger fling jumps by the picker's double-fling offset. Cursor gestures recognised by
 * SingtonSettings either go back or move by the single-fling offset. The base constructor builds
 * the listener set through getDefinedListeners; the listeners read mPicker only when a gesture
 * fires, by which time this constructor has assigned it. Both scroll listeners share the anchor
 * and time kept in mLastTriggerY and mLastTriggerTime.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.elvator.common.SingtonSettings;
import com.elvator.common.Util2;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;

public class CommonPickerGestureDefiner extends CommonViewGestureDefiner {
	private static final int HAS_NO_TRIGGER_POINT = Integer.MIN_VALUE;
	/**
	 * A gap longer than this many milliseconds between scroll events resets the anchor instead of
	 * moving.
	 */
	private static final int TRIGGER_TIME_INTERVAL_LIMIT = 250;
	/**
	 * Pixels of vertical travel per step of movement.
	 */
	private static final int TRIGGER_DISTANCE_LIMIT = 90;
	
	private CommonPicker mPicker;
	private float mLastTriggerY = HAS_NO_TRIGGER_POINT;
	private long mLastTriggerTime = 0;
	
	public CommonPickerGestureDefiner(CommonPicker picker) {
		if(picker == null) {
			throw new IllegalArgumentException("You must provide a CommonPicker for gestures.");
		}
		
		mPicker = picker;
	}
	
	@Override
	protected SparseArray<TouchActionObserver.OnTouchActionListener> getDefinedListeners() {
		SparseArray<TouchActionObserver.OnTouchActionListener> actionListeners = new SparseArray<TouchActionObserver.OnTouchActionListener>();
		
		actionListeners.put(TouchActionObserver.ACTION_SINGLE_SCROLL, new OnSingleScrollListener());
		actionListeners.put(TouchActionObserver.ACTION_DOUBLE_SCROLL, new OnDoubleScrollListener());
		actionListeners.put(TouchActionObserver.ACTION_DOUBLE_FLING_UP, new OnDoubleFlingUListener());
		actionListeners.put(TouchActionObserver.ACTION_DOUBLE_FLING_DOWN, new OnDoubleFlingDListener());
		
		return actionListeners;
	}

	@Override
	public boolean perfromCursorMovement(int gType) {
		if(SingtonSettings.getInstance().isBackGesture(gType)) {
			Context context = mPicker.getContext();
			// Back is performed only when the picker sits in an Activity; otherwise false is
			// returned and the gesture is left unhandled.
			if(context instanceof Activity) {
				((Activity) context).onBackPressed();
			} else {
				return false;
			}
		} else if(SingtonSettings.getInstance().isCursorBackwardGesture(gType)) {
			// Backward moves toward smaller values by the single-fling offset, 10 by default.
			mPicker.moveUpAtSingleFling();
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		} else if(SingtonSettings.getInstance().isCursorForwardGesture(gType)) {
			mPicker.moveDownAtSingleFling();
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		} else {
			return false;
		}
		return true;
	}
		
	private class OnSingleScrollListener implements TouchActionObserver.OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
			scrollValues(mEvent, tInfo);
		}
	}
	
	private class OnDoubleScrollListener implements TouchActionObserver.OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
			scrollValues(mEvent, tInfo, 5);
		}
	}
	
	private class OnDoubleFlingUListener implements TouchActionObserver.OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
			mPicker.moveUpAtDoubleFling();
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}
	}
	
	private class OnDoubleFlingDListener implements TouchActionObserver.OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
			mPicker.moveDownAtDoubleFling();
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		}
	}
	
	private void scrollValues(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo) {
		scrollValues(mEvent, tInfo, 1);
	}
	
	private void scrollValues(MotionEvent mEvent, TouchEventInfoTracker.TouchEventInfo tInfo, int stepSize) {
		// Example: anchor 500 and y 310 give offset 190, so offsetFloor 2 and remainder 10; the
		// anchor becomes 320 and the picker moves by -2 * stepSize. A finger moving up lowers the
		// value, while y 690 gives -190, hence -2 and -10, and moves by +2.
		long now = System.currentTimeMillis();

		if(mLastTriggerY == HAS_NO_TRIGGER_POINT
				|| now - mLastTriggerTime > TRIGGER_TIME_INTERVAL_LIMIT) {
			mLastTriggerY = tInfo.getY();
		} else {
			int offset = (int) (mLastTriggerY - tInfo.getY());
			if(Math.abs(offset) >= TRIGGER_DISTANCE_LIMIT) {
				int offsetFloor = offset / TRIGGER_DISTANCE_LIMIT;
				int reducePart = offset % TRIGGER_DISTANCE_LIMIT;
				// Keeping the remainder carries partial travel over to the next step.
				mLastTriggerY = tInfo.getY() + reducePart;
				mPicker.move(-offsetFloor * stepSize);
			}
		}

		// Updated on every event, so the time limit measures the gap between consecutive events,
		// not the time since the last move.
		mLastTriggerTime = now;
	}
}
