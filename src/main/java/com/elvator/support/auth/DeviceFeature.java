/*
 * Gathers device identity and environment data into one shared instance and serializes it to JSON:
 * a hardware address, Wi-Fi MAC, maker, brand, model, root indicators, API level, the installed
 * versions of two packages, and the last known location. init fills the fields once and keeps any
 * non-empty identity values set earlier through setters, while location is refreshed on every
 * call. toJSON uses fastjson with a filter that drops the properties filter, instance and inited,
 * so the output carries only device data. The static helpers can also be called on their own
 * without init.
 */
package com.elvator.support.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.Util;
import com.elvator.support.Fusion;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DeviceFeature {

	private static DeviceFeature instance = new DeviceFeature();

	/**
	 * These stay at their defaults (null, 0 or false) until init runs or a setter is called.
	 */
	private String imei;
	private String mac;
	private String vendor;
	private String model;
	private int versionCode;
	private int api;
	private String brand;
	private boolean root;
	private double longitude;
	private double latitude;
	private int elvatorCode;

	public static DeviceFeature getInstance() {
		return instance;
	}

	/**
	 * Set at the end of the first init; later calls only refresh the location.
	 */
	private boolean inited = false;
	
	/**
	 * Returns the package's versionCode, or 0 when it is not installed; init stores that 0 for an
	 * absent package.
	 */
	public static int getVersion(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the package's versionName, or a fixed fallback text when the package is not found.
	 */
	public static String getVersionName(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "非稳定版";
	}

	/**
	 * Reads the passive provider's last known fix without asking for a new one; returns 0 when
	 * there is none, which can't be told apart from a real 0 coordinate.
	 */
	public static double getGPSLatitude(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location != null) {
			return location.getLatitude();
		}
		return 0;
	}

	public static double getGPSLongitude(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if (location != null) {
			return location.getLongitude();
		}
		return 0;
	}
	
	/**
	 * Returns the hardware address of wlan0, or of eth0 for one specific build key, as
	 * colon-separated uppercase hex; the telephony device ID is tried only when the interface scan
	 * throws.
	 */
	public static String getIMEI(Context context) {
		String wifiDevice = "wlan0";
		try {
			String buildKey = Util.getBuildKey();
			if (TextUtils.equals("rockchip_rk322x-box_rk322x_box", buildKey)) {
				wifiDevice = "eth0";
			}
			byte[] mac;
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = networkInterfaces.nextElement();
				// Names are compared case-insensitively, and the first matching interface decides
				// the result.
				if (networkInterface.getName().equalsIgnoreCase(wifiDevice)) {
					mac = networkInterface.getHardwareAddress();
					if (mac == null) {
						return "";
					}
					StringBuilder buf = new StringBuilder();
					// Example: bytes 0x0A and 0xFF become "0A:FF:", and the trailing colon is then
					// removed to give "0A:FF"; a negative byte still prints as two digits because
					// %X treats a Byte as unsigned.
					for (byte b : mac)
						buf.append(String.format("%02X:", b));
					if (!TextUtils.isEmpty(buf))
						buf.deleteCharAt(buf.length() - 1);
					return buf.toString();
				}
			}
			// When no interface matches, an empty string is returned without trying the telephony
			// fallback.
			return "";
		} catch (Exception e) {
			// fall back to the telephony device id
		}
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can throw, for example without phone-state permission; any exception
			// gives an empty string.
			return tm != null ? tm.getDeviceId() : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMAC(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			return wifiInfo.getMacAddress();
		}
		// Fixed all-f text returned when the Wi-Fi service or its connection info is unavailable.
		return "ffffffffffff";
	}

	/**
	 * True when any of six su binary paths exists; only the presence of the file is checked.
	 */
	public boolean isRooted() {
		String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su",
				"/system/sd/xbin/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	public void init(Context context) {
		// Location is read before the inited check, so every call refreshes it.
		longitude = getGPSLongitude(context);
		latitude = getGPSLatitude(context);
		if (inited) {
			return;
		}
		// Each identity field is filled only while empty, so values given through setters before
		// the first init are kept.
		if (Fusion.isEmpty(imei)) {
			imei = getIMEI(context);
		}
		if (Fusion.isEmpty(mac)) {
			mac = getMAC(context);
		}
		if (Fusion.isEmpty(vendor)) {
			vendor = android.os.Build.MANUFACTURER; // 设备厂商
		}
		if (Fusion.isEmpty(brand)) {
			brand = android.os.Build.BRAND;
		}
		if (Fusion.isEmpty(model)) {
			model = android.os.Build.MODEL; // 设备型号
		}
		// Unlike the fields above, these are always recomputed on the first init and overwrite any
		// values set earlier.
		root = isRooted();
		api = android.os.Build.VERSION.SDK_INT;
		versionCode = getVersion(context, "com.elvator.cloud");
		elvatorCode = getVersion(context, "com.elvator.phoneapp");
		inited = true;
	}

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

	public void setVersionCode(int cloudVersionCode) {
		this.versionCode = cloudVersionCode;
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
	 * Returning false drops a property from the JSON output; every name other than these three is
	 * kept.
	 */
	public static PropertyFilter filter = new PropertyFilter() {

		@Override
		public boolean apply(Object object, String name, Object value) {
			if (name.equals("filter") || name.equals("instance") || name.equals("inited")) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Pretty-printed JSON of the current field values, as left by the last init or setter calls.
	 */
	public String toJSON() {
		return JSON.toJSONString(this, filter,
				SerializerFeature.PrettyFormat);
	}
	
}
