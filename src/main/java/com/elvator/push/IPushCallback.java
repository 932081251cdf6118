package com.elvator.push;

/**
 * Told about a newly received push message, with the request's result code.
 */
public interface IPushCallback {
	void onPush(Integer code, PushMessage message);
}
