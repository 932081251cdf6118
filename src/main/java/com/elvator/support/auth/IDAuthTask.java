package com.elvator.support.auth;

import android.app.Activity;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * Work done with a cloud login token. runAfter runs in the background once the token is known and
 * returns the task result (200 for success); postTask is then told the result code with the token
 * on success or the server's message on failure.
 */
public interface IDAuthTask {
	int runAfter(Activity activity, AsyncTaskDialog dialog, String authToken);

	void postTask(Activity activity, int code, String result);
}
