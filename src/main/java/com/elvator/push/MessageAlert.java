package com.elvator.push;

/**
 * Importance of a push message.
 */
public enum MessageAlert {
	NORMAL,
	URGENT
}
