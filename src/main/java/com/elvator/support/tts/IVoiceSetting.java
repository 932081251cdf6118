package com.elvator.support.tts;

/**
 * One choice of a voice setting: its id in the speech settings, its name and the text that
 * demonstrates it.
 */
public interface IVoiceSetting {
	int getId();

	String getName();

	String getSpeakingString();
}
