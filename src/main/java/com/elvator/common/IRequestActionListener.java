package com.elvator.common;

/**
 * Told the result of an action requested from the speech service.
 */
public interface IRequestActionListener {
	void onFinished(int result);
}
