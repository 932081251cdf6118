package com.elvator.support.auth.sync;

/**
 * Backs up the data of one sync type.
 */
public interface IOnBackupHandler {
	void run(SyncType syncType);
}
