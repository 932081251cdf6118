/*
 * Sends POST requests behind a dialog, adding the session token header to each one, and the
 * current store id unless the noStoreId constructor is used, with a 60-second timeout. Two static
 * fields are shared by every instance: the posting flag and the last URL. Together they drop a
 * second request to the same URL while the first is still marked as posting. Dismissing any
 * instance's dialog, or calling resetNet, clears the flag. A network-exception error becomes a
 * no-network message when neither mobile nor Wi-Fi reports itself available.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;

public class MmcAsyncPostDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {

	private final Context context;
	/**
	 * Static, so it is shared by every instance and only remembers the most recent URL passed to
	 * request.
	 */
	private static String LAST_REQUEST_URL;
	/**
	 * Static flag set by request and cleared by onDismiss or resetNet.
	 */
	private static boolean isPosting = false;

	public MmcAsyncPostDialog(Activity context, String title, String content) {
		super(context, title, content);
		setHeader("token", MemCache.getToken());
		setHeader("storeid", PreferenceCache.getCurrentStoreIdStr(context));
		this.context = context;
		requestTimeOut = 60 * 1000;

	}

	/**
	 * The flag's value is never read; picking this overload is what leaves out the storeid header.
	 */
	public MmcAsyncPostDialog(Activity context, String title, String content,
			boolean noStoreId) {
		super(context, title, content);
		setHeader("token", MemCache.getToken());
		this.context = context;
		requestTimeOut = 60 * 1000;
	}

	@Override
	public void request(String url, IAsyncPostTask postTask) {

		// The listener is set before the duplicate check, so the flag is cleared when this dialog
		// is dismissed.
		setOnDismissListener(this);
		// Example: while a post to a URL is still flagged, a second request to the same URL
		// returns here without posting, but a different URL goes through and replaces
		// LAST_REQUEST_URL.
		if (isPosting && url.equals(LAST_REQUEST_URL)) {
			return;
		}
		isPosting = true;
		LAST_REQUEST_URL = url;
		super.request(url, postTask);
	}

	@Override
	public String getPostError(int errorCode) {
		if (errorCode == NETWORK_EXCEPTION && !isNetworkAvailable()) {
			return "当前没有可用的网络，请检查网络连接后再试";
		}
		return super.getPostError(errorCode);
	}

	/**
	 * Only mobile and Wi-Fi are checked, so any other link counts as no network; a missing
	 * ConnectivityManager also yields false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo mobileInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.isAvailable()) {
			return true;
		}

		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("--------------request dialog onDismiss");
		isPosting = false;
	}

	public void resetNet() {
		isPosting = false;
	}
}
