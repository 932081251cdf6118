/*
 * Keeps the two most recent touch events of a gesture plus a velocity tracker fed with every
 * event, and derives from them a position, a per-second velocity and the step between the last two
 * events. Callers pass each MotionEvent to trackMotionEvent, read getTouchEventInfo as needed, and
 * call reset at the end of the gesture to recycle the held events and tracker. The computed info
 * is cached until the next event arrives.
 */
package com.elvator.common.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;

public class TouchEventInfoTracker {

	private MotionEvent curEvent;
	private MotionEvent lastEvent;
	private VelocityTracker velTracker;
	private TouchEventInfo mInfo;

	public void trackMotionEvent(MotionEvent mEvent) {
		if (mEvent != null) {
			tellVelocityTracker(mEvent);
			// The oldest copy is recycled before the shift, so at most two copies are held;
			// incoming events are copied with obtain because the caller may recycle its own
			// instance.
			recycleMotionEvent(lastEvent);
			lastEvent = curEvent;
			curEvent = MotionEvent.obtain(mEvent);
			// Clearing the cache forces the next getTouchEventInfo call to recompute from the new
			// pair of events.
			mInfo = null;
		}
	}

	private void tellVelocityTracker(MotionEvent mEvent) {
		if (velTracker == null) {
			velTracker = VelocityTracker.obtain();
		}
		velTracker.addMovement(mEvent);
	}

	public void reset() {
		if (velTracker != null) {
			// Computes and caches the final info before the tracker and events are released; mInfo
			// is not cleared here, so later reads still return it, and a non-null tracker implies
			// curEvent was set.
			getTouchEventInfo();
		}
		releaseVelocityTracker();
		recycleMotionEvent(lastEvent);
		lastEvent = null;
		recycleMotionEvent(curEvent);
		curEvent = null;
	}
	
	private void releaseVelocityTracker() {
		if (velTracker != null) {
			this.velTracker.clear();
			this.velTracker.recycle();
			this.velTracker = null;
		}
	}

	private void recycleMotionEvent(MotionEvent mEvent) {
		if (mEvent != null) {
			mEvent.recycle();
		}
	}

	public TouchEventInfo getTouchEventInfo() {
		if (mInfo == null) {
			TouchEventInfo info = new TouchEventInfo(curEvent.getX(), curEvent.getY());
			retrieveVelocity(info);
			retrieveDistance(info);
			mInfo = info;
		}
		return mInfo;
	}

	private void retrieveVelocity(TouchEventInfo tInfo) {
		int id = curEvent.getPointerId(0);
		// Units of 1000 give pixels per second, read for the pointer at index 0.
		velTracker.computeCurrentVelocity(1000);
		tInfo.velocityX = velTracker.getXVelocity(id);
		tInfo.velocityY = velTracker.getYVelocity(id);
	}

	private void retrieveDistance(TouchEventInfo tInfo) {
		if (lastEvent != null) {
			// Step from the previous event, e.g. x 100 then 130 gives 30; with only one event
			// tracked the distances stay 0.
			tInfo.distanceX = curEvent.getX() - lastEvent.getX();
			tInfo.distanceY = curEvent.getY() - lastEvent.getY();
		}
	}

	public static class TouchEventInfo {

		private float x = 0f;
		private float y = 0f;
		private float velocityX = 0f;
		private float velocityY = 0f;
		private float distanceX = 0f;
		private float distanceY = 0f;

		private TouchEventInfo(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getDistanceX() {
			return distanceX;
		}

		public float getDistanceY() {
			return distanceY;
		}

		public float getVelocityX() {
			return velocityX;
		}

		public float getVelocityY() {
			return velocityY;
		}
	}

}
