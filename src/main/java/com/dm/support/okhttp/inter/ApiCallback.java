/*
 * Callback contract whose default methods form a chain: syncSuccess(entity) leads to
 * syncSuccess(), and syncError and syncFailed(info) lead through syncFailed() to syncOver(). Only
 * syncSuccess() must be implemented.
 */
package com.dm.support.okhttp.inter;

import android.util.Log;

public interface ApiCallback<T> {

	default void syncSuccess(T entity) {
		syncSuccess();
	}

	void syncSuccess();

	/**
	 * The default drops the info text.
	 */
	default void syncFailed(String info) {
		syncFailed();
	}

	default void syncFailed() {
		syncOver();
	}

	/**
	 * Logs the throwable with its stack trace under the DM_HTTP_ERROR tag, then takes the failure
	 * path.
	 */
	default void syncError(Throwable error) {
		Log.d("DM_HTTP_ERROR", error.toString(), error);
		syncFailed();
	}

	default void syncOver() {
	}

}
