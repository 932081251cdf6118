/*
 * List view that routes its touches to a TouchActionObserver whose default gesture handlers come
 * from a CommonListGestureDefiner; callers can replace the handler for an action type and later
 * restore the definer's default.
 */
package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elvator.common.gesture.TouchActionObserver;

/**
 * 基于CommonListView、可以定义各触屏操作的列表
 * 
 *
 */
public class CommonGestureListView extends CommonListView {
	
	private TouchActionObserver mTouchActionObserver = null;
	private CommonListGestureDefiner mGesDefiner = null;

	public CommonGestureListView(Context context) {
		super(context);
		this.init(context);
	}

	public CommonGestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public CommonGestureListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	
	/**
	 * The observer must exist before the definer registers its defined actions and its
	 * cursor-movement actions on it.
	 */
	private void init(Context context){
		this.mTouchActionObserver = new TouchActionObserver(context, this);
		
		this.mGesDefiner = new CommonListGestureDefiner(this);
		this.mGesDefiner.registerAllDefinedTouchActions(mTouchActionObserver);
		this.mGesDefiner.registerCursorMovementActions(mTouchActionObserver);
	}
	
	public void registerOnTouchActionListener(int pActionType, TouchActionObserver.OnTouchActionListener pListener){
		this.mTouchActionObserver.registerOnTouchActionListener(pActionType, pListener);
	}
	
	/**
	 * Registers the definer's handler for this one action type on the same observer again.
	 */
	public void restoreDefaultOnTouchActionListener(int pActoinType){
		this.mGesDefiner.registerDefinedTouchAction(mTouchActionObserver, pActoinType);
	}
	
	/**
	 * Re-registers only the defined touch actions; cursor-movement actions are registered once, in
	 * init.
	 */
	public void restoreAllDefaultOnTouchActionListeners(){
		this.mGesDefiner.registerAllDefinedTouchActions(mTouchActionObserver);
	}
	
	@Override
	public void setLongClickable(boolean longClickable) {
		super.setLongClickable(longClickable);
		// The observer is null until init runs, so a call made before that reaches only the
		// superclass.
		if(mTouchActionObserver != null)
			mTouchActionObserver.setIsLongPressEnabled(longClickable);
	}
	
	public void setLongClickable(boolean longClickable, int duration){
		super.setLongClickable(longClickable);
		if(mTouchActionObserver != null)
			mTouchActionObserver.setIsLongPressEnabled(longClickable, duration);
	}
}
