/*
 * ApiCallback that shows failures to the user through MMCUtil.syncPrompt and ends every outcome in
 * an empty syncOver.
 */
package com.dm.support.okhttp.inter;

import android.util.Log;

import com.dm.mmc.MMCUtil;

public class DefaultApiCallback<T> implements ApiCallback<T> {

	@Override
	public void syncSuccess() {
		syncOver();
	}

	@Override
	public void syncSuccess(T entity) {
		syncSuccess();
	}

	@Override
	public void syncFailed(String info) {
		MMCUtil.syncPrompt(info);
		syncFailed();
	}

	@Override
	public void syncFailed() {
		MMCUtil.syncPrompt("网络链接异常！");
		syncOver();
	}

	@Override
	public void syncOver() {
	}

	/**
	 * Trace of an error: the exception text is prompted by syncFailed(info), then syncFailed()
	 * prompts "网络链接异常！", then syncOver runs, so the user sees two prompts.
	 */
	@Override
	public void syncError(Throwable error) {
		Log.d("DM_ERROR", error.toString(), error);
		syncFailed(error.toString());
	}

}
