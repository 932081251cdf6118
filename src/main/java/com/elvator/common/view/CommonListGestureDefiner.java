/*
 * Maps touch gestures reported by a TouchActionObserver onto a CommonListView, so that tapping,
 * scanning, scrolling and flinging select, read, click, scroll or fling its items.
 * getDefinedListeners registers one listener per gesture action. The listeners share three fields
 * of the outer instance: lastTapExecuteTime limits how often a click can fire, lastShowPressTime
 * drops taps that arrive just after a show-press or double scroll, and identifySingleScroll
 * decides whether the next single scroll over the selected row reads it aloud.
 * perfromCursorMovement turns configured gesture types into back navigation or a move of the
 * selection.
 */
package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.SingtonSettings;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchActionObserver.OnTouchActionListener;
import com.elvator.common.gesture.TouchEventInfoTracker.TouchEventInfo;

public class CommonListGestureDefiner extends CommonViewGestureDefiner{
	private CommonListView mListView;

	// time for identify two consecutive tap events
	private long lastTapExecuteTime = 0l;
	/**
	 * Stamped by show-press and double-scroll; a single tap less than 300 ms after either is
	 * ignored.
	 */
	private long lastShowPressTime = 0l;

	// flag that indicates whether identify finger scans a new line
	private boolean identifySingleScroll = true;

	public CommonListGestureDefiner(CommonListView clv) {
		// Fail at construction, because every listener and helper dereferences mListView.
		if (clv == null) {
			throw new IllegalArgumentException("A CommonListView is needed for CommonListGestureDefiner constructors.");
		}

		mListView = clv;
	}

	@Override
	protected SparseArray<OnTouchActionListener> getDefinedListeners() {
		// Keys are TouchActionObserver action codes; actions that are not registered here get no
		// handling from this class.
		SparseArray<OnTouchActionListener> arr = new SparseArray<OnTouchActionListener>();
		arr.put(TouchActionObserver.ACTION_SINGLE_TAP, new OnSingleTapListener());
		arr.put(TouchActionObserver.ACTION_DOUBLE_TAP, new OnDoubleTapListener());
		arr.put(TouchActionObserver.ACTION_SHOW_PRESS, new OnShowPressListener());
		arr.put(TouchActionObserver.ACTION_LONG_PRESS, new OnLongPressListener());
		arr.put(TouchActionObserver.ACTION_BREAK_LONG_PRESS, new OnBreakLongPressListener());
		arr.put(TouchActionObserver.ACTION_SINGLE_SCROLL, new OnSingleScrollListener());
		arr.put(TouchActionObserver.ACTION_DOUBLE_SCROLL, new OnDoubleScrollListener());

		// Both fling directions go to the same flingOnScreen call; the sign of the velocity
		// carries the direction.
		arr.put(TouchActionObserver.ACTION_DOUBLE_FLING_UP, new OnDoubleFlingUListener());
		arr.put(TouchActionObserver.ACTION_DOUBLE_FLING_DOWN, new OnDoubleFlingDListener());

		// Leaving by fling re-arms identifySingleScroll so the selected row is read again on the
		// next scan.
		arr.put(TouchActionObserver.ACTION_FLING_LEAVING, new OnFlingLeavingListener());
		
		return arr;
	}

	@Override
	public boolean perfromCursorMovement(int gType) {
		// The checks are an else-if chain: a back gesture whose context is not an Activity returns
		// false without testing the cursor gestures.
		if(SingtonSettings.getInstance().isBackGesture(gType)) {
			Context context = mListView.getContext();
			if (context instanceof Activity) {
				((Activity)context).onBackPressed();
				return true;
			}
		} else if (SingtonSettings.getInstance().isCursorBackwardGesture(gType)) {
			mListView.selectLastItemOnScreen();
			return true;
		} else if (SingtonSettings.getInstance().isCursorForwardGesture(gType)) {
			mListView.selectNextItemOnScreen();
			return true;
		}
			
		return false;
	}

