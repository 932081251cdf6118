package com.elvator.support.auth.sync;

/**
 * Kinds of data backed up to the cloud; the ordinal is sent to the server as the type.
 */
public enum SyncType {
	SYNC_NOTE("记事本");

	private final String name;

	SyncType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
