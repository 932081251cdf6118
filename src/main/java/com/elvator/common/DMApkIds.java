package com.elvator.common;

/**
 * Id of this app among the DM apps. The speech service reads the "[dm&lt;id&gt;]" prefix put in
 * front of spoken text to know which app speaks.
 */
public class DMApkIds {
	/**
	 * Package names of the DM apps named in this code; an app's id is its position + 1.
	 */
	private static final String[] PACKAGES = {
			"com.elvator.phoneapp",
			"com.elvator.phonepackage",
			"com.elvator.inputmethod",
			"com.elvator.browser",
			"com.elvator.cloud",
			"com.elvator.dmoption",
			"com.dm.mmc",
	};

	public static int apkId = 0;
	public static String apkPrefix = null;

	/**
	 * 0 for a package that is not a DM app.
	 */
	public static int getApkId(String packageName) {
		for (int i = 0; i < PACKAGES.length; i++) {
			if (PACKAGES[i].equals(packageName)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * "" until the prefix has been built from a context.
	 */
	public static String getApkPrefix() {
		return apkPrefix == null ? "" : apkPrefix;
	}
}
