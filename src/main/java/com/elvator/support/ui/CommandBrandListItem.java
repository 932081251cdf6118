/*
 * A CommandListItem whose constructors forward unchanged to the parent; the only difference is
 * that the spoken text gets the "[n1][h1]" prefix, the same one ExtendListItem adds for nameplate
 * items.
 */
package com.elvator.support.ui;

public class CommandBrandListItem extends CommandListItem {

	public CommandBrandListItem() {
	}

	public CommandBrandListItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}

	public CommandBrandListItem(int cmdStrId, String cmdStr) {
		super(cmdStrId, cmdStr);
	}

	public CommandBrandListItem(String cmdStr, OnClickedEvent event) {
		super(cmdStr, event);
	}

	public CommandBrandListItem(String cmdStr, String cmdDes,
			OnClickedEvent event) {
		super(cmdStr, cmdDes, event);
	}

	@Override
	protected String getSpeakString() {
		return "[n1][h1]" + super.getSpeakString();
	}
}
