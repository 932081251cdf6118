/*
 * A default IAsyncTask whose background step returns 200 at once, whose cancel speaks a cancel
 * word, and whose fail and success hooks return false.
 */
package com.elvator.support.app;

import com.elvator.support.Fusion;

public class DefaultAsyncTask implements IAsyncTask {
	@Override
	public Integer doInBackground(AsyncTaskDialog dialog) {
		return 200;
	}

	@Override
	public void onCanceled() {
		Fusion.syncForceTTS("取消");
	}

	@Override
	public boolean onFail(int taskResult) {
		return false;
	}

	@Override
	public boolean onSuccess() {
		return false;
	}
}
