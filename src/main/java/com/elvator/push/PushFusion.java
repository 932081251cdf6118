/*
 * Static helpers for the push code: an emptiness test used by DeviceFeature.init, the type of the
 * active network connection, and an application label lookup by package name.
 */
package com.elvator.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.Map;

/**
 * 推送操作类
 */
public class PushFusion {

	/**
	 * Only null, an empty String, an empty List or an empty Map count as empty; any other object,
	 * such as an empty array or Set, gives false.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			return ((String) obj).length() == 0;
		}
		if (obj instanceof List<?>) {
			return ((List<?>) obj).isEmpty();
		}
		if (obj instanceof Map<?, ?>) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		return false;
	}
	
	public static String SERVER_ADDRESS = "http://push.example/api/querynextv2.do";

	public static int getNetworkType(Context ctx) {
		// Stays -1 when there is no connectivity service, no active network, or an active network
		// that is not available; otherwise the result is a ConnectivityManager type constant.
		int current = -1;
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return current;
		} else {
			NetworkInfo activeNetwork = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetwork == null) {
				return current;
			} else {
				if (activeNetwork.isAvailable()) {
					return activeNetwork.getType();
				}
			}
		}
		return current;
	}

	/**
	 * 根据{包名}获取应用的名字
	 */
	public static String getApplicationName(Context context, String packagename) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name gives null rather than propagating the exception.
			return null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}
}
