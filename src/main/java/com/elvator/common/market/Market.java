/*
 * Detects and launches two activities of a separate market app by explicit component, handing them
 * the calling app's package name and label as extras. The is...Supportted checks ask the package
 * manager whether the component resolves, so callers can hide entries when it is absent. The enter
 * methods swallow every failure, so a missing target just does nothing.
 */
package com.elvator.common.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Market {
	/**
	 * Returns the label the package manager shows for the given package.
	 */
	public static String getApplicationName(Context context, String packageName) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return (String)packageManager.getApplicationLabel(applicationInfo);
	}

	public static boolean isQASupportted(Context context) {
		ComponentName componentName = new ComponentName("com.elvator.market", "com.elvator.market.ApkQAActivity");
		try {
			Intent intent = new Intent();
			intent.setComponent(componentName);
			// A non-empty resolve list means the target activity is installed; any exception is
			// reported as unsupported.
			return (context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0);
		} catch (Exception e) {
			return false;
		}
	}

	public static void enterQA(Context context) {
		ComponentName componentName = new ComponentName("com.elvator.market", "com.elvator.market.ApkQAActivity");
		try {
			Intent intent = new Intent();
			intent.setComponent(componentName);
			// NEW_TASK lets this start from a non-Activity context such as a service or the
			// application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String packageName = context.getPackageName();
			intent.putExtra("packageName", packageName);
			intent.putExtra("appName", Market.getApplicationName(context, packageName));
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Same check as isQASupportted, applied to the history activity.
	 */
	public static boolean isHistorySupportted(Context context) {
		ComponentName componentName = new ComponentName("com.elvator.market", "com.elvator.market.ApkHistoryActivity");
		try {
			Intent intent = new Intent();
			intent.setComponent(componentName);
			return (context.getPackageManager()
					.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same launch as enterQA, targeting the history activity with the same two extras.
	 */
	public static void enterHistory(Context context) {
		ComponentName componentName = new ComponentName("com.elvator.market", "com.elvator.market.ApkHistoryActivity");
		try {
			Intent intent = new Intent();
			intent.setComponent(componentName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String packageName = context.getPackageName();
			intent.putExtra("packageName", packageName);
			intent.putExtra("appName", Market.getApplicationName(context, packageName));
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
