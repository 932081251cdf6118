/*
 * Keeps pull-scheduling state and a quiet-hours window in system settings under fixed keys, so
 * values persist outside the process. needToPull combines the last pull time, the saved interval
 * and the current hour to decide whether a message pull is due now.
 */
package com.elvator.push;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.elvator.common2.DeviceUtil;

import java.util.Calendar;

/**
 * 推送服务的各个配置参数，以及default值
 */
public class PushConfig {
	
	private static String KEY_NEXT_INTERVAL = "dmpush.next.interval";

	/**
	 * Falls back to INTERVAL (30 minutes) when no interval has been saved.
	 */
	public static long getNextInterval(Context context) {
		return Settings.System.getLong(context.getContentResolver(),
				KEY_NEXT_INTERVAL, INTERVAL);
	}

	/**
	 * 设置下次拉取消息的时间间隔，小于 MIN_INTERVAL 时按 MIN_INTERVAL 保存
	 */
	public static void setLastNextInterval(Context context, long ni) {
		// Clamps only from below: 30000 ms is saved as 120000 ms, while any larger value is stored
		// as given.
		if (ni < MIN_INTERVAL) {
			ni = MIN_INTERVAL;
		}
		Settings.System.putLong(context.getContentResolver(), KEY_NEXT_INTERVAL,
				ni);
	}

	private static String KEY_V2_LAST_ID = "v2_dmpush.last.id";
	private static String KEY_LAST_ID = "dmpush.last.id";

	/**
	 * Reads only the v2 key, whereas the setter writes the same id under both keys.
	 */
	public static int getLastPushId(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				KEY_V2_LAST_ID, 0);
	}

	public static void setLastPushId(Context context, int id) {
		Settings.System.putInt(context.getContentResolver(), KEY_V2_LAST_ID, id);
		Settings.System.putInt(context.getContentResolver(), KEY_LAST_ID, id);
	}

	private static String KEY_LAST_TIMESTAMP = "dmpush.last.timestamp";
	/**
	 * Slack in milliseconds added to the elapsed time in needToPull, so a pull up to 3 seconds
	 * early still counts as due.
	 */
	public static final int DELTA = 3000;

	public static long getLastPullTime(Context context) {
		return Settings.System.getLong(context.getContentResolver(),
				KEY_LAST_TIMESTAMP, 0);
	}

	public static void setLastPullTime(Context context, long timestamp) {
		Settings.System.putLong(context.getContentResolver(), KEY_LAST_TIMESTAMP,
				timestamp);
	}

	// 正常情况下，设定的时间间隔
	public static final int INTERVAL = 30 * 60 * 1000;

	// 最短的可允许间隔
	public static final int MIN_INTERVAL = 2 * 60 * 1000;

	// 保存本地推送消息最大数量
	public static final int MAX_RECORD = 20;

	private static String KEY_SILENCE_START = "dmpush.silence.start";
	private static String KEY_SILENCE_END = "dmpush.silence.end";

	/**
	 * 返回免打扰时段的开始小时，未设置时为 -1
	 */
	public static int getSilenceStart(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				KEY_SILENCE_START, -1);
	}

	public static void setSilenceStart(Context context, int start) {
		Settings.System.putInt(context.getContentResolver(), KEY_SILENCE_START,
				start);
	}

	/**
	 * 返回免打扰时段的结束小时，未设置时为 -1
	 */
	public static int getSilenceEnd(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				KEY_SILENCE_END, -1);
	}

	public static void setSilenceEnd(Context context, int end) {
		Settings.System.putInt(context.getContentResolver(), KEY_SILENCE_END,
				end);
	}

	/**
	 * 判断是否需要拉取消息,时间到了并且没有处于屏蔽状态
	 */
	public static boolean needToPull(Context context) {
		long now = System.currentTimeMillis();
		long lastTime = PushConfig.getLastPullTime(context);
		Log.d("DMPUSH", "now =" + now);
		Log.d("DMPUSH", "lastTime =" + lastTime);
		// Example: interval 1800000, last pull 1000000, now 2798000 gives 2798000 - 1000000 + 3000
		// = 1801000 ≥ 1800000, so the time check passes. A stored last time of 0 makes any current
		// time due.
		if ((now - lastTime + DELTA) < PushConfig.getNextInterval(context)) {
			return false;
		}
		int current = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// 当没有设置免打扰时间时，默认是可以拉取消息的
		int start = PushConfig.getSilenceStart(context);
		int end = PushConfig.getSilenceEnd(context);
		// Hours are 0–23 with the end exclusive: start 22, end 7 wraps past midnight, so 23 and 6
		// are silent and 7 is not; start equal to end gives no silent hour.
		boolean silent = (start <= end) ? (current >= start && current < end)
				: (current >= start || current < end);
		// A negative start or end, the unset default, disables quiet hours entirely.
		return (start < 0 || end < 0 || !silent);
	}
	
	public static int getDefaultValue() {
		// 0 when DeviceUtil's device check returns true, 1 otherwise.
		return (DeviceUtil.isZte603()) ? 0 : 1;
	}

	public static String V2_PUSH_NOTIFY_KEY = "v2_dmpush.notify";
}
