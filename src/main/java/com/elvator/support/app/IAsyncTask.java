package com.elvator.support.app;

/**
 * Work run by AsyncTaskDialog. doInBackground runs off the UI thread and returns 200 for
 * success; onSuccess and onFail return true when they gave their own message.
 */
public interface IAsyncTask {
	Integer doInBackground(AsyncTaskDialog dialog);

	boolean onSuccess();

	boolean onFail(int taskResult);

	void onCanceled();
}