	/**
	 * Selects the on-screen item under the touch position when the user scans
	 * the touch screen. The currently selected item is selected again only if
	 * the selection is forced.
	 * 
	 * @param rawTouchY y coordinate of the scan point
	 * @param forceNotifyChange true to select the item even if it is already selected
	 */
	private void selectItemFromTop(float rawTouchY, boolean forceNotifyChange) {
		int listViewRect_Top[] = new int[2];
		mListView.getLocationOnScreen(listViewRect_Top);

		// A touch outside the list's vertical span returns early and leaves identifySingleScroll
		// unchanged.
		if (rawTouchY < listViewRect_Top[1] || 
				rawTouchY > listViewRect_Top[1] + mListView.getHeight()) {
			// easy case: rawTouchY is not in ListView
			return;
		}

		boolean handled = false;
		int top[] = new int[2];
		// Children are visited from the top, so the first child whose bottom is at or below the
		// touch is the row under the finger. Example: child 0 spans 100–150 and child 1 spans
		// 150–200 on screen; a touch at 170 fails child 0 and matches child 1, and with first
		// visible position 4 the index is 5.
		for (int i = 0; i < mListView.getChildCount(); ++i) {
			View tV = mListView.getChildAt(i);
			tV.getLocationOnScreen(top);
			if (top[1] + tV.getHeight() >= rawTouchY) {
				// the touch position lies above the bottom of this child
				int idx = i + mListView.getFirstVisiblePosition();
				if (forceNotifyChange || idx != mListView.getSelectedPosition()) {
					mListView.selectItemOnScreen(idx);
					// After a fresh selection the following scan over the same row does not read
					// it again, because OnSingleScrollListener needs this flag set.
					identifySingleScroll = false;
				}

				handled = true;
				break;
			}
		}

		// The touch was inside the list but below its last child, so scanning is re-armed.
		if (!handled) {
			identifySingleScroll = true;
		}
	}

	/**
	 * To decide whether scan the item screen need to select the item or read
	 * next line's information
	 * 
	 * @param rawTouchY
	 *            y coordinate of the scan point
	 * @return true if select the item
	 */
	private boolean isSingleTagSelectItem(float rawTouchY) {
		// With no selected view, or a touch outside its screen span (bounds inclusive), this
		// returns false.
		View v = mListView.getSelectedView();
		if (v != null) {
			int pos[] = new int[2];
			v.getLocationOnScreen(pos);
			if (rawTouchY >= pos[1] && rawTouchY <= pos[1] + v.getHeight()) {
				return true;
			}
		}

		return false;
	}

	private class OnSingleTapListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {
			// Math.abs keeps the test symmetric if the clock moves backwards.
			if (Math.abs(System.currentTimeMillis() - lastShowPressTime) < 300) {
				// Within 300ms after showPress,
				// IGNOR the sTap event caused by hold time variance.
				return;
			}

			// A tap off the selected row only moves the selection; a tap on it clicks, at most
			// once per 1000 ms.
			if (!CommonListGestureDefiner.this.isSingleTagSelectItem(mEvent.getRawY())) {
				selectItemFromTop(mEvent.getRawY(), false);
			} else {
				if (Math.abs(System.currentTimeMillis() - lastTapExecuteTime) > 1000) {
					lastTapExecuteTime = System.currentTimeMillis();
					mListView.clickItemOnScreen();
				}
			}
		}

	}

	private class OnDoubleTapListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {
			// Shares lastTapExecuteTime with single tap, so a double tap within a second of any
			// click does nothing.
			if (Math.abs(System.currentTimeMillis() - lastTapExecuteTime) > 1000) {
				lastTapExecuteTime = System.currentTimeMillis();
				
				mListView.clickItemOnScreen();
			}
		}

	}

	private class OnShowPressListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {
			// The time is stamped before selecting, so the single tap that follows the same press
			// is dropped by OnSingleTapListener.
			lastShowPressTime = System.currentTimeMillis();
			selectItemFromTop(mEvent.getRawY(), false);
		}

	}

	private class OnLongPressListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {
			mListView.longPressItemOnScreen();
		}

	}

	private class OnBreakLongPressListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {
			mListView.releaseItemOnScreen();
		}

	}

	private class OnSingleScrollListener implements OnTouchActionListener {

		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,
				TouchEventInfo tInfo) {

			// Scanning the selected row while armed vibrates, plays the line-switch effect and
			// reads the item once; clearing the flag stops repeats until something re-arms it.
			if (CommonListGestureDefiner.this.isSingleTagSelectItem(mEvent.getRawY()) && identifySingleScroll) {
				Util.notifyVibrate(mListView.getContext());
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				mListView.readSelectedItem();
				identifySingleScroll = false;
			} else {
				selectItemFromTop(mEvent.getRawY(), false);
			}

		}

	}
	
	private class OnFlingLeavingListener implements OnTouchActionListener {
		
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfo tInfo) {
			identifySingleScroll = true;
		}
		
	}
	
	private class OnDoubleScrollListener implements OnTouchActionListener {
		
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent,	TouchEventInfo tInfo) {
			// Also stamps lastShowPressTime, so a tap trailing the two-finger scroll is ignored;
			// the distances are truncated to int.
			lastShowPressTime = System.currentTimeMillis();
			mListView.scrollOnScreen((int)tInfo.getDistanceX(), (int)tInfo.getDistanceY());
		}
		
	}
	
	private class OnDoubleFlingUListener implements OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfo tInfo) {
			mListView.flingOnScreen(tInfo.getVelocityY());
		}
	}
	
	private class OnDoubleFlingDListener implements OnTouchActionListener {
		@Override
		public void onTouchActionPerformed(MotionEvent mEvent, TouchEventInfo tInfo) {
			mListView.flingOnScreen(tInfo.getVelocityY());
		}
	}
}
