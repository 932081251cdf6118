/*
 * Collects a date or time from the user, either by typing into up to five text fields or by
 * stepping one NumberPicker through one field at a time, and hands the choice back to the caller
 * as Intent extras named SelectResult1 to SelectResult3. onCreate binds the views and calls
 * initialize, which reads the mode, type and starting values from the launching Intent into the
 * shared selectorValues array and shows only the rows the type needs. In edit mode goNext
 * validates every visible field through checkEditContent and finishes in one step. In picker mode
 * goNext and goBack move curSelectorIndex between the first slot and maxSelectorIndex, saving the
 * picker value at each step and rebuilding the picker list through resetNumberPickerContent. A
 * confirmed choice finishes with RESULT_OK and a cancel with RESULT_CANCELED.
 */
package com.dm.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.elvator.support.Fusion;
import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerSelector extends Activity {

	// 选择器的类型
	public static final int SELECTOR_TYPE_TIME = 180;
	/**
	 * TIME asks for year through minute, DAY for year through day, MONTH for year and month, and
	 * SEC for hour and minute when typing or hour through second in the picker; DAY is used when
	 * no type is passed.
	 */
	public static final int SELECTOR_TYPE_DAY = 177;
	public static final int SELECTOR_TYPE_MONTH = 178;
	public static final int SELECTOR_TYPE_SEC = 179;

	// 通过 Intent 传入的参数
	public static final String KEY_OPTION_TYPE = "KEY_OPTION_TYPE";  // 界面类型，比如小时，分钟，年月日
	/**
	 * KEY_OPTION_NEXT only swaps the confirm label for the next-step label; KEY_OPTION_EDIT
	 * chooses typing (default true) over the picker; KEY_OPTION_YEAR set to false hides the year
	 * row and changes which slots edit mode returns.
	 */
	public static final String KEY_OPTION_NEXT = "KEY_OPTION_NEXT";
	public static final String KEY_OPTION_EDIT = "KEY_OPTION_EDIT";
	public static final String KEY_OPTION_YEAR = "KEY_OPTION_YEAR";

	/**
	 * When an extra is absent the current Calendar time is used; the year is kept as an offset
	 * from START_YEAR, and in picker mode month and day are kept zero-based.
	 */
	public static final String KEY_CUR_YEAR = "KEY_CUR_YEAR";  // 默认的时间值
	public static final String KEY_CUR_MONTH = "KEY_CUR_MONTH";
	public static final String KEY_CUR_DAY = "KEY_CUR_DAY";
	public static final String KEY_CUR_HOUR = "KEY_CUR_HOUR";
	public static final String KEY_CUR_MINUTE = "KEY_CUR_MINUTE";
	public static final String KEY_CUR_SEC = "KEY_CUR_SEC";

	/**
	 * When true, edit mode pre-fills the visible fields; the picker always starts at the stored
	 * values whatever this flag says.
	 */
	public static final String KEY_ENABLE_DEFAULT = "KEY_ENABLE_DEFAULT";

	/**
	 * The year slot holds the offset from this year, and the picker lists 100 years from it, 2010
	 * to 2109.
	 */
	private static final int START_YEAR = 2010;
	/**
	 * Slots of selectorValues, in the order the picker visits them.
	 */
	private static final int INDEX_YEAR = 0;
	private static final int INDEX_MONTH = 1;
	private static final int INDEX_DAY = 2;
	private static final int INDEX_HOUR = 3;
	private static final int INDEX_MINUTE = 4;
	private static final int INDEX_SEC = 5;
	private boolean needYear = true;

	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;

	private EditText edit1;
	private EditText edit2;
	private EditText edit3;
	private EditText edit4;
	private EditText edit5;
	private Button buttonNext;
	private Button buttonBack;

	private NumberPicker numberPicker;

	private boolean useEdit = true;
	private boolean hasNext = false;
	private boolean enableDefault = false;

	/**
	 * Shared state for both modes: edit mode ends up holding the typed numbers (full year, month 1
	 * to 12, day from 1), while picker mode holds picker positions (year offset, month and day
	 * from 0).
	 */
	private int[] selectorValues = new int[] { 0, 0, 0, 0, 0, 0 };

	private int selectorType = SELECTOR_TYPE_DAY;
	/**
	 * The slot the picker is showing; it starts at INDEX_YEAR, or at INDEX_HOUR for SEC, and
	 * maxSelectorIndex is the last slot before the result is returned.
	 */
	private int curSelectorIndex = 0;
	private int maxSelectorIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_accessibility_number_picker);

		numberPicker = (NumberPicker) findViewById(R.id.picker);
		buttonBack = (Button) findViewById(R.id.button_back);
		buttonNext = (Button) findViewById(R.id.button_next);

		text1 = (TextView) findViewById(R.id.text_1);
		edit1 = (EditText) findViewById(R.id.edit_1);
		edit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Appends the year unit to the content description so a screen reader reads the
				// number with its unit; the other four fields do the same with month, day, hour
				// and minute.
				String temp = edit1.getText().toString()+"年";
				edit1.setContentDescription(temp);
			}
		});


		text2 = (TextView) findViewById(R.id.text_2);
		edit2 = (EditText) findViewById(R.id.edit_2);
		edit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = edit2.getText().toString()+"月";
				edit2.setContentDescription(temp);
			}
		});

		text3 = (TextView) findViewById(R.id.text_3);
		edit3 = (EditText) findViewById(R.id.edit_3);
		edit3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = edit3.getText().toString()+"日";
				edit3.setContentDescription(temp);
			}
		});

		text4 = (TextView) findViewById(R.id.text_4);
		edit4 = (EditText) findViewById(R.id.edit_4);
		edit4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = edit4.getText().toString()+"时";
				edit4.setContentDescription(temp);
			}
		});

		text5 = (TextView) findViewById(R.id.text_5);
		edit5 = (EditText) findViewById(R.id.edit_5);
		edit5.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = edit5.getText().toString()+"分";
				edit5.setContentDescription(temp);
			}
		});
		// The watchers are attached before initialize so that default values it writes with
		// setText also get their content descriptions.
		initialize();
	}

	private void initialize() {
		// Blocks focus on the picker's inner text field, so the value changes only by scrolling
		// and not by typing.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 按键事件，退回或者进入下一步
		buttonBack.setOnClickListener((v) -> goBack());
		buttonNext.setOnClickListener((v) -> goNext());

		// 获取进入系统时软件传进来的参数，包括类型和默认值
		Intent intent = getIntent();

		selectorType = intent.getIntExtra(KEY_OPTION_TYPE, SELECTOR_TYPE_DAY);
		useEdit = intent.getBooleanExtra(KEY_OPTION_EDIT, true);
		hasNext = intent.getBooleanExtra(KEY_OPTION_NEXT, false);
		needYear = intent.getBooleanExtra(KEY_OPTION_YEAR, true);
		enableDefault = intent.getBooleanExtra(KEY_ENABLE_DEFAULT, false);

		Calendar calendar = Calendar.getInstance();
		selectorValues[INDEX_YEAR] = intent.getIntExtra(KEY_CUR_YEAR, calendar.get(Calendar.YEAR));
		// Example: 2024 is stored as 14; any year before 2010 becomes 0, the first picker entry.
		if (selectorValues[INDEX_YEAR] >= START_YEAR) {
			selectorValues[INDEX_YEAR] -= START_YEAR;
		} else {
			selectorValues[INDEX_YEAR] = 0;
		}
		// Calendar.MONTH counts from 0, so with no extra given, March is stored as 2 in picker mode.
		// The picker shows index 2 as "3月". Edit mode shows the stored number, so it keeps 3.
		selectorValues[INDEX_MONTH] = intent.getIntExtra(KEY_CUR_MONTH, calendar.get(Calendar.MONTH) + (useEdit ? 1 : 0));
		// Day 15 is stored as 14 in picker mode to match the zero-based list, and as 15 in edit
		// mode; hour, minute and second are stored as they are in both modes.
		selectorValues[INDEX_DAY] = intent.getIntExtra(KEY_CUR_DAY, calendar.get(Calendar.DAY_OF_MONTH) - (useEdit ? 0 : 1));
		selectorValues[INDEX_HOUR] = intent.getIntExtra(KEY_CUR_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
		selectorValues[INDEX_MINUTE] = intent.getIntExtra(KEY_CUR_MINUTE, calendar.get(Calendar.MINUTE));
		selectorValues[INDEX_SEC] = intent.getIntExtra(KEY_CUR_SEC, calendar.get(Calendar.SECOND));

		// Hides the day, hour and minute rows; the switch below shows again only the rows the type
		// needs.
		text3.setVisibility(View.GONE);
		edit3.setVisibility(View.GONE);
		text4.setVisibility(View.GONE);
		edit4.setVisibility(View.GONE);
		text5.setVisibility(View.GONE);
		edit5.setVisibility(View.GONE);

		// GO on the last date field of the type submits from the keyboard, while NEXT on the
		// others moves focus on.
		edit2.setImeOptions(selectorType == SELECTOR_TYPE_MONTH ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);
		edit3.setImeOptions(selectorType == SELECTOR_TYPE_DAY ? EditorInfo.IME_ACTION_GO : EditorInfo.IME_ACTION_NEXT);

		// 根据选择的是年月日，时，分，设定对应的文字和输入框的提示
		switch (selectorType) {
		// The cases fall through: TIME shows hour and minute, then the day row, then year and
		// month; DAY starts at the day row; MONTH sets only year and month.
		case SELECTOR_TYPE_TIME:
			text4.setVisibility(View.VISIBLE);
			edit4.setVisibility(View.VISIBLE);
			text4.setText("请输入时：");
			edit4.setHint("请输入时，内容不能为空");
			text5.setVisibility(View.VISIBLE);
			edit5.setVisibility(View.VISIBLE);
			text5.setText("请输入分：");
			edit5.setHint("请输入分，内容不能为空");
			if (enableDefault) {
				edit4.setText(String.valueOf(selectorValues[INDEX_HOUR]));
				edit5.setText(String.valueOf(selectorValues[INDEX_MINUTE]));
			}
			// 同时显示年月日的输入框
		case SELECTOR_TYPE_DAY:
			text3.setVisibility(View.VISIBLE);
			edit3.setVisibility(View.VISIBLE);
			text3.setText("请输入日期：");
			edit3.setHint("请输入日，内容不能为空");
			if (enableDefault) {
				edit3.setText(String.valueOf(selectorValues[INDEX_DAY]));
			}
		case SELECTOR_TYPE_MONTH:
			text1.setText("请输入年份：");
			edit1.setHint("请输入年，内容不能为空");
			text2.setText("请输入月份：");
			edit2.setHint("请输入月，内容不能为空");
			if (enableDefault) {
				// The year slot holds an offset here, so START_YEAR is added back for display.
				edit1.setText(String.valueOf(selectorValues[INDEX_YEAR] + START_YEAR));
				edit2.setText(String.valueOf(selectorValues[INDEX_MONTH]));
			}
			edit1.requestFocus();
			break;
		case SELECTOR_TYPE_SEC:

			// SEC hides every date row and asks only for hour and minute; no second field is shown
			// when typing.
			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
			text3.setVisibility(View.GONE);
			edit1.setVisibility(View.GONE);
			edit2.setVisibility(View.GONE);
			edit3.setVisibility(View.GONE);
			text4.setVisibility(View.VISIBLE);
			edit4.setVisibility(View.VISIBLE);
			text4.setText("请输入时：");
			edit4.setHint("请输入时，内容不能为空");
			text5.setVisibility(View.VISIBLE);
			edit5.setVisibility(View.VISIBLE);
			text5.setText("请输入分：");
			edit5.setHint("请输入分，内容不能为空");
			if (enableDefault) {
				edit4.setText(String.valueOf(selectorValues[INDEX_HOUR]));
				edit5.setText(String.valueOf(selectorValues[INDEX_MINUTE]));
			}
			edit4.requestFocus();
			break;
		default:
			break;
		}
		// Runs after the switch, so it hides the year row whatever the type showed.
		if (!needYear) {
			text1.setVisibility(View.GONE);
			edit1.setVisibility(View.GONE);

		}
		// setImportantForAccessibility exists only from API 16, hence the check; screen readers
		// then skip the labels and read the edit fields, whose content descriptions carry the
		// unit.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			text1.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			text2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			text3.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			text4.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			text5.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		// Returning false here lets the default action handling run as well, while the other
		// listeners return true and consume the action.
		edit1.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				edit2.requestFocus();
			}
			return false;
		});
		// GO submits; NEXT moves focus to the day field.
		edit2.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (EditorInfo.IME_ACTION_GO == actionId) {
				goNext();
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				edit3.requestFocus();
			}
			return true;
		});
		edit3.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (EditorInfo.IME_ACTION_GO == actionId) {
				goNext();
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				edit4.requestFocus();
			}
			return true;
		});
		edit4.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				edit5.requestFocus();
			}
			return true;
		});
		// Any editor action on the minute field submits, whatever the action is.
		edit5.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			goNext();
			return true;
		});

		// Sets the last picker slot; SEC also moves the start to the hour slot so the picker steps
		// hour, minute, second.
		switch (selectorType) {
		case SELECTOR_TYPE_MONTH:
			maxSelectorIndex = INDEX_MONTH;
			break;
		case SELECTOR_TYPE_DAY:
			maxSelectorIndex = INDEX_DAY;
			break;
		case SELECTOR_TYPE_TIME:
			maxSelectorIndex = INDEX_MINUTE;
			break;
		case SELECTOR_TYPE_SEC:
			curSelectorIndex = INDEX_HOUR;
			maxSelectorIndex = INDEX_SEC;
			break;
		default:
			break;
		}
		// Both calls read curSelectorIndex and maxSelectorIndex, so they must run after the switch
		// above.
		resetNumberPickerContent();
		resetButtonText();
	}

	/**
	 * True when Back should cancel: always in edit mode, and in picker mode only on the first slot
	 * of the sequence, index 0 for date types and INDEX_HOUR for SEC. Example: SEC on INDEX_MINUTE
	 * gives false, so Back steps to the hour.
	 */
	private boolean needBack() {
		if (useEdit) {
			return true;
		}
		return !(curSelectorIndex != 0 && selectorType != SELECTOR_TYPE_SEC || selectorType == SELECTOR_TYPE_SEC && curSelectorIndex > INDEX_HOUR);

	}

	/**
	 * In picker mode the back button shows the previous-step label past the first slot, and the
	 * next button shows the next-step label until the last slot, or on every slot when hasNext is
	 * set.
	 */
	private void resetButtonText() {
		if (useEdit) {
			buttonBack.setText("取消");
			buttonNext.setText(hasNext ? "下一步" : "确定");
		} else {
			buttonBack.setText(needBack() ? "取消" : "上一步");
			buttonNext.setText(curSelectorIndex < maxSelectorIndex || hasNext ? "下一步" : "确定");
		}
	}

	/**
	 * 更新选择器的选项
	 */
	private void resetNumberPickerContent() {
		// Edit mode never shows the picker, so no list is built.
		if (useEdit) {
			return;
		}
		List<String> strs = new ArrayList<String>();
		// The max is dropped to 0 first because NumberPicker rejects a displayed-values array
		// shorter than its current range, which would happen when the list shrinks, such as from
		// 100 years to 12 months.
		numberPicker.setMaxValue(0);
		switch (curSelectorIndex) {
		case INDEX_YEAR: {
			for (int i = 0; i < 100; ++i) {
				strs.add((i + START_YEAR) + "年");
			}
		}
			break;
		case INDEX_MONTH: {
			for (int i = 0; i < 12; ++i) {
				strs.add((i + 1) + "月");
			}
		}
			break;
		case INDEX_DAY: {
			// The day count depends on the month and year already chosen on earlier slots.
			int dayCount = getDays();
			for (int i = 0; i < dayCount; ++i) {
				strs.add((i + 1) + "日");
			}
		}
			break;
		case INDEX_HOUR: {
			for (int i = 0; i < 24; ++i) {
				strs.add(i + "时");
			}
		}
			break;
		case INDEX_MINUTE: {
			for (int i = 0; i < 60; ++i) {
				strs.add(i + "分");
			}
		}
			break;
		case INDEX_SEC: {
			for (int i = 0; i < 60; ++i) {
				strs.add(i + "秒");
			}
		}
			break;
		}
		numberPicker.setDisplayedValues(strs.toArray(new String[0]));
		numberPicker.setMaxValue(strs.size() - 1);
		// A stored value past the end of the new list, such as day index 30 after going back and
		// picking a 30-day month, is not applied, so the picker keeps the position left by the max
		// reset.
		int value = selectorValues[curSelectorIndex];
		if (value < strs.size()) {
			numberPicker.setValue(value);
		}
	}

	/**
	 * 通过索引值的时间来获取当月的天数
	 */
	private int getDays() {
		int DAYS_OF_MONTHS[] = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, };
		// In edit mode the month must be 1 to 12 here, and in picker mode it is the index 0 to 11,
		// or the table lookup goes out of bounds. A year offset from START_YEAR is turned into the
		// full year before the leap-year test, so 2024 gives February 29 days.
		int month = useEdit ? selectorValues[INDEX_MONTH] - 1 : selectorValues[INDEX_MONTH];
		int dayCount = DAYS_OF_MONTHS[month];
		int year = selectorValues[INDEX_YEAR];
		if (year < START_YEAR) {
			year += START_YEAR;
		}
		// Leap years are divisible by 4 and not by 100, unless also by 400, so 2100 gives February
		// 28 days.
		if (month == 1) {
			if ((year % 4 == 0) && (year % 100 != 0 || year % 400 == 0)) {
				dayCount++;
			}
		}
		return dayCount;
	}

	/**
	 * On the first slot this cancels; otherwise it saves the current picker value so that it
	 * reappears when stepping forward again, then shows the previous slot.
	 */
	private void goBack() {
		if (needBack()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			int value = numberPicker.getValue();
			selectorValues[curSelectorIndex] = value;
			curSelectorIndex--;
			resetNumberPickerContent();
		}
		resetButtonText();
	}

	private void goNext() {
		if (useEdit) {
			// checkEditContent also parses the fields into selectorValues, so the values put in
			// the intent below come from it.
			if (checkEditContent()) {
				Intent intent = new Intent();
				if (needYear) {
					switch (selectorType) {
					// Edit mode returns the typed numbers unchanged. TIME adds hour and minute and
					// falls through to DAY, which falls through to add month and year as well.
					case SELECTOR_TYPE_TIME:
						intent.putExtra("SelectResult5", selectorValues[INDEX_MINUTE]);
						intent.putExtra("SelectResult4", selectorValues[INDEX_HOUR]);
					case SELECTOR_TYPE_DAY:
						intent.putExtra("SelectResult3", selectorValues[INDEX_DAY]);
					case SELECTOR_TYPE_MONTH:
						intent.putExtra("SelectResult2", selectorValues[INDEX_MONTH]);
						intent.putExtra("SelectResult1", selectorValues[INDEX_YEAR]);
						break;
					case SELECTOR_TYPE_SEC:
						intent.putExtra("SelectResult1", selectorValues[INDEX_HOUR]);
						intent.putExtra("SelectResult2", selectorValues[INDEX_MINUTE]);
						break;
					// Types not listed here return without setting a result or finishing.
					default:
						return;
					}
				} else if (selectorType == SELECTOR_TYPE_SEC) {
					intent.putExtra("SelectResult1", selectorValues[INDEX_HOUR]);
					intent.putExtra("SelectResult2", selectorValues[INDEX_MINUTE]);
				} else {
					// Without a year, the two results are the month and day slots.
					intent.putExtra("SelectResult1", selectorValues[INDEX_MONTH]);
					intent.putExtra("SelectResult2", selectorValues[INDEX_DAY]);
				}
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// On invalid input the activity stays open so the user can correct the fields.
				Toast.makeText(this, "输入的格式错误，请检查后重新输入", Toast.LENGTH_SHORT).show();
			}
			// Edit-mode button labels never change, so resetButtonText is skipped.
			return;
		} else {
			if (curSelectorIndex >= maxSelectorIndex) {
				// The last slot is never stored by a forward step, so it is saved here before the
				// result is built.
				selectorValues[curSelectorIndex] = numberPicker.getValue();
				Intent intent = new Intent();
				switch (selectorType) {
				case SELECTOR_TYPE_DAY:
					// Picker positions are converted back: day and month plus 1, year plus
					// START_YEAR, with DAY falling through to MONTH. Example: positions 14, 1, 28
					// give 2024, 2, 29.
					intent.putExtra("SelectResult3", selectorValues[INDEX_DAY] + 1);
				case SELECTOR_TYPE_MONTH:
					intent.putExtra("SelectResult2", selectorValues[INDEX_MONTH] + 1);
					intent.putExtra("SelectResult1", selectorValues[INDEX_YEAR] + START_YEAR);
					break;
				case SELECTOR_TYPE_SEC:
					// Hour, minute and second positions equal their values, so they are returned
					// as they are.
					intent.putExtra("SelectResult1", selectorValues[INDEX_HOUR]);
					intent.putExtra("SelectResult2", selectorValues[INDEX_MINUTE]);
					intent.putExtra("SelectResult3", selectorValues[INDEX_SEC]);
					break;
				default:
					return;
				}
				setResult(RESULT_OK, intent);
				finish();
			} else {
				int value = numberPicker.getValue();
				selectorValues[curSelectorIndex] = value;
				// Saves the current slot before advancing so goBack and the final result can read
				// it.
				curSelectorIndex++;
				resetNumberPickerContent();
			}
		}
		resetButtonText();
	}

	/**
	 * 判断输入内容是否符合规范
	 */
	private boolean checkEditContent() {
		// Picker values come from fixed lists, so there is nothing to check.
		if (!useEdit) {
			return true;
		}
		if (selectorType != SELECTOR_TYPE_SEC) {
			if (needYear) {
				// Each field is parsed straight into selectorValues before its range check, so a
				// rejected entry still overwrites its slot.
				String yearStr = edit1.getText().toString();
				if (Fusion.isEmpty(yearStr)) {
					return false;
				}
				try {
					selectorValues[INDEX_YEAR] = Integer.parseInt(yearStr);
					// Accepted ranges: year 2010 to 2100, month 1 to 12, day 1 to the month's
					// length, hour 0 to 23 and minute 0 to 59. Empty or non-numeric input fails.
					if (selectorValues[INDEX_YEAR] < 2010 || selectorValues[INDEX_YEAR] > 2100) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
			// The month is parsed before the day because getDays reads it.
			String monthStr = edit2.getText().toString();
			if (Fusion.isEmpty(monthStr)) {
				return false;
			}
			try {
				selectorValues[INDEX_MONTH] = Integer.parseInt(monthStr);
				if (selectorValues[INDEX_MONTH] < 1) {
					return false;
				}
				if (selectorValues[INDEX_MONTH] > 12) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			if (selectorType == SELECTOR_TYPE_DAY || selectorType == SELECTOR_TYPE_TIME) {
				String dayStr = edit3.getText().toString();
				if (Fusion.isEmpty(dayStr)) {
					return false;
				}
				try {
					selectorValues[INDEX_DAY] = Integer.parseInt(dayStr);
					// getDays reads the month just parsed and the year slot; without needYear that
					// slot still holds the offset set in initialize, which getDays turns back into
					// a full year.
					int dayCount = getDays();
					if (selectorValues[INDEX_DAY] < 1) {
						return false;
					}
					if (selectorValues[INDEX_DAY] > dayCount) {
						return false;
					}
				} catch (Exception e) {
					return false;
				}
			}
		}
		// TIME and SEC both check hour and minute; SEC skips every date check above.
		if (selectorType == SELECTOR_TYPE_TIME || selectorType == SELECTOR_TYPE_SEC) {
			String hourStr = edit4.getText().toString();
			if (Fusion.isEmpty(hourStr)) {
				return false;
			}
			try {
				selectorValues[INDEX_HOUR] = Integer.parseInt(hourStr);
				if (selectorValues[INDEX_HOUR] < 0) {
					return false;
				}
				if (selectorValues[INDEX_HOUR] > 23) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			String minuteStr = edit5.getText().toString();
			if (Fusion.isEmpty(minuteStr)) {
				return false;
			}
			try {
				selectorValues[INDEX_MINUTE] = Integer.parseInt(minuteStr);
				if (selectorValues[INDEX_MINUTE] < 0) {
					return false;
				}
				if (selectorValues[INDEX_MINUTE] > 59) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
