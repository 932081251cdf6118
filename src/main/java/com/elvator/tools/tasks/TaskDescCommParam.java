/*
 * Captures an immutable snapshot of the device's manufacturer and product names plus the version
 * codes of the package installer, the settings app and a vendor system-manager app. newInstance
 * builds the snapshot from the running device. toString joins the five values with underscores,
 * for example M_P_300_28_0.
 */
package com.elvator.tools.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class TaskDescCommParam{
	private final String mManufacture;
	private final String mProduct;
	private final int mInstallerVersion;
	private final int mSettingsVersion;
	private final int mSystemManagerVersion;
	public TaskDescCommParam(String manu, String product, int insVer, int setVer, int sysVer){
		mManufacture = manu;
		mProduct = product;
		mInstallerVersion = insVer;
		mSettingsVersion = setVer;
		mSystemManagerVersion = sysVer;
	}
	
	public String getManufacture(){
		return mManufacture;
	}
	public String getProduct(){
		return mProduct;
	}
	public int getInstallerVersion(){
		return mInstallerVersion;
	}
	public int getSettingsVersion(){
		return mSettingsVersion;
	}
	public int getSystemManagerVersion(){
		return mSystemManagerVersion;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(mManufacture).append("_")
		.append(mProduct).append("_")
		.append(mInstallerVersion).append("_")
		.append(mSettingsVersion).append("_")
		.append(mSystemManagerVersion);
		return builder.toString();
	}

	/**
	 * The system-manager version is looked up only for two specific manufacturers, each with its
	 * own package, and stays 0 for all others. For the second manufacturer, an installer version
	 * of 0 falls back to two alternative installer packages in turn.
	 */
	public static TaskDescCommParam newInstance(Context context){
		PackageManager pkgManager = context.getPackageManager();
		int insVer = getPackageVersionCode(pkgManager, "com.android.packageinstaller");
		int setVer = getPackageVersionCode(pkgManager, "com.android.settings");
		int sysVer = 0;
		if("HUAWEI".equals(Build.MANUFACTURER))
		{
			sysVer = getPackageVersionCode(pkgManager, "com.huawei.systemmanager");
		}
		else if("Xiaomi".equals(Build.MANUFACTURER))
		{
			if(insVer == 0){
				insVer = getPackageVersionCode(pkgManager, "com.google.android.packageinstaller");
			}
			if(insVer == 0){
				insVer = getPackageVersionCode(pkgManager, "com.miui.packageinstaller");
			}
			sysVer = getPackageVersionCode(pkgManager, "com.miui.securitycenter");
		}
		Log.e("Util_", "----inst_ver:"+insVer);
		Log.e("Util_", "----set_ver:"+setVer);
		Log.e("Util_", "----sys_ver:"+sysVer);
		return new TaskDescCommParam(Build.MANUFACTURER, Build.PRODUCT, insVer, setVer, sysVer);
	}
	
	public static int getPackageVersionCode(PackageManager pkgManager, final String pkgName){
		int versionCode = 0;
		try {
			// A missing package is caught and logged, leaving 0, so callers cannot tell an absent
			// package from version 0.
			PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
			versionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
