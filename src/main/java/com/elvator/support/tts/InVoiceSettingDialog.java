/*
 * A full-screen dialog for choosing one integer between min and max by gestures. Scrolling up
 * lowers the value and scrolling down raises it, each within its bound. Every step plays a
 * line-switch sound, vibrates, shows the number and speaks a sample tagged with the prefix and the
 * value. Callers set the starting value with setValue and read the result with getValue. The
 * prompt texts tell the user to swipe right to confirm and left to cancel.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.support.R;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.text.FontAwesomeText;

/**
 * 语音设置值
 */
public class InVoiceSettingDialog extends FullScreenDialog {
	private TextSwitcher mText;

	private final String content;
	private final String prefix;
	private final int max;
	private final int min;
	/**
	 * setValue does not check the bounds; only the scroll handlers keep the value within min and
	 * max.
	 */
	private int value = 0;
	
	/**
	 * @param context  上下文
	 * @param prefix   前缀词
	 * @param content  正文
	 * @param min      最小值
	 * @param max      最大值
	 */
	public InVoiceSettingDialog(Context context, String prefix, String content, int min, int max) {
		super(context);
		this.content = content;
		this.prefix = prefix;
		this.max = max;
		this.min = min;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm);
		mText = (TextSwitcher) findViewById(R.id.title);
		mText.setFactory(this);
		// Shows the value as it stands at creation, so setValue has to be called before the dialog
		// is first shown for the starting number to appear.
		mText.setText(String.valueOf(value));
		((FontAwesomeText) findViewById(R.id.icon)).setIcon("fa-music");

		compatIceCream(R.id.RelativeLayout);
	}

	private void promptValue() {
		mText.setText(String.valueOf(value));
		// For example, prefix "s" and value 6 speak the sample "[s6]".
		SessionManager.getInstance().speakSample(0, "[" + prefix
				+ value + "]");
	}

	@Override
	public void onScrollUp(int direction) {
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		// At min the value stays the same, but the sound, vibration and spoken sample still
		// happen.
		if (value > min) {
			value--;
		}
		Util.notifyVibrate(getContext());
		promptValue();
	}

	@Override
	public void onScrollDown(int direction) {
		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (value < max) {
			value++;
		}
		Util.notifyVibrate(getContext());
		promptValue();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		promptValue();
		// Repeats the current value and returns false, so the tap is not reported as handled.
		return false;
	}

	@Override
	public String optPromptText() {
		// Builds "<content>,当前为<value>", so the spoken prompt includes the current value.
		return this.content + "," + "当前为" + value;
	}

	@Override
	public String optCancelText() {
		return "左划取消";
	}

	@Override
	public String optOkText() {
		return "右划确认";
	}
}
