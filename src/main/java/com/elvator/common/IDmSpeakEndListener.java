package com.elvator.common;

/**
 * Told when an utterance has ended; status is one of the SessionManager FINISH_* values.
 */
public interface IDmSpeakEndListener {
	void onFinished(int utteranceId, int status);
}
