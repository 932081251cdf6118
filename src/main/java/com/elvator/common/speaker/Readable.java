package com.elvator.common.speaker;

/**
 * Supplies the text to speak for an item.
 */
public interface Readable {
	String getSpeakStringToRead();
}
