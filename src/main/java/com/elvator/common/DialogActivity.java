package com.elvator.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks the question in the "PromptString" extra and finishes with RESULT_OK when it is
 * confirmed, RESULT_CANCELED otherwise.
 */
public class DialogActivity extends TouchFormActivity {
	public static final String EXTRA_PROMPT = "PromptString";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String prompt = getIntent().getStringExtra(EXTRA_PROMPT);
		mEnterString = prompt;
		setResult(RESULT_CANCELED);
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_OK);
					}
				})
				.setNegativeButton("取消", null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
		SessionManager.getInstance().speakNow(prompt + ",确定,取消");
	}
}
