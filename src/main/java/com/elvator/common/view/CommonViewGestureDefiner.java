/*
 * Base for a view's gesture set: the subclass supplies a map from action type to listener, built
 * once in the constructor, and the methods attach these listeners to a TouchActionObserver or
 * detach them. The definer is itself the cursor-movement listener that it registers.
 */
package com.elvator.common.view;

import android.util.SparseArray;

import com.elvator.common.gesture.TouchActionObserver;

abstract class CommonViewGestureDefiner 
		implements TouchActionObserver.onCursorMovementListener {

	private SparseArray<TouchActionObserver.OnTouchActionListener> mActionListeners;
	
	public CommonViewGestureDefiner() {
		// Runs from the base constructor, so a subclass's getDefinedListeners runs before that
		// subclass's field initialisers and constructor body.
		mActionListeners = getDefinedListeners();
	}
	
	public void registerDefinedTouchAction(TouchActionObserver observer, int actionType) {
		TouchActionObserver.OnTouchActionListener listener = mActionListeners.get(actionType); 
		// Action types that the subclass did not define are skipped.
		if(listener != null) {
			observer.registerOnTouchActionListener(actionType, listener);
		}
	}
	
	public void registerAllDefinedTouchActions(TouchActionObserver observer) {
		int size = mActionListeners.size();
		for(int i = 0; i < size; i++) {
			observer.registerOnTouchActionListener(mActionListeners.keyAt(i), mActionListeners.valueAt(i));
		}
	}
	
	public void disableAllDefinedTouchActions(TouchActionObserver observer) {
		int size = mActionListeners.size();
		for(int i = 0; i < size; i++) {
			// Disabling passes null for each defined action type.
			observer.registerOnTouchActionListener(mActionListeners.keyAt(i), null);
		}
	}
	
	public void registerCursorMovementActions(TouchActionObserver observer) {
		observer.registerOnCursorMovementListener(this);
	}
	
	public void disableCursorMovementActions(TouchActionObserver observer) {
		observer.registerOnCursorMovementListener(null);
	}
	
	protected abstract SparseArray<TouchActionObserver.OnTouchActionListener> getDefinedListeners();
}
