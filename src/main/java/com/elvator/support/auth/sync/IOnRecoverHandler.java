package com.elvator.support.auth.sync;

/**
 * Restores the chosen backup.
 */
public interface IOnRecoverHandler {
	void run(SyncFile syncFile);
}
