package com.elvator.support;

/**
 * Library logger: every message goes to android.util.Log under one tag.
 */
public class Log {
	public static final String TAG = "elvator";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
