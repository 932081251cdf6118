package com.elvator.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.elvator.common.ContentDetailView;
import com.elvator.common.SessionManager;

import java.util.Collection;
import java.util.Map;

/**
 * Static helpers shared by the library: emptiness checks, speech, toasts, server addresses and
 * the network state.
 */
public class Fusion {

	/**
	 * When true, list rows also speak their help text (ExtendListItem).
	 */
	public static boolean HELP_MODE = false;

	/**
	 * Scheme put in front of the host paths given to getURL.
	 */
	public static String URL_SCHEME = "http://";

	/**
	 * Host and root path of the library's own server, used by getServerURL. A setting: callers
	 * may point it at another server.
	 */
	public static String SERVER_ROOT = "www.vendor.example/";

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Any other object counts as empty only when it is null.
	 */
	public static boolean isEmpty(Object o) {
		return o == null;
	}

	/**
	 * Speaks text at once on the main voice, interrupting what is being spoken.
	 */
	public static void syncTTS(String text) {
		SessionManager.getInstance().speakNow(text);
	}

	/**
	 * Speaks text on the main voice so that it is spoken to the end without being interrupted.
	 */
	public static void syncForceTTS(String text) {
		SessionManager.getInstance().speakNowToEnd(text);
	}

	public static void toast(Activity activity, String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Joins a host path such as "account.example/account/" and a request path into a URL.
	 */
	public static String getURL(String hostPath, String path) {
		return URL_SCHEME + hostPath + path;
	}

	public static String getServerURL(String path) {
		return getURL(SERVER_ROOT, path);
	}

	/**
	 * Type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}

	/**
	 * Shows text in the reading view.
	 */
	public static void openTextDetail(Activity activity, String text) {
		Intent intent = new Intent(activity, ContentDetailView.class);
		intent.putExtra(ContentDetailView.SET_INTENT_CONTENTDETAIL, text);
		activity.startActivity(intent);
	}
}
