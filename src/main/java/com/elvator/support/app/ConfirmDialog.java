/*
 * A full-screen yes/no dialog that shows a prompt with two buttons. The left button runs the base
 * class's cancel path and the right button runs its confirm path, so taps and swipes give the same
 * result. The wording of both labels depends on SingtonSettings.isForNormalUser(). The static open
 * helpers do not use this class. They build a SimpleConfirmDialog and pass its boolean result on
 * to the given listener.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

public class ConfirmDialog extends FullScreenDialog {
	private final String mContent;

	public ConfirmDialog(Context context, String content) {
		super(context);
		mContent = content;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		// This must be set before optTextViewText, because the TextSwitcher factory calls
		// makeView, which reads textSize, while the views are being created. If set later, the
		// title would keep the base size of 32.
		textSize = 18;
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);
		TextView btnLeft = (TextView) findViewById(R.id.btn_left);
		// Each button is looked up with a null check, so a layout without one of them still works
		// through gestures and keys alone.
		if (btnLeft != null) {
			btnLeft.setText(optCancelText());
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the left button does the same as swiping left: it speaks the cancel
					// text, reports false to the listener and dismisses the dialog.
					onFlingLeft();
				}
			});
		}
		TextView btnRight = (TextView) findViewById(R.id.btn_right);
		if (btnRight != null) {
			btnRight.setText(optOkText());
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the right button does the same as swiping right: it speaks the OK
					// text, reports true and dismisses the dialog.
					onFlingRight();
				}
			});
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The base class speaks only the prompt, but here the OK and cancel labels follow it,
		// separated by commas.
		Fusion.syncTTS(optEnteringText());
		return false;
	}

	public String optPromptText() {
		return mContent;
	}

	public String optEnteringText() {
		return optPromptText() + "," + optOkText() + "," + optCancelText();
	}

	public String optCancelText() {
		// Normal users hear the short label. Everyone else hears the label that also gives the
		// swipe direction.
		return SingtonSettings.isForNormalUser() ? "取消" : "左划取消";
	}

	public String optOkText() {
		return SingtonSettings.isForNormalUser() ? "确定" : "右划确定";
	}

	public static void open(CommonListFragment context, String content, onResultListener listener) {
		open(context.getActivity(), content, listener);
	}

	public static void open(Activity context, String content, onResultListener listener) {
		// If no cancel text is given, this defaults to the short cancel label.
		open(context, content, "取消", listener);
	}

	/**
	 * A null listener is accepted and the result is then dropped. cancelText goes to the
	 * SimpleConfirmDialog through setCancelString.
	 */
	public static void open(Activity context, String content, String cancelText, final onResultListener listener) {
		SimpleConfirmDialog dialog = new SimpleConfirmDialog(context, new SimpleConfirmDialog.OnSimpleDialogResult() {
			@Override
			public void onResult(boolean result) {
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
		dialog.setContent(content);
		dialog.setCancelString(cancelText);
		dialog.show();
	}
	
	@Override
	protected String onOkText() {
		// This replaces the base confirmation word, so it is what a right swipe speaks.
		return "确定";
	}

	/**
	 * The listener types below are other names for onResultListener: each passes its own method
	 * on as onResult, so the open methods above take them all.
	 */
	public interface ConfirmListener extends onResultListener {
		void confirm(boolean result);

		@Override
		default void onResult(boolean result) {
			confirm(result);
		}
	}

	public interface IBack extends onResultListener {
		void doSomething(boolean result);

		@Override
		default void onResult(boolean result) {
			doSomething(result);
		}
	}

	public interface IConfirmDialogResultListener extends onResultListener {
		void onConfirmDialogResult(boolean result);

		@Override
		default void onResult(boolean result) {
			onConfirmDialogResult(result);
		}
	}

	public interface IConfirmResult extends onResultListener {
		void onConfirmResult(boolean result);

		@Override
		default void onResult(boolean result) {
			onConfirmResult(result);
		}
	}
}
