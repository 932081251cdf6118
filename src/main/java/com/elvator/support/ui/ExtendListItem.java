/*
 * A command row whose spoken text is built from its item and description, plus helpString in help
 * mode, with a marker prefix when isNameplate is true. Subclasses return true from onClicked to
 * consume a click in CommonListFragment.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;

public class ExtendListItem extends CmdListItem {
	public String helpString;

	public ExtendListItem(int cmdStrId, String cmdStr, String cmdDes, String help) {
		this(cmdStrId, cmdStr, cmdDes);
		this.helpString = help;
	}

	public ExtendListItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}

	/**
	 * Here the help text becomes the row's item text, not helpString.
	 */
	public ExtendListItem(int cmdStrId, String help) {
		super(cmdStrId, help, "");
	}

	@Override
	protected String getSpeakString() {
		String base = getItem();
		StringBuilder builder = new StringBuilder();
		if (isNameplate()) {
			builder.append("[n1][h1]");
		}
		builder.append(base);
		if (getDescription() != null) {
			builder.append(",");
			builder.append(getDescription());
		}
		// Help text is added only while Fusion.HELP_MODE is on and helpString is non-empty.
		if (Fusion.HELP_MODE && !Fusion.isEmpty(helpString)) {
			builder.append(",");
			builder.append(helpString);
		}
		Log.d(builder.toString());
		return builder.toString();
	}

	public boolean onClicked(ExtendListItem item) {
		return false;
	}
	
	public boolean isNameplate() {
		return false;
	}
}
