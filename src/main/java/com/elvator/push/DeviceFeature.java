/*
 * Collects one snapshot of device details into a single shared instance that is then serialized to
 * JSON. The details are identifiers, hardware strings, API level, a root check, two app version
 * codes and the last known position. The static helpers each read one value from a system service,
 * the package manager or the file system, and fall back to a default when the value is
 * unavailable. init fills the fields once per instance, guarded by the inited flag. Identity
 * strings set through setters before init are kept rather than refetched, and toJSON before init
 * yields nulls and zeros.
 */
package com.elvator.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;

/**
 * 每次推送服务器上要传递的手机设备信息
 */
public class DeviceFeature {

	/**
	 * Created eagerly and shared by every caller of getInstance; its fields stay empty until init
	 * runs.
	 */
	private static DeviceFeature instance = new DeviceFeature();

	public static DeviceFeature getInstance() {
		return instance;
	}

	/**
	 * 获取该包的版本号，包不存在时返回 0
	 */
	public static int getVersion(Context context, String packageName) {
		// A missing package is caught and reported as 0, so callers cannot tell "not installed"
		// from an installed package whose version code is 0.
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(packageName,
					0);
			return packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 获取该包的版本名称
	 */
	public static String getVersionName(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(packageName,
					0);
			return packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// On a missing package a fixed placeholder name is returned instead of null.
			return "非稳定版";
		}
	}

	public static double getGPSLatitude(Context context) {
		LocationManager ls = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Uses the passive provider's cached fix, so no new location request is made; with no
		// cached fix the result is 0, which is also a real coordinate.
		Location l = ls.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (l != null) {
			return l.getLatitude();
		}
		return 0;
	}

	public static double getGPSLongitude(Context context) {
		LocationManager ls = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Reads the cache separately from getGPSLatitude, so the pair can come from different
		// fixes if the cache changes between the two calls.
		Location l = ls.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (l != null) {
			return l.getLongitude();
		}
		return 0;
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = null;
		tm = (TelephonyManager) context
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// Empty string only when the telephony service is absent; otherwise whatever getDeviceId
		// returns is passed through unchanged.
		if (tm != null) {
			return tm.getDeviceId();
		}
		return "";
	}

	public static String getMAC(Context context) {
		WifiManager wifiMgr = null;
		wifiMgr = (WifiManager) context
				.getSystemService(context.WIFI_SERVICE);
		// Without a Wi-Fi service or connection info, a fixed placeholder MAC string is returned
		// instead of null.
		WifiInfo wifiInfo = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
		if(wifiInfo != null) {
			return wifiInfo.getMacAddress();
		}
		return "ffffffffffff";
	}

	/**
	 * 通过常见位置上是否存在 su 文件判断是否已 root
	 */
	public boolean isRooted() {
		String sNativeExec = "/system/bin/";
		File fRoot = null;
		boolean bResult = false;

		String sDirRoot1 = "/sbin/";
		String sDirRoot2 = "/system/xbin/";
		String sDirRoot3 = "/data/local/xbin/";
		String sDirRoot4 = "/data/local/bin/";
		String sDirRoot5 = "/system/sd/xbin/";

		String[] sDirRooted = { sDirRoot1, sNativeExec, sDirRoot2, sDirRoot3,
				sDirRoot4, sDirRoot5 };

		// Probes the six directories in array order for a file named su and returns at the first
		// hit; bResult is never changed, so falling through gives false.
		for (int i = 0; i < sDirRooted.length; i++) {
			String sExec = sDirRooted[i];
			fRoot = new File(sExec + "su");
			if (fRoot.exists())
				return true;
		}

		return bResult;
	}

	private boolean inited = false;

	public void init(Context context) {
		// The early return makes repeated calls change nothing, even when given a different
		// context.
		if (inited)
			return;
		// isEmpty treats null and "" alike, so a value stored by a setter before init survives
		// while an empty one is fetched.
		if (PushFusion.isEmpty(imei)) {
			this.imei = getIMEI(context);
		}
		if (PushFusion.isEmpty(mac)) {
			this.mac = getMAC(context);
		}
		if (PushFusion.isEmpty(vendor)) {
			this.vendor = Build.MANUFACTURER;
		}
		if (PushFusion.isEmpty(brand)) {
			this.brand = Build.BRAND;
		}
		if (PushFusion.isEmpty(model)) {
			this.model = Build.MODEL;
		}
		// Root flag, API level and both version codes are always overwritten on the first init,
		// unlike the identity strings above.
		root = isRooted(); // 是否已经root
		api = Build.VERSION.SDK_INT; // api版本
		// Both codes come from getVersion, so an uninstalled package is recorded as 0.
		this.versionCode = getVersion(context, "com.elvator.cloud");
		this.elvatorCode = getVersion(context, "com.elvator.phoneapp");
		// Any exception from the position lookup is swallowed; longitude may already be stored
		// while latitude keeps its previous value.
		try {
			this.longitude = getGPSLongitude(context);
			this.latitude = getGPSLatitude(context);
		} catch (Exception e) {

		}
		// Set last, so an exception thrown earlier in this method leaves inited false and a later
		// call runs the whole sequence again.
		inited = true;
	}

	// 手机imei，对于手机，这个字段十分重要
	private String imei;

	// 手机的mac地址，防止没有sim卡
	private String mac;

	// 手机厂商
	private String vendor;

	// 手机型号
	private String model;

	// 手机品牌
	private String brand;

	// 手机当前系统版本api
	private int api;

	// 是否已经root
	private boolean root;

	// cloud 应用版本号
	private int versionCode;

	// 手机的经度
	private double longitude;

	// 手机的纬度
	private double latitude;

	// phoneapp 应用版本号
	private int elvatorCode;
	
	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public int getApi() {
		return api;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public int getElvatorCode() {
		return elvatorCode;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	/**
	 * Serializes this instance with fastjson in pretty-printed form, so the output reflects
	 * whatever init and the setters stored.
	 */
	public String toJSON() {
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
}
