/*
 * Formats remaining countdown time as an hours/minutes/seconds string, subtracting elapsed time
 * only while the clock runs and tagging a paused clock.
 */
package com.elvator.common2;

public class DMClockRelated {

	public static String getRemainTimeString(long mills, long startTime, boolean clockState) {
		if (clockState) {
			mills -= System.currentTimeMillis() - startTime;
		}
		if (mills <= 0){
			return null;
		}
		// Truncates to whole seconds; e.g. 3725000 ms gives 3725 s, so hour 1, minute 2, second 5.
		int seconds = (int)(mills / 1000);
		int hour = seconds / 3600;
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		String result;
		if (hour > 0) {
			result = String.format("%d小时%d分%d秒", hour, minute, second);
		} else if (minute > 0) {
			result = String.format("%d分%d秒", minute, second);
		} else {
			result = String.format("%d秒", second);
		}
		if (!clockState) {
			result += ",已暂停";
		}
		return result;
	}
}
