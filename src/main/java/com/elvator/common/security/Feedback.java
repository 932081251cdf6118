/*
 * Sends a crash report to a remote endpoint as a URL-encoded form POST, on a new background thread
 * so the caller returns at once and no network work runs on the main thread. The report text joins
 * the build key and platform codename, the device ID, the Wi-Fi MAC address and the given stack
 * trace on separate lines, and is posted with the app's package name and version name. The reply
 * is parsed as JSON only to be logged; every failure is printed and the HTTP connections are shut
 * down in all cases.
 */
package com.elvator.common.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elvator.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Feedback {
	public static void sendLogToService(final Context context, final String stacktrace) {
		new Thread() {
			@Override
			public void run() {
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					Util.Log("Util_", "---------sendLogToService--------------");
					String buildKey = Util.getBuildKey();
					String versionCodeName = Build.VERSION.CODENAME;
					
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// Reading the device ID needs phone-state permission; a SecurityException here
					// lands in the catch and no report is sent.
					String deviceID = tm.getDeviceId();
					
					WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					// When no connection info is available, the literal placeholder string is sent
					// in place of an address.
					String macAddress = wm.getConnectionInfo() != null ? wm.getConnectionInfo().getMacAddress() : "macAddress";

					StringBuilder sb = new StringBuilder();
					// On a release build the first line reads as the build key, a comma, then REL.
					sb.append(buildKey).append(",").append(versionCodeName).append("\n");
					sb.append(deviceID).append("\n");
					sb.append(macAddress).append("\n");
					sb.append(stacktrace);
					
					Util.Log("Util_", "stacktrace:" + sb.toString());
					
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

					HttpPost httpost = new HttpPost("https://market.example/market/crashlog/reportUserFeedbackFromPHP");

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					
					params.add(new BasicNameValuePair("package_name", pi.packageName));
					params.add(new BasicNameValuePair("package_version", pi.versionName));
					params.add(new BasicNameValuePair("feedback", sb.toString()));
					
					httpost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httpost);

					Util.Log("Util_", "status code:" + response.getStatusLine().getStatusCode());
					String jsonString = EntityUtils.toString(response.getEntity());

					// A reply that is not JSON throws here and is only printed, since nothing is
					// returned to the caller.
					JSONObject jo = new JSONObject(jsonString);
					Util.Log("Util_", "jo:" + jo);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike, releasing the connections of the client
					// that each call creates for itself.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
