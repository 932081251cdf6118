package com.elvator.support.auth.sync;

import com.elvator.support.auth.ApiResponse;

import java.util.List;

/**
 * Reply to the backup list request.
 */
public class BackupQueryResponse extends ApiResponse {
	private List<SyncFile> synclist;

	public List<SyncFile> getSynclist() {
		return synclist;
	}

	public void setSynclist(List<SyncFile> synclist) {
		this.synclist = synclist;
	}
}
