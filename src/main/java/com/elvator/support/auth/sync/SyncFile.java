package com.elvator.support.auth.sync;

import com.elvator.common.ListItem;

/**
 * One backup kept on the server: its id, its name (item) and the name of its sync type.
 */
public class SyncFile extends ListItem {
	private int id;
	private String item;
	private String syncType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getItem() {
		return item;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	@Override
	protected String getSpeakString() {
		return item;
	}
}
