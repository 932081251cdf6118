/*
 * Collects a time, a date, a month, or a date or month range as a digits-only string, and returns
 * it to the caller as Intent extras. Boolean extras passed in at launch pick the mode, which sets
 * the input length limit, the prompt and the example text. Each edit runs checkTimeContent and
 * feeds the result to parseIntent, so the description line updates as the user types. Confirming
 * runs the same check; a valid result is returned with RESPONSE_CODE_INPUT, otherwise a toast is
 * shown. Callers decode the returned Intent with the static parseIntent and a ParseDataCallback.
 */
package com.dm.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvator.support.Fusion;
import com.dm.mmc.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements TextWatcher and OnClickListener itself, so the activity is both the live validator of
 * the edit box and the handler for both buttons.
 */
public class SimpleTimeInputActivity extends Activity implements TextWatcher, View.OnClickListener {
	// 回调响应码：输入
	public static final int	RESPONSE_CODE_INPUT		 = 127;

	// 返回码：输入取消
	public static final int	RESPONSE_CODE_CANCEL	 = 112;

	/**
	 * Launch options, read in onCreate: RANGE, TIME, MONTH and NEXT are booleans, and CONTENT is
	 * the initial text. RANGE, TIME and MONTH are also copied into the result so parseIntent can
	 * choose how to decode it.
	 */
	public static final String OPTION_KEY_RANGE = "OPTION_KEY_RANGE";
	public static final String OPTION_KEY_TIME = "OPTION_KEY_TIME";
	public static final String OPTION_KEY_MONTH = "OPTION_KEY_MONTH";
	public static final String OPTION_KEY_NEXT = "OPTION_KEY_NEXT";
	public static final String OPTION_KEY_CONTENT = "OPTION_KEY_CONTENT";
	
	public static final String RESULT_START_DATE = "RESULT_START_DATE";			// 如果是 范围模式 对应value是 yyyyMMdd
	public static final String RESULT_END_DATE = "RESULT_END_DATE";				// 如果是 范围模式 对应value是 yyyyMMdd
	/**
	 * Hour and minute are stored as int extras, not strings.
	 */
	public static final String RESULT_DATA_HOUR = "RESULT_DATA_HOUR";			// 对应小时数
	public static final String RESULT_DATA_MINE = "RESULT_DATA_MINE";			// 对应分钟数
	public static final String RESULT_CUR_DATE = "RESULT_CUR_DATE";				// 如果不是 范围模式 对应value是 yyyyMMdd
	
	private boolean inputRange  = false;		// 时间输入模式 - 范围模式
	private boolean inputTime   = false;		// 时间输入模式 - 时间模式
	private boolean inputMonth  = false;		// 时间输入模式 - 月份模式
	private boolean hasNext 	= false;		// 是否还有下一步
	private String  content     = "";			// 初始值
	
	private EditText editContent;
	private TextView textDescription;
	private Button   buttonCancel;
	private Button   buttonOk;

	/**
	 * Days per month, indexed by month number; index 0 is 0, so month 0 fails checkDate.
	 * February's 28 is used only outside checkDate, which works out leap years itself.
	 */
	private static final int days[] = new int[] { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputRange = getIntent().getBooleanExtra(OPTION_KEY_RANGE, false);
		inputTime = getIntent().getBooleanExtra(OPTION_KEY_TIME, false);
		inputMonth = getIntent().getBooleanExtra(OPTION_KEY_MONTH, false);
		hasNext = getIntent().getBooleanExtra(OPTION_KEY_NEXT, false);
		content = getIntent().getStringExtra(OPTION_KEY_CONTENT);
		initialize();
	}

