/*
 * Reports this device's manufacturer, product and the version codes of its package installer,
 * settings app and a manufacturer-specific system manager app to an adapter service, and passes
 * back the automation task info it returns; it can also fetch a single integer version from that
 * service. queryInfo builds its parameters through getQueryInfoParams, which first calls initial
 * to refresh three version-code fields kept on the instance between calls. Both requests run on
 * the RxJava io scheduler and deliver on the Android main thread through ApiModelObserver. The
 * base URL comes from the adapter.url system property, or the built-in default when that property
 * is unset.
 */
package com.dm.support.okhttp.model;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dm.bean.response.DataResponse;
import com.dm.support.automation.AutomationTaskResponse;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.AutomationAdapterApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class AutomationAdapterModel extends ApiModel {
	private static final String DOMAIN_URL = "http://adapter.vendor.example/";
	private static final String field_installerVC = "installerVC";
	private static final String field_settingVC = "settingVC";
	private static final String field_systemManagerVC = "systemManagerVC";
	private static final String field_manufacture = "manufacture";
	private static final String field_product = "product";

	private static final String DEVICE_HUAWEI = "HUAWEI";
	private static final String DEVICE_XIAOMI = "Xiaomi";

	private static final String PACKAGE_NAME_ANDROID_INSTALLER = "com.android.packageinstaller";
	private static final String PACKAGE_NAME_ANDROID_SETTINGS = "com.android.settings";
	private static final String PACKAGE_NAME_GOOGLE_INSTALLER = "com.google.android.packageinstaller";
	private static final String PACKAGE_NAME_MIUI_INSTALLER = "com.miui.packageinstaller";
	private static final String PACKAGE_NAME_HUAWEI_SYSTEM = "com.huawei.systemmanager";
	private static final String PACKAGE_NAME_MIUI_SECURITY = "com.miui.securitycenter";

	/**
	 * Filled by initial; 0 means the package was not found or could not be read.
	 */
	private int installerVersionCode;
	private int settingVersionCode;
	private int systemManagerVersionCode;

	protected AutomationAdapterModel() {
	}

	public void queryInfo(ApiCallback<AutomationTaskResponse> callback) {
		// Without a context the request is dropped and the callback is never invoked; this check
		// also guards initial, which gets the package manager from context.
		if (context == null) {
			return;
		}
		RetrofitUtils.get(System.getProperty("adapter.url", DOMAIN_URL), AutomationAdapterApi.class)
				.queryInfo(getQueryInfoParams())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ApiModelObserver<AutomationTaskResponse>(context, callback, progress) {
					@Override
					public void onNext(AutomationTaskResponse response) {
						callback.syncSuccess(response);
					}
				});
	}

	public void queryVersion(ApiCallback<Integer> callback) {
		RetrofitUtils.get(System.getProperty("adapter.url", DOMAIN_URL), AutomationAdapterApi.class)
				.queryVersion()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ApiModelObserver<DataResponse<Integer>>(context, callback, progress) {
					@Override
					public void onNext(DataResponse<Integer> response) {
						// A missing object is reported as 0 rather than null, so callers always
						// receive an int.
						callback.syncSuccess(response.getObject() == null ? 0 : response.getObject());
					}
				});
	}

	private Map<String, String> getQueryInfoParams() {
		initial();
		Map<String, String> requestParam = new HashMap<>();
		requestParam.put(field_manufacture, Build.MANUFACTURER);
		requestParam.put(field_product, Build.PRODUCT);
		requestParam.put(field_installerVC, String.valueOf(installerVersionCode));
		requestParam.put(field_settingVC, String.valueOf(settingVersionCode));
		requestParam.put(field_systemManagerVC, String.valueOf(systemManagerVersionCode));
		return requestParam;
	}

	/**
	 * Any failure, such as the package not being installed, is logged and turns into 0, which
	 * initial then treats as not found.
	 */
	private int getPackageVersionCode(PackageManager packageManager, String packageName) {
		try {
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			return info.versionCode;
		} catch (Exception e) {
			Log.d("DM_ERROR", e.toString(), e);
		}
		return 0;
	}

	private void initial() {
		PackageManager packageManager = context.getPackageManager();
		installerVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_ANDROID_INSTALLER);
		settingVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_ANDROID_SETTINGS);
		// Manufacturer matching is exact and case-sensitive. For a manufacturer matching neither
		// constant, systemManagerVersionCode is not assigned here and keeps its previous value,
		// which is 0 until something sets it.
		if (DEVICE_HUAWEI.equals(Build.MANUFACTURER)) {
			systemManagerVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_HUAWEI_SYSTEM);
		} else if (DEVICE_XIAOMI.equals(Build.MANUFACTURER)) {
			// Installer fallbacks: the next package is tried only while the code is still 0, so
			// the first nonzero code wins; for example, if the default installer gives 0 and the
			// second installer gives 30, the result is 30 and the third is never queried.
			if (installerVersionCode == 0) {
				installerVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_GOOGLE_INSTALLER);
			}
			if (installerVersionCode == 0) {
				installerVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_MIUI_INSTALLER);
			}
			systemManagerVersionCode = getPackageVersionCode(packageManager, PACKAGE_NAME_MIUI_SECURITY);
		}
	}

}
