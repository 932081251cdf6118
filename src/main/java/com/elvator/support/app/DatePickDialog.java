/*
 * A full-screen date picker that works by vertical swipes or D-pad keys. Screen width is split
 * into thirds, and the column where a swipe starts picks which field changes: year on the left,
 * month in the middle, day on the right. The calendar field holds the only current value. It
 * starts from defaultValue in onCreate, each change is spoken, and refreshDate copies it into
 * three TextSwitchers. The result listener gets only a boolean, so callers read the chosen date
 * through getDate.
 */
package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextSwitcher;

import com.elvator.common.SessionManager;
import com.elvator.common.Util2;
import com.elvator.support.R;
import com.elvator.support.text.Formatter;

import java.util.Calendar;
import java.util.Date;

public class DatePickDialog extends FullScreenDialog {
	private final Calendar calendar = Calendar.getInstance();
	private final Date defaultValue;
	private final String promptText;
	/**
	 * Width stays zero until onCreate measures the screen, and the scroll handlers compare x
	 * against its thirds.
	 */
	private int Width = 0;

	private TextSwitcher mYearSwitcher;
	private TextSwitcher mMonthSwitcher;
	private TextSwitcher mDaySwitcher;

	public Date getDate() {
		return calendar.getTime();
	}

	public DatePickDialog(Context context, String content,Date defaultValue) {
		super(context);
		promptText=content;
		this.defaultValue = defaultValue;
	}

	/**
	 * The month is shown with 1 added, because Calendar.MONTH counts from zero. onCreate passes
	 * read=true to speak the full date. The scroll handlers pass false, because they have already
	 * spoken the one field that changed.
	 */
	public void refreshDate(boolean read) {
		// 更新年
		mYearSwitcher.setText(String.valueOf(calendar.get(Calendar.YEAR)));
		// 更新月
		mMonthSwitcher.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
		// 更新日期
		mDaySwitcher.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

		if (read) {
			SessionManager.getInstance().speakNow(Formatter.formatDate(calendar.getTimeInMillis()));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_date);

		mYearSwitcher = (TextSwitcher) findViewById(R.id.year);
		mYearSwitcher.setFactory(this);

		mMonthSwitcher = (TextSwitcher) findViewById(R.id.month);
		mMonthSwitcher.setFactory(this);

		mDaySwitcher = (TextSwitcher) findViewById(R.id.day);
		mDaySwitcher.setFactory(this);

		// defaultValue must not be null, because Calendar.setTime reads it. Setting the date after
		// setFactory matters, because the switchers need their views before refreshDate sets their
		// text.
		calendar.setTime(defaultValue);
		refreshDate(true);
		compatIceCream(R.id.RelativeLayout);
		Width = getContext().getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public void onScrollUp(int x) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// For a screen 1080 wide: x up to 360 changes the year, 361 to 720 the month, and anything
		// above 720 the day.
		if (x <= Width / 3) {
			if (year > 2050) {
				year = 2050;
			} else {
				year = year + 1;
			}
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SessionManager.getInstance().speakNow("" + year + "年");
		} else if (x > Width / 3 && x <= Width * 2 / 3) {
			// The month wraps from December to January without changing the year.
			if (month == 11) {
				month = 0;
			} else {
				month++;
			}
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SessionManager.getInstance().speakNow("" + (month + 1) + "月");
		} else {
			if (x > Width * 2 / 3) {
				// The day wraps from the last day of the current month back to 1.
				if (day == calendar.getActualMaximum(Calendar.DATE)) {
					day = 1;
				} else {
					day += 1;
				}
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				SessionManager.getInstance().speakNow("" + day + "日");
			}
		}
		// 设置日历当前日期。
		calendar.set(Calendar.DATE, 1);
		// 设置日历上面的年份。
		calendar.set(Calendar.YEAR, year);
		// 设置日历上面的月份。
		calendar.set(Calendar.MONTH, month);
		// 设置日历上面的日子。
		if (day > calendar.getActualMaximum(Calendar.DATE)) {
			// The day is first set to 1, so that changing the year and month cannot roll the date
			// into another month. The old day is then capped at the new month's length. For
			// example, moving January 31 to February gives 28, or 29 in a leap year.
			day = calendar.getActualMaximum(Calendar.DATE);
		}
		calendar.set(Calendar.DAY_OF_MONTH, day);

		// Only the display is refreshed here, because the changed field was already spoken above.
		refreshDate(false);
	}

    @Override
    public void onScrollDown(int x) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		if (x <= Width / 3) {
			if (year < 1900) {
				year = 1900;
			} else {
				year= year - 1;
			}
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SessionManager.getInstance().speakNow("" + year + "年");
		} else if (x > Width / 3 && x <= Width * 2 / 3) {
			// The month wraps from January to December, and the year stays the same.
			if (month == 0) {
				month = 11;
			} else {
				month--;
			}
			Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			SessionManager.getInstance().speakNow("" + (month + 1) + "月");
		} else {
			if (x > Width * 2 / 3) {
				// The day wraps from 1 to the last day of the current month.
				if (day == 1) {
					day = calendar.getActualMaximum(Calendar.DATE);
				} else {
					day -= 1;
				}
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
				SessionManager.getInstance().speakNow("" + day + "日");
			}
		}
		// 设置日历当前日期。
		calendar.set(Calendar.DATE, 1);
		// 设置日历上面的年份。
		calendar.set(Calendar.YEAR, year);
		// 设置日历上面的月份。
		calendar.set(Calendar.MONTH, month);
		// 设置日历上面的日子。
		if (day > calendar.getActualMaximum(Calendar.DATE)) {
			// This is the same cap as in onScrollUp, so that the day stays within the new month.
			day = calendar.getActualMaximum(Calendar.DATE);
		}
		calendar.set(Calendar.DAY_OF_MONTH, day);

		refreshDate(false);
    }
    
	public String optPromptText(){
		// The caller's text comes first, followed by instructions on which column sets which
		// field.
		return promptText+"上下滑动,左侧选择年份," +"中间选择月份," +"右侧选择日期";
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap speaks the formatted current date instead of the prompt.
		SessionManager.getInstance().speakNow(Formatter.formatDate(calendar.getTimeInMillis()));
		return false;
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