	// 初始化显示控件
	private void initialize(){
		setContentView(R.layout.activity_time_input);
		
		TextView textTitle = (TextView) findViewById(R.id.text_title);
		TextView textExample = (TextView) findViewById(R.id.text_example);
		editContent = (EditText) findViewById(R.id.edit_content);
		textDescription = (TextView) findViewById(R.id.text_description);
		buttonCancel = (Button) findViewById(R.id.button_back);
		buttonOk = (Button) findViewById(R.id.button_next);
		
		// Caps input at the longest format each mode accepts: 16 for a day range
		// (yyyyMMddyyyyMMdd), 4 for HHmm, 8 for one yyyyMMdd. Month mode overrides this with 12
		// for a month range and 6 for yyyyMMdd-less yyyyMM.
		int maxLength = inputRange ? 16 : inputTime ? 4 : 8;
		if (inputMonth) {
			maxLength = inputRange ? 12 : 6;
		}
		// 设置输入框最大输入长度
		editContent.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
		// The listener is added before setText(content) below, so the initial content is validated
		// and described at once. That call needs textDescription, which is already assigned.
		editContent.addTextChangedListener(this);
		
		// Any editor action, such as the keyboard's done key, behaves like pressing OK, so it runs
		// the same validation and return path.
		editContent.setOnEditorActionListener((v, actionId, event) -> {
			onClick(buttonOk);
			return true;
		});
		
		String timeName = inputRange ? "请输入时间段" : (inputTime ? "请输入时间" : "请输入日期");
		textTitle.setText(inputMonth ? "请输入月份" : timeName);
		
		textExample.setText(inputRange ? (inputMonth
				? "指定月份的范围：\n"
				+ "202005202010 选择2020年5月到202010月\n"
				+ "20200510 选择2020年5月到10月\n"
				+ "0510 选择今年5月到今年10月"
				: "时间范围示例：\n"
				+ "2020050120200530 选择2020年5月1号至2020年5月30号\n"
				+ "201905010530 选择2019年5月1号至2019年5月30号\n"
				+ "05010530 选择今年5月1号至今年5月30号")
				: (inputTime
				? "指定时间示例：\n"
				+ "0905 选择9时5分\n"
				+ "1930 选择19时30分"
				: (inputMonth
				? "指定月份示例：\n"
				+ "202005 选择2020年5月\n"
				+ "05 选择今年5月"
				: "指定日期示例：\n"
				+ "20200501 选择2020年5月1号\n"
				+ "0501 选择今年5月1号")));
		
		// 设置按钮
		if (hasNext) {
			buttonOk.setText("下一步");
		}
		
		buttonOk.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		// The setText call fires afterTextChanged.
		editContent.setText(content);
		
		// 默认输入取消状态
		setResult(RESPONSE_CODE_CANCEL, null);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(buttonCancel)) {
			finish();
		} else if (v.equals(buttonOk)) {
			// A null result means the text did not match any length or range rule for the current
			// mode.
			Intent intent = checkTimeContent();
			if (intent == null) {
				makeToast("您输入的内容有误！请检查后再试！");
			} else {
				// 传递返回值
				setResult(RESPONSE_CODE_INPUT, intent);
				finish();
			}
		}
	}
	
	/**
	 * Builds the result Intent from the current text, or returns null when it is invalid. The mode
	 * is checked in order: time, then range (day or month), then a single day or month. The
	 * accepted length picks which parts were typed, and a missing year is taken from Calendar's
	 * current year.
	 */
	private Intent checkTimeContent() {
		Intent intent = new Intent();
		final String content = editContent.getText().toString();
		
		if (inputTime) {
			if (content.length() != 4) {
				return null;
			}
			// 检查输入的时间内容
			int hour = Integer.parseInt(content.substring(0, 2));
			// Example: "0905" gives hour 9 and minute 5. "1930" gives 19 and 30.
			int mine = Integer.parseInt(content.substring(2, 4));
			// 检查时间范围
			if (hour < 0 || hour > 23 || mine < 0 || mine > 59) {
				return null;
			}
			intent.putExtra(RESULT_DATA_HOUR, hour);
			intent.putExtra(RESULT_DATA_MINE, mine);
		} else if (inputRange) {
			// 根据内容要求输入 范围模式
			int length = content.length();
			if (!inputMonth) {
				if (length == 16) {
					// 开始结束都明确年
					int srYear = Integer.parseInt(content.substring(0, 4));
					int srMonth = Integer.parseInt(content.substring(4, 6));
					int srDay = Integer.parseInt(content.substring(6, 8));
					int erYear = Integer.parseInt(content.substring(8, 12));
					int erMonth = Integer.parseInt(content.substring(12, 14));
					int erDay = Integer.parseInt(content.substring(14, 16));
					// 检查日期合法性
					if (!checkDate(srYear, srMonth, srDay) || !checkDate(erYear, erMonth, erDay)) {
						return null;
					}
					intent.putExtra(RESULT_START_DATE, content.substring(0, 8));
					// Example: "2020050120200530" gives start "20200501" and end "20200530".
					intent.putExtra(RESULT_END_DATE, content.substring(8, 16));
				} else if (length == 12) {
					// 结束无需明确年
					int srYear = Integer.parseInt(content.substring(0, 4));
					int srMonth = Integer.parseInt(content.substring(4, 6));
					int srDay = Integer.parseInt(content.substring(6, 8));
					int erMonth = Integer.parseInt(content.substring(8, 10));
					int erDay = Integer.parseInt(content.substring(10, 12));
					// 检查日期合法性
					if (!checkDate(srYear, srMonth, srDay) || !checkDate(srYear, erMonth, erDay)) {
						return null;
					}
					// %d does not pad, but checkDate has already limited the year to 2000–3000, so
					// it is always four digits. Example: "201905010530" gives "20190501" and
					// "20190530".
					intent.putExtra(RESULT_START_DATE, String.format(Locale.CHINA, "%d%s", srYear, content.substring(4, 8)));
					intent.putExtra(RESULT_END_DATE, String.format(Locale.CHINA, "%d%s", srYear, content.substring(8, 12)));
				} else if (length == 8) {
					// 开始结束都无需明确年
					int cur = Calendar.getInstance().get(Calendar.YEAR);
					int srMonth = Integer.parseInt(content.substring(0, 2));
					int srDay = Integer.parseInt(content.substring(2, 4));
					int erMonth = Integer.parseInt(content.substring(4, 6));
					int erDay = Integer.parseInt(content.substring(6, 8));
					// 检查日期合法性
					if (!checkDate(cur, srMonth, srDay) || !checkDate(cur, erMonth, erDay)) {
						return null;
					}
					intent.putExtra(RESULT_START_DATE, String.format(Locale.CHINA, "%d%s", cur, content.substring(0, 4)));
					// Example: if the current year is 2020, "05010530" gives "20200501" and
					// "20200530".
					intent.putExtra(RESULT_END_DATE, String.format(Locale.CHINA, "%d%s", cur, content.substring(4, 8)));
				} else {
					return null;
				}
			} else {
				// Month ranges are checked only for month values 1–12; year digits are used as
				// typed. Each end gets day 01 so the result stays in yyyyMMdd form.
				if (length == 12) {
					int srMonth = Integer.parseInt(content.substring(4, 6));
					int erMonth = Integer.parseInt(content.substring(10, 12));
					// 检查日期
					if (!checkMonth(srMonth) || !checkMonth(erMonth)) {
						return null;
					}
					intent.putExtra(RESULT_START_DATE, content.substring(0, 6) + "01");
					// Example: "202005202010" gives "20200501" and "20201001".
					intent.putExtra(RESULT_END_DATE, content.substring(6, 12) + "01");
				} else if (length == 8) {
					int year = Integer.parseInt(content.substring(0, 4));
					int srMonth = Integer.parseInt(content.substring(4, 6));
					int erMonth = Integer.parseInt(content.substring(6, 8));
					// 检查日期
					if (!checkMonth(srMonth) || !checkMonth(erMonth)) {
						return null;
					}
					intent.putExtra(RESULT_START_DATE, String.format(Locale.CHINA, "%04d%02d", year, srMonth) + "01");
					// Example: "20200510" gives one year, 2020, for both ends, so the results are
					// "20200501" and "20201001".
					intent.putExtra(RESULT_END_DATE, String.format(Locale.CHINA, "%04d%02d", year, erMonth) + "01");
				} else if (length == 4) {
					int cur = Calendar.getInstance().get(Calendar.YEAR);
					int srMonth = Integer.parseInt(content.substring(0, 2));
					int erMonth = Integer.parseInt(content.substring(2, 4));
					// 检查日期
					if (!checkMonth(srMonth) || !checkMonth(erMonth)) {
						return null;
					}
					intent.putExtra(RESULT_START_DATE, String.format(Locale.CHINA, "%04d%02d", cur, srMonth) + "01");
					intent.putExtra(RESULT_END_DATE, String.format(Locale.CHINA, "%04d%02d", cur, erMonth) + "01");
				} else {
					return null;
				}
			}
		} else {
			// 根据内容要求输入 单一结果模式
			int length = content.length();
			
			if (inputMonth) {
				if (length == 6) {
					int month = Integer.parseInt(content.substring(4, 6));
					// 检查日期
					if (!checkMonth(month)) {
						return null;
					}
					// Example: "202005" gives "20200501". Only the month part is checked.
					intent.putExtra(RESULT_CUR_DATE, content + "01");
				} else if (length == 2) {
					// 输入 月份
					int cur = Calendar.getInstance().get(Calendar.YEAR);
					int month = Integer.parseInt(content);
					// 检查日期
					if (!checkMonth(month)) {
						return null;
					}
					// Example: if the current year is 2020, "05" gives "20200501".
					intent.putExtra(RESULT_CUR_DATE, String.format(Locale.CHINA, "%04d%02d01", cur, month));
				} else {
					return null;
				}
			} else {
				if (length == 8) {
					int year = Integer.parseInt(content.substring(0, 4));
					int month = Integer.parseInt(content.substring(4, 6));
					int day = Integer.parseInt(content.substring(6, 8));
					// 检查日期
					if (!checkDate(year, month, day)) {
						return null;
					}
					intent.putExtra(RESULT_CUR_DATE, content);
				} else if (length == 4) {
					// 默认为本年
					int cur = Calendar.getInstance().get(Calendar.YEAR);
					int month = Integer.parseInt(content.substring(0, 2));
					int day = Integer.parseInt(content.substring(2, 4));
					// 检查日期
					if (!checkDate(cur, month, day)) {
						return null;
					}
					// Example: if the current year is 2020, "0501" gives "20200501" after
					// checkDate accepts May 1 of that year.
					intent.putExtra(RESULT_CUR_DATE, String.format(Locale.CHINA, "%d%s", cur, content));
				} else {
					return null;
				}
			}
		}
		
		// The mode flags travel with the result, so parseIntent can decode it without the
		// activity's fields.
		intent.putExtra(OPTION_KEY_RANGE, inputRange);
		intent.putExtra(OPTION_KEY_TIME, inputTime);
		intent.putExtra(OPTION_KEY_MONTH, inputMonth);
		return intent;
	}

	/**
	 * 校验日期是否合法
	 */
	public boolean checkDate(int year, int month, int day) {
		boolean result = false;

		// Only years 2000 to 3000 inclusive pass. Month 0 gets through this test but fails below
		// because days[0] is 0.
		if (year >= 2000 && year <= 3000 && month >= 0 && month <= 12) {
			if (month == 2) {
				int dayMax = 28;
				// Gregorian leap rule. Example: 2000 is divisible by 400, so February has 29 days;
				// 2100 is divisible by 100 but not by 400, so it has 28.
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
					dayMax = 29;
				}

				result = day > 0 && day <= dayMax;
			} else {
				result = day > 0 && day <= days[month];
			}
		}

		return result;
	}

	/**
	 * 检查月份
	 */
	public boolean checkMonth(int month) {
		return month > 0 && month <= 12;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	@Override
	public void afterTextChanged(Editable s) {
		// Runs the full validation on every edit and shows either a readable form of the value or
		// a format hint. The result Intent is only used for display here and is not returned.
		parseIntent(checkTimeContent(), new ParseDataCallback() {
			@Override
			public void onInputTime(int hour, int min) {
				textDescription.setText(String.format(Locale.CHINA, "您已输入%02d时%02d分", hour, min));
			}

			@Override
			public void onInputRange(Date startDate, Date endDate) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
				textDescription.setText(String.format(Locale.CHINA, "您已输入范围%s至%s", df.format(startDate), df.format(endDate)));
			}

			@Override
			public void onInputDate(Date date) {
				// In month mode the stored day is always 01, so only year and month are shown.
				if (inputMonth) {
					SimpleDateFormat df1 = new SimpleDateFormat("yyyy年MM月");
					textDescription.setText(String.format(Locale.CHINA, "您已输入%s", df1.format(date)));
				} else {
					SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
					textDescription.setText(String.format(Locale.CHINA, "您已输入%s", df.format(date)));
				}
			}

			@Override
			public void onError() {
				textDescription.setText("请输入符合格式的日期内容！");
			}
		});
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	/**
	 * Receives exactly one call per parseIntent: the decoded value for the mode stored in the
	 * Intent, or onError.
	 */
	public interface ParseDataCallback {
		/**
		 * 输入时间
		 * @param hour 小时
		 * @param min 分钟
		 */
		void onInputTime(int hour, int min);

		/**
		 * 输入时间范围
		 * @param startDate 起始时间
		 * @param endDate 结束时间
		 */
		void onInputRange(Date startDate, Date endDate);

		/**
		 * 输入日期（包括月份）
		 * @param date 当前日期
		 */
		void onInputDate(Date date);

		void onError();
	}

	/**
	 * Empty implementations, so a caller can extend this and override only the callbacks it needs.
	 */
	public static class DefaultParseDataCallback implements ParseDataCallback {
		@Override
		public void onInputTime(int hour, int min) { }

		@Override
		public void onInputRange(Date startDate, Date endDate) { }

		@Override
		public void onInputDate(Date date) { }

		@Override
		public void onError() { }
	}

	/**
	 * 解析返回的数据
	 */
	public static void parseIntent(Intent intent, ParseDataCallback callback) {
		// Both flags are false when the Intent is null, and that case goes straight to onError
		// below. TIME is tested before RANGE, so a time result is decoded as a time even if RANGE
		// is also set.
		final boolean inputTime = intent != null && intent.getBooleanExtra(OPTION_KEY_TIME, false);
		final boolean inputRange = intent != null && intent.getBooleanExtra(OPTION_KEY_RANGE, false);
		final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		if (intent == null) {
			callback.onError();
		} else if (inputTime) {
			// A missing hour or minute extra decodes as 0.
			int hour = intent.getIntExtra(RESULT_DATA_HOUR, 0);
			int mine = intent.getIntExtra(RESULT_DATA_MINE, 0);
			callback.onInputTime(hour, mine);
		} else if (inputRange) {
			String sDate = intent.getStringExtra(RESULT_START_DATE);
			String eDate = intent.getStringExtra(RESULT_END_DATE);
			try {
				// An empty start or end, or a parse failure of either yyyyMMdd string, ends in the
				// catch and gives onError.
				if (Fusion.isEmpty(sDate) || Fusion.isEmpty(eDate)) {
					throw new Exception("no data");
				}
				callback.onInputRange(df.parse(sDate), df.parse(eDate));
			} catch (Exception e) {
				callback.onError();
			}
		} else {
			// Anything neither time nor range is read from RESULT_CUR_DATE, which covers both
			// single dates and single months.
			String date = intent.getStringExtra(RESULT_CUR_DATE);
			try {
				if (Fusion.isEmpty(date)) {
					callback.onError();
				} else {
					callback.onInputDate(df.parse(date));
				}
			} catch (Exception e) {
				callback.onError();
			}
		}
	}

	private void makeToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
