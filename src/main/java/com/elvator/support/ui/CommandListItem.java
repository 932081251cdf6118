/*
 * A command row that can carry its own click callback. When event is set,
 * CommonListFragment.onItemClick calls it and stops, so onCmdItemClicked never sees the row.
 * Constructors without an event leave it null, and the click then falls through to
 * onCmdItemClicked.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;

/**
 * @说明 CmdListItem 子类
 */
public class CommandListItem extends CmdListItem {
	
	private final OnClickedEvent event;
	
	public CommandListItem() {
		event = null;
	}

	public CommandListItem(String cmdStr, String cmdDes, OnClickedEvent event) {
		// Callback rows always pass 0 as the command id.
		super(0, cmdStr, cmdDes);
		this.event = event;
	}

	public CommandListItem(String cmdStr, OnClickedEvent event) {
		this(cmdStr, "", event);
	}

	public CommandListItem(int cmdStrId, String cmdStr, String cmdDesc) {
		super(cmdStrId, cmdStr, cmdDesc);
		this.event = null;
	}

	public CommandListItem(int cmdStrId, String help) {
		super(cmdStrId, help, "");
		this.event = null;
	}

	@Override
	protected String getSpeakString() {
		if(getDescription() != null) {
			return getItem() + "," + getDescription();
		} else {
			return getItem();
		}
	}

	public OnClickedEvent getEvent() {
		return event;
	}

	public interface OnClickedEvent {
		public void onClicked(CommandListItem item);
	}
}
