/*
 * Runs a full-screen picker for up to three integers that the user sets one after another. Each
 * value changes by dragging vertically, and the user moves between values with back and go
 * gestures or the two buttons. The launching Intent supplies each range, start value, prompt and
 * suffix, plus flags that make each change play a sample or set a stream volume. Slot 0 of the
 * value arrays is the working copy for the selector on screen, and slots 1 to 3 keep each
 * selector's saved state, so every move between selectors first saves slot 0 and then loads the
 * other slot. Confirming on the last selector returns SelectResult1 to SelectResult3 with
 * RESULT_OK, and backing out of the first returns RESULT_CANCELED.
 */
package com.dm.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnHoverListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.elvator.common.MotionEventCompatUtils;
import com.elvator.common.SessionManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.TouchPoint;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeSelectorWidget extends TouchFormActivity {

	/**
	 * Lowest music-stream volume that valueChanged will set; a dragged value of 0 is raised to
	 * this.
	 */
	private static final int LEAST_VOLUME = 1;

	/**
	 * Touch path of the current gesture, cleared on each ACTION_DOWN and passed to Util.getGesture
	 * on ACTION_UP.
	 */
	protected List<TouchPoint> points = new ArrayList<TouchPoint>();

	/**
	 * Count from the Selectors extra; the arrays hold the working slot 0 plus slots 1 to 3, so
	 * only counts of 1 to 3 have storage.
	 */
	private int selectors;// 个数
	/**
	 * 1-based index of the selector on screen; it indexes the arrays directly.
	 */
	private int currentSelector;
	/**
	 * Index 0 holds the range and value of the selector on screen, copied from its own slot
	 * whenever the selector changes.
	 */
	private int[] startValue = new int[4];// 开始值

	private int[] endValue = new int[4];// 结束值

	private int[] currentValue = new int[4];// 当前值
	private String[] counterPrompt = new String[4];
	private String[] promptSuffix = new String[4];

	public static final String GET_INTENT_SELECTERS = "Selectors";

	private TextView displayedTextView;
	private TextView textTitle;
	private TextView textBefore;
	private TextView textAfter;

	private Button buttonBack;
	private Button buttonNext;

	/**
	 * Anchor of the drag; pressedY moves to the latest y after each accepted step, so the next
	 * step needs another 80 pixels.
	 */
	private int pressedX;
	private int pressedY;
	private int currentX;
	private int currentY;

	private boolean specialForVoiceSpeed = false;// 专门针对语速调节的特殊处理
	private boolean specialForVoiceSpeed_b = false;// 专门针对语速调节的特殊处理
	private boolean specialForVoiceSize = false;// 专门针对音量调节的特殊处理

	/**
	 * Turns the vertical distance since the anchor into whole steps of 80 pixels and wraps around
	 * the range at most once. Integer division means 79 pixels gives step 0, which returns -1, and
	 * the caller ignores that. With range 0 to 9, value 8 dragged down 240 pixels gives step 3 and
	 * 11, so the result is 0 + 2 - 1 = 1 (8, 9, 0, 1). Value 1 dragged up 240 pixels gives -2, so
	 * 9 - 2 + 1 = 8. The two clamps stop a step longer than the range from wrapping twice.
	 */
	int getNextValue() {
		int nextValue;
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				nextValue = currentValue[0] + step;
				if (nextValue > endValue[0]) {
					nextValue = startValue[0] + (nextValue - endValue[0])-1;// 只能一次循环
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
			} else {
				nextValue = currentValue[0] + step;
				if (nextValue < startValue[0]) {
					nextValue = endValue[0] + (nextValue - startValue[0])+1;// 只能一次循环
					if (nextValue < startValue[0]) {
						nextValue = startValue[0];
					}
					if (nextValue > endValue[0]) {
						nextValue = endValue[0];
					}
				}
			}
		} else {
			nextValue = -1;
		}
		return nextValue;
	}
	private int step;
	

	/**
	 * Same step computation as getNextValue, but it stops at the range ends instead of wrapping;
	 * value 8 of 0 to 9 dragged down 240 pixels ends at 9.
	 */
	int getNextValueWithLimit() {
		int nextValue;
		step = (currentY - pressedY) / 80;
		if (step != 0) {
			if (step > 0) {
				nextValue = currentValue[0] + step;
				if (nextValue > endValue[0]) {
					nextValue = endValue[0];
				}
			} else {
				nextValue = currentValue[0] + step;
				if (nextValue < startValue[0]) {
					nextValue = startValue[0];
				}
			}
		} else {
			nextValue = -1;
		}
		return nextValue;
	}
	/**
	 * Set from the NextValueWithLimit extra; when true, ACTION_MOVE uses stopping at the ends
	 * instead of wrapping.
	 */
	private boolean nextValueWithLimit = false;

	/**
	 * Fetched only in the voice-size and in-call modes; valueChanged and restoreVolume use it only
	 * under those same flags.
	 */
	private AudioManager mAudioManager;
	private Ringtone mRingtone;

	private int mStreamType;
	/**
	 * Stream type from the SpecialForStreamType extra, defaulting to -1; in voice-size mode it is
	 * both the stream whose volume is set and the key that picks the sample sound.
	 */
	private int specialForStreamType;// 专门针对铃声调节的特殊处理
	private boolean specialForVoiceVolume = false;
	private boolean specialForVoicePitch = false;
	private boolean specialForDate = false;
	private boolean specialForVoiceVolumeInCall = false;
	
	/**
	 * When set, the last selector's go button keeps the next-step label instead of the confirm
	 * label.
	 */
	private boolean hasNext = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_time_selector);
		textTitle = (TextView) findViewById(R.id.text_title);
		textBefore = (TextView) findViewById(R.id.text_before);
		textAfter= (TextView) findViewById(R.id.text_after);
		buttonBack = (Button) findViewById(R.id.button_back);
		buttonNext = (Button) findViewById(R.id.button_enter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			textAfter.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			textBefore.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		
		Intent in = getIntent();
		specialForVoiceSpeed = in.getBooleanExtra("SpecialForVoiceSpeed",false);
		specialForVoiceSpeed_b = in.getBooleanExtra("SpecialForVoiceSpeed_b",false);
		specialForVoiceSize = in.getBooleanExtra("SpecialForVoiceSize",false);
		specialForStreamType= in.getIntExtra("SpecialForStreamType", -1);
		nextValueWithLimit= in.getBooleanExtra("NextValueWithLimit", false);
		specialForVoiceVolume = in.getBooleanExtra("SpecialForVoiceVolume",false);
		specialForVoicePitch = in.getBooleanExtra("SpecialForVoicePitch",false);
		specialForDate = in.getBooleanExtra("SpecialForDate",false);
		specialForVoiceVolumeInCall = in.getBooleanExtra("specialForVoiceVolumeInCall",false);
		hasNext = in.getBooleanExtra("hasNext",false);
		
		// Voice-size is tested before in-call here, as in valueChanged, so when both are set the
		// stream comes from the extra.
		if (specialForVoiceSize) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = specialForStreamType;
		}else if(specialForVoiceVolumeInCall){
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mStreamType = AudioManager.STREAM_MUSIC;
		}

		// Selector 1 is loaded into both the working slot 0 and its own slot 1; slots 2 and 3 are
		// filled only when the count asks for them. A missing extra gives a range of 0 to 9
		// starting at its start value.
		selectors = in.getIntExtra(GET_INTENT_SELECTERS, 1);
		currentSelector = 1;
		startValue[0] = startValue[1] = in.getIntExtra("StartValue1", 0);
		endValue[0] = endValue[1] = in.getIntExtra("EndValue1", 9);
		currentValue[0] = currentValue[1] = in.getIntExtra("CurrentValue1",
				startValue[0]);
		counterPrompt[0] = counterPrompt[1] = in.getStringExtra("CounterPrompt1");
		promptSuffix[0] = promptSuffix[1] = in.getStringExtra("PromptSuffix1");
		// The opening announcement is made only when a prompt is given; the value follows the [n2]
		// tag, with the suffix appended if present.
		if(counterPrompt[1]!= null){
			SessionManager.getInstance().speakNowNoBindService(this,
					counterPrompt[0] +"[n2]"+currentValue[0]
							+ ((promptSuffix[0] != null) ? promptSuffix[0] : ""));
		}
		
		if (selectors > 1) {
			startValue[2] = in.getIntExtra("StartValue2", 0);
			endValue[2] = in.getIntExtra("EndValue2", 9);
			currentValue[2] = in.getIntExtra("CurrentValue2", startValue[2]);
			counterPrompt[2] = in.getStringExtra("CounterPrompt2");
			promptSuffix[2] = in.getStringExtra("PromptSuffix2");
		}
		if (selectors > 2) {
			startValue[3] = in.getIntExtra("StartValue3", 0);
			endValue[3] = in.getIntExtra("EndValue3", 9);
			currentValue[3] = in.getIntExtra("CurrentValue3", startValue[3]);
			counterPrompt[3] = in.getStringExtra("CounterPrompt3");
			promptSuffix[3] = in.getStringExtra("PromptSuffix3");
		}
		textTitle.setText(titleOf(counterPrompt[0]));
		displayedTextView = (TextView)findViewById(R.id.text_display);
		String displaySuffix = promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
		String displayStr = currentValue[0]+displaySuffix;
		displayedTextView.setText(displayStr);
		// Neighbour labels wrap the same way getNextValue does: at value 0 of 0 to 9 the label
		// before shows 9, and at 9 the label after shows 0.
		textBefore.setText((currentValue[0] - 1<startValue[0] ? endValue[0]:currentValue[0] - 1)+displaySuffix);
		textAfter.setText((currentValue[0] + 1>endValue[0] ? startValue[0] :currentValue[0] + 1)+displaySuffix);

		final View view = findViewById(R.id.content);
		OnTouchListener listener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					points.clear();

					points.add(new TouchPoint((int) event.getX(), (int) event
							.getY(), event.getEventTime()));
					pressedX = (int) event.getX();
					pressedY = (int) event.getY();
					// Value at touch-down; ACTION_UP compares against it, so a sample plays only
					// after a drag that changed the value.
					lastValue = currentValue[0];
					// Stops any sample still playing from the previous change before a new drag
					// begins.
					if(specialForVoiceSize){
						stopSample();
					}
					break;

				case MotionEvent.ACTION_UP:
					points.add(new TouchPoint((int) event.getX(), (int) event
							.getY(), event.getEventTime()));
					int gesture = Util.getGesture(points, null);
					// On a later selector, a back gesture saves the working value into its slot
					// and reloads the previous one; on the first selector it restores any changed
					// volume and cancels.
					if (gesture == Util.GESTURE_BACK) {// 返回上一项并保存数据
						if(currentSelector > 1){
							currentValue[currentSelector] = currentValue[0];
							currentSelector--;
							currentValue[0] = currentValue[currentSelector];
							startValue[0] = startValue[currentSelector];
							endValue[0] = endValue[currentSelector];
							String displaySuffix = promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
							String displayStr = currentValue[0]+displaySuffix;
							displayedTextView.setText(displayStr);
							textBefore.setText((currentValue[0] - 1<startValue[0] ? endValue[0]:currentValue[0] - 1)+"");
							textAfter.setText((currentValue[0] + 1>endValue[0] ? startValue[0] :currentValue[0] + 1)+"");
							textTitle.setText(titleOf(counterPrompt[currentSelector]));
							resetButtonInfo();
							
							String result = "[n2]"+currentValue[0];
							if(counterPrompt[currentSelector] != null){
								result = counterPrompt[currentSelector] +result;
							}
							if(promptSuffix[currentSelector] != null){
								result += promptSuffix[currentSelector];
							}
							SessionManager.getInstance().speakNow(result);
						}else{
							restoreVolume();
							setResult(RESULT_CANCELED);
							SessionManager.getInstance().speakNowToEnd("返回");
							finish();
						}
					} else if (gesture == Util.GESTURE_GO) {// 进入下一项或结束设置
						handleGoGesture();
					} else {
						// Any other gesture that ended a value-changing drag plays the mode's
						// sample once, at release, rather than on every step.
						if(lastValue!=currentValue[0]){
							valueChanged();
						}
					}
					break;

				case MotionEvent.ACTION_MOVE:
					points.add(new TouchPoint((int) event.getX(), (int) event
							.getY(), event.getEventTime()));
					currentX = (int) event.getX();
					currentY = (int) event.getY();
					// Only moves that are more vertical than horizontal change the value, so a
					// mostly horizontal stroke never does.
					if (Math.abs(currentY - pressedY) > Math.abs(currentX - pressedX)) {
						int newValue;
						if (nextValueWithLimit) {
							newValue = getNextValueWithLimit();
						} else {
							newValue = getNextValue();
						}

						// A -1 from the step methods, or a result equal to the current value,
						// leaves the display, vibration and announcement untouched.
						if (newValue >= 0 && newValue != currentValue[0]) {
							currentValue[0] = newValue;
							String displaySuffix = promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
							String displayStr = newValue+displaySuffix;
							displayedTextView.setText(displayStr);
							SessionManager.getInstance().speakNow("[n2]"+displayStr);
							Util.notifyVibrate(mContext);
							Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
							// Re-anchoring here makes each further 80 pixels one more step,
							// instead of counting again from the original press.
							pressedY = currentY;
							textBefore.setText((newValue - 1<startValue[0] ? endValue[0]:newValue - 1)+"");
							textAfter.setText((newValue + 1>endValue[0] ? startValue[0] :newValue + 1)+"");
						}
					}
					break;
				}
				// Consuming every event keeps the DOWN, MOVE and UP of one drag coming to this
				// listener.
				return true;
			}
		};
		view.setOnTouchListener(listener);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final OnTouchListener finalListener = listener;
			view.setOnHoverListener(new OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					// With touch exploration on, hover events are converted to touch events and
					// sent through the same listener so drags still work, and the converted copy
					// is recycled afterwards; otherwise hovers are only consumed.
					if (SessionManager.getInstance().isTouchExplorationEnabled()) {
						MotionEvent convertedEvent = MotionEventCompatUtils.convertHoverToTouch(event);
						boolean result = finalListener.onTouch(v, convertedEvent);
						convertedEvent.recycle();
						return result;
					} else {
						return true;
					}
				}
			});
		}
		view.setBackgroundColor(Color.BLACK);
		displayedTextView.setTextColor(Color.WHITE);
		// The back button goes through onBackPressed, so it steps back between selectors the same
		// way the system back key does.
		buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// The go button takes the same path as the go gesture.
		buttonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				handleGoGesture();
			}
		});
	}

	private int lastValue;
	private void stopSample() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}
	/**
	 * Gives feedback for the value left after a drag, choosing by the first flag set in this
	 * order; the bracketed tags in front of each text are passed to SessionManager unchanged.
	 */
	private void valueChanged() {
		int newValue = currentValue[0];
		if (specialForVoiceSpeed) {
			SessionManager.getInstance().speakSample(0,"[s"+newValue+"]");
		}else if(specialForVoiceSpeed_b){
			SessionManager.getInstance().speakSample(0,"[s"+newValue+"]");
		}else if(specialForVoiceVolume){
			SessionManager.getInstance().speakNow("[v"+newValue+"]这是一段语音的测试");
		}else if(specialForVoicePitch){
			SessionManager.getInstance().speakNow("[t"+newValue+"]这是一段语音的测试");
		}else if(specialForVoiceSize){
			// Music uses the alarm sound as its sample and may not go below LEAST_VOLUME; a stream
			// type outside the four cases still sets the volume but plays no sample.
			Uri ringtoneUri = null;
			switch (specialForStreamType) {
			case AudioManager.STREAM_RING:
				ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;
				break;

			case AudioManager.STREAM_ALARM:
				ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
				break;

			case AudioManager.STREAM_MUSIC:
				ringtoneUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
				if ( currentValue[0] < LEAST_VOLUME ){
					currentValue[0] = LEAST_VOLUME;
				}
				break;

			case AudioManager.STREAM_NOTIFICATION:
				ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
				break;
			}

			// Flags 0 change the volume without showing the system volume UI or playing its sound.
			mAudioManager.setStreamVolume(mStreamType, currentValue[0], 0);
			if (ringtoneUri != null) {
				// A sample that is still playing is left running rather than restarted.
				if (mRingtone == null || mRingtone.isPlaying() == false) {
					mRingtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
					if (mRingtone != null) {
						mRingtone.setStreamType(mStreamType);
						mRingtone.play();
					}
				}
			}
		}else if(specialForVoiceVolumeInCall){
			// In-call mode always sets the music stream and plays its test text with a fixed [v10]
			// tag.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newValue, 0);
			SessionManager.getInstance().speakNow("[v10]这是一段语音的测试");
		}
		
	}
	/**
	 * Back reads previous-step or cancel, and go reads next-step or confirm-query; the confirm
	 * label appears only on the last selector when hasNext was not given.
	 */
	private void resetButtonInfo(){
		buttonBack.setText(currentSelector>1? "上一步":"取消");
		buttonNext.setText(currentSelector == selectors&&!hasNext? "确认查询" : "下一步");
	}

	/**
	 * Moves to the next selector, or on the last one returns every saved value; the working value
	 * is stored into the current slot first, so values survive moving back and forth.
	 */
	private void handleGoGesture() {
		if(currentSelector<selectors){
			currentValue[currentSelector] = currentValue[0];
				
				currentSelector++;
				if (specialForDate && (currentSelector == 3)) {
					//年月日选择时间时，需要根据已选择的年份月份计算当月天数
					Calendar calendar = Calendar.getInstance();
					// Slot 1 is passed as the year and slot 2 as the 1-based month, hence the -1
					// for Calendar. Setting the day to 1 keeps today's day of month from rolling
					// the date into the next month. Month 2 in a non-leap year gives 28, so a
					// saved day of 31 is shown as 28.
					calendar.set(currentValue[1], currentValue[2]-1, 1);
					endValue[0] = calendar.getActualMaximum(Calendar.DATE);
					currentValue[0] = Math.min(currentValue[currentSelector], endValue[0]);
					startValue[0] = Math.min(startValue[currentSelector], endValue[0]);
				} else {
					currentValue[0] = currentValue[currentSelector];
					startValue[0] = startValue[currentSelector];
					endValue[0] = endValue[currentSelector];
				}
				String displaySuffix = promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
				String displayStr = currentValue[0]+displaySuffix;
				displayedTextView.setText(displayStr);
				textBefore.setText((currentValue[0] - 1<startValue[0] ? endValue[0]:currentValue[0] - 1)+"");
				textAfter.setText((currentValue[0] + 1>endValue[0] ? startValue[0] :currentValue[0] + 1)+"");
				textTitle.setText(titleOf(counterPrompt[currentSelector]));
				String result = "[n2]"+currentValue[0];
				if(counterPrompt[currentSelector] != null){
					result = counterPrompt[currentSelector] +result;
				}
				if(promptSuffix[currentSelector] != null){
					result += promptSuffix[currentSelector];
				}
				SessionManager.getInstance().speakNow(result);
		}else{
			Intent result = new Intent();
			// Saving slot 0 first puts the value on screen into the result; only slots up to the
			// selector count are returned.
			currentValue[currentSelector] = currentValue[0];

			result.putExtra("SelectResult1", currentValue[1]);
			if (selectors > 1) {
				result.putExtra("SelectResult2", currentValue[2]);
			}
			if (selectors > 2) {
				result.putExtra("SelectResult3", currentValue[3]);
			}
			setResult(RESULT_OK, result);
			finish();
		}
		resetButtonInfo();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the sample when the activity stops, so a ringtone does not keep playing after the
		// screen is hidden.
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Steps back the same way as the back gesture in the touch listener, except that the
		// neighbour labels keep the suffix and cancelling makes no announcement.
		if(currentSelector>1){
			currentValue[currentSelector] = currentValue[0];
			currentSelector--;
			currentValue[0] = currentValue[currentSelector];
			startValue[0] = startValue[currentSelector];
			endValue[0] = endValue[currentSelector];
			String displaySuffix = promptSuffix[currentSelector] != null ? promptSuffix[currentSelector] : "";
			String displayStr = currentValue[0]+ displaySuffix;
			displayedTextView.setText(displayStr);
			textBefore.setText((currentValue[0] - 1<startValue[0] ? endValue[0]:currentValue[0] - 1)+displaySuffix);
			textAfter.setText((currentValue[0] + 1>endValue[0] ? startValue[0] :(1+currentValue[0]))+displaySuffix);
			textTitle.setText(titleOf(counterPrompt[currentSelector]));
			String result = "[n2]"+currentValue[0];
			if(counterPrompt[currentSelector] != null){
				result = counterPrompt[currentSelector] +result;
			}
			if(promptSuffix[currentSelector] != null){
				result += promptSuffix[currentSelector];
			}
			SessionManager.getInstance().speakNow(result);
			resetButtonInfo();
		}else{
			restoreVolume();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * On cancel in volume mode: with a single selector, slot 1 is only written when the screen
	 * finishes, so it still holds the starting volume. Writing it back undoes the volume changes
	 * made while dragging before cancelling.
	 */
	private void restoreVolume() {
		if (specialForVoiceSize) {
			mAudioManager.setStreamVolume(mStreamType, currentValue[1], 0);
			stopSample();
		}
	}

	/** The title is the prompt text before the first full-width comma; no prompt gives none. */
	private static String titleOf(String prompt) {
		return prompt != null ? prompt.split("，")[0] : "";
	}
}
