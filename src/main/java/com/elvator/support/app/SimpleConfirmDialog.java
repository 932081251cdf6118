/*
 * Shows a confirmation dialog with a message, either plain text or HTML with clickable links, and
 * up to two buttons, then reports the user's choice through one callback when it closes. The
 * setters only store text, which onCreate and initialize copy into the views, so they must be
 * called before the dialog is first shown. The dialog registers itself as its own show and dismiss
 * listener. onClick records the choice in result and dismisses, and onDismiss passes result to the
 * callback, so closing the dialog any other way reports false.
 */
package com.elvator.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvator.support.Fusion;
import com.elvator.support.R;

public class SimpleConfirmDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

	/**
	 * Choice handed to the callback on dismiss; onShow resets it to false each time the dialog
	 * appears.
	 */
	private boolean result = false;
	private String title;
	private String submitString;
	private String cancelString;
	private TextView content;
	private Button buttonPos;
	private Button buttonNav;
	private boolean isHtml = false;

	private final OnSimpleDialogResult callback;

	public interface OnSimpleDialogResult {
		void onResult(boolean which);
	}

	/**
	 * Stores the message in title, which initialize puts into the content view, as HTML when
	 * setHtml(true) was called.
	 */
	public void setContent(String content) {
		title = content;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	public void setSubmitString(String submitString) {
		this.submitString = submitString;
	}

	public void setCancelString(String cancelString) {
		this.cancelString = cancelString;
	}

	/**
	 * Registers through super because this class's own setOnShowListener and setOnDismissListener
	 * ignore their arguments, so outside code cannot replace this wiring.
	 */
	public SimpleConfirmDialog(Context context, OnSimpleDialogResult callback) {
		super(context, R.style.CustomDialog);
		this.callback = callback;
		super.setOnShowListener(this);
		super.setOnDismissListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_simple_confirm);
		content = (TextView) findViewById(R.id.content);
		buttonPos = (Button) findViewById(R.id.button_pos);
		buttonNav = (Button) findViewById(R.id.button_nav);
		// With no cancel text the cancel button is hidden, which leaves a single-button dialog.
		if (Fusion.isEmpty(cancelString)) {
			buttonNav.setVisibility(View.GONE);
		}
		initialize();
	}

	private void initialize() {
		if (isHtml) {
			content.setMovementMethod(LinkMovementMethod.getInstance());
			content.setText(Html.fromHtml(title));
		} else {
			content.setText(title);
		}

		buttonNav.setText(cancelString);
		buttonNav.setOnClickListener(this);
		buttonPos.setOnClickListener(this);
		// Without submit text the positive button keeps whatever label the layout gives it.
		if (!Fusion.isEmpty(submitString)) {
			buttonPos.setText(submitString);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonNav)) {
			result = false;
		} else if (v.equals(buttonPos)) {
			result = true;
		}
		dismiss();
	}

	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// Do nothing
	}

	@Override
	public void setOnShowListener(OnShowListener listener) {
		// Do nothing
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		result = false;
		// After a 200 ms delay, focus is moved onto the message text, including focus from touch
		// mode.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				content.setFocusable(true);
				content.clearFocus();
				content.requestFocus();
				content.requestFocusFromTouch();
			}
		}, 200);
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Runs on every dismissal, whether from a button or otherwise, so the callback fires once
		// per close.
		callback.onResult(result);
	}

}
