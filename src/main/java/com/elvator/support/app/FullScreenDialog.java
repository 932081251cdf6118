/*
 * An abstract base for full-screen dialogs driven by speech and gestures. Touches, and hovers when
 * touch exploration is on, go through a GestureDetector. Key taps come from a KeyEventObserver.
 * Both are mapped to a few actions: cancel (speak, report false to the listener, dismiss), confirm
 * (report true), vertical scroll hooks that get the starting x, and spoken prompts. onCreate
 * speaks the entering text. It either lets the speech be cut off, or calls onPromptDone once the
 * speech finishes. The swipe thresholds are static, so every new dialog resets them for all
 * dialogs.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.MotionEventCompatUtils;
import com.elvator.common.SessionManager;
import com.elvator.common2.KeyEventObserver;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;

public abstract class FullScreenDialog extends Dialog implements
		GestureDetector.OnGestureListener, ViewSwitcher.ViewFactory,KeyEventObserver.OnKeyEventPressedListener {
	/**
	 * Each constructor overwrites these with a quarter of the screen width and an eighth of the
	 * height. The values written here apply only until the first dialog is built.
	 */
	protected static float MinXDelta = 240;
	protected static float MinYDelta = 100;
	protected GestureDetector mGestureDetector;
	protected onResultListener listener = null;
	private final KeyEventObserver keyEventObserver = new KeyEventObserver();
	/**
	 * These add up the scroll distance since the last trigger, and are reset after each trigger or
	 * a mostly horizontal move.
	 */
	private float mScrollDeltaY = 0;
	private float mScrollDeltaX = 0;


	/**
	 * 触摸事件交给手势识别器处理
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// This must not run before onCreate, because the detector is created there.
		return mGestureDetector.onTouchEvent(event);
	}

	private final DisplayMetrics displayMetrics;
	protected int textSize = 32;


	public FullScreenDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		// The context must be an Activity, otherwise this cast throws.
		setOwnerActivity((Activity) context);
		displayMetrics = getDisplayMetrics(context);

		// Example: a 1920 by 1080 screen gives MinYDelta 240 and MinXDelta 270.
		MinYDelta = displayMetrics.heightPixels / 8;
		MinXDelta = displayMetrics.widthPixels / 4;

		setCancelable(true);
	}

	protected DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	protected void compatIceCream(int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// resId must exist in the current layout. Hovers are turned into touches, so
			// explore-by-touch users get the same gestures. When exploration is off, the hover is
			// used up and nothing happens.
			findViewById(resId).setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					if (SessionManager.getInstance().isTouchExplorationEnabled()) {
						MotionEvent touchEvent = MotionEventCompatUtils.convertHoverToTouch(event);
						// 执行前置摸屏处理
						boolean retValue = onTouchEvent(touchEvent);
						// The converted event is a copy made only for this call, so it is
						// recycled.
						touchEvent.recycle();
						return retValue;
					}
					return true;
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGestureDetector = new GestureDetector(getContext(), this);
		if (optPromptCancelable()) {
			SessionManager.getInstance().speakNow(optEnteringText());
		} else {
			SessionManager.getInstance().speakNowToEndWithRunnable(optEnteringText(), new Runnable() {
				@Override
				public void run() {
					onPromptDone();
				}
			});
		}

		keyEventObserver.setOnKeyLongPressedListener(this);
	}

	/**
	 * R.id.title must be a TextSwitcher. Its views take the textSize in effect when setFactory
	 * runs.
	 */
	protected void optTextViewText() {
		TextSwitcher titleView = (TextSwitcher) findViewById(R.id.title);
		titleView.setFactory(this);
		titleView.setText(optPromptText());
	}

	public String optEnteringText(){
		return optPromptText();
	}

	/**
	 * 进入提示语是否可被打断；为 false 时完整播报后回调 onPromptDone
	 */
	public boolean optPromptCancelable() {
		return true;
	}

	public void onPromptDone() {
	}

	public abstract String optPromptText();

	public abstract String optCancelText();

	public abstract String optOkText();

	private String cancelText;
	public void setCancelText(String cancelText){
		this.cancelText = cancelText;
	}
	protected String onCanelText() {
		// If cancelText is empty, only the leading word is spoken; otherwise cancelText is added
		// straight after it with no separator.
		return "返回"+(Fusion.isEmpty(cancelText)?"":cancelText);
	}

	protected String onOkText() {
		return "确认";
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float deltaX = Math.abs(e2.getX() - e1.getX());
		float deltaY = Math.abs(e2.getY() - e1.getY());
		// A horizontal fling needs deltaX to be more than twice deltaY and beyond MinXDelta. A
		// vertical fling also uses MinXDelta. Example: with MinXDelta 270, dx=300 and dy=100
		// counts as a fling right or left.
		if (deltaX > deltaY * 2 && deltaX > MinXDelta) {
			if (e2.getX() < e1.getX()) {
				onFlingLeft();
			} else {
				onFlingRight();
			}
		} else if (deltaY > deltaX * 2 && deltaY > MinXDelta) {
			// Y方向上下快滑
			if (e2.getY() < e1.getY()) {
				onFlingUp();
			} else {
				onFlingDown();
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// GestureDetector reports distance as previous position minus current position. A finger
		// moving up therefore adds a positive value, and once the total passes MinYDelta that
		// calls onScrollDown.
		mScrollDeltaY += distanceY;
		mScrollDeltaX += distanceX;
		// Once the horizontal total is more than half the vertical total, both totals reset and
		// nothing fires. A scroll must therefore stay mostly vertical.
		if (Math.abs(mScrollDeltaX) * 2 > Math.abs(mScrollDeltaY)) {
			mScrollDeltaX = 0;
			mScrollDeltaY = 0;
			return false;
		}
		if (mScrollDeltaY > MinYDelta) {
			// e1 is where the gesture began, so handlers that work by column go by the start
			// point.
			onScrollDown((int) e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		} else if (mScrollDeltaY < 0 - MinYDelta) {
			onScrollUp((int) e1.getX());
			mScrollDeltaY = 0;
			mScrollDeltaX = 0;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	public void onScrollDown(int x) {
	}

	public void onScrollUp(int x) {
	}

	public void onFlingDown() {
	}

	public void onFlingUp() {
	}

	public void onFlingLeft() {
		Log.d("onFlingLeft");
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		SessionManager.getInstance().speakNow(onCanelText());
		if (listener != null) {
			listener.onResult(false);
		}
		// The listener runs before dismiss, while the dialog is still showing.
		dismiss();
	}

	public void onFlingRight() {
		SessionManager.getInstance().speakNow(onOkText());
		if (listener != null) {
			listener.onResult(true);
		}
		dismiss();
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Fusion.syncTTS(optPromptText());
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEventObserver.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * KeyEventObserver calls this after a key press and release. D-pad up maps to onScrollDown,
	 * which matches a finger moving up. In DatePickDialog, x=1 falls in the left third and so
	 * changes the year. This method always returns false.
	 */
	public boolean onKeyTap(int keyCode) {
		Log.d(" on key tap :  " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			onFlingRight();
			break;
		case KeyEvent.KEYCODE_MENU:
			// No separator is placed between the prompt and the cancel text.
			Fusion.syncForceTTS(optPromptText() + optCancelText() + "," + optOkText());
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			onScrollDown(1);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			onScrollUp(1);
			break;
		default:
			break;
		}

		return false;
	}

	public void setOnResultListener(onResultListener l) {
		listener = l;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	@Override
	public View makeView() {
		TextView text = new TextView(getContext());
		text.setTextSize(textSize);
		return text;
	}

	public interface onResultListener {
		void onResult(boolean result);
	}
}
