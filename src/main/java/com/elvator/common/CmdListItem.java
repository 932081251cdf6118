package com.elvator.common;

/**
 * A command row: cmdStrId identifies the command (usually the string resource of its text), cmdStr
 * is shown and spoken, cmdDes is an optional description after it.
 */
public class CmdListItem extends ListItem {
	public int cmdStrId;
	public String cmdStr;
	public String cmdDes;
	/**
	 * When set, reading the selected row runs this action instead of speaking the row.
	 */
	public TouchActionInterface iTouchAction;

	public CmdListItem() {
	}

	public CmdListItem(int cmdStrId, String cmdStr) {
		this(cmdStrId, cmdStr, null);
	}

	public CmdListItem(int cmdStrId, String cmdStr, String cmdDes) {
		this.cmdStrId = cmdStrId;
		this.cmdStr = cmdStr;
		this.cmdDes = cmdDes;
	}

	@Override
	protected String getItem() {
		return cmdStr;
	}

	@Override
	protected String getDescription() {
		return cmdDes;
	}

	/**
	 * The text, then ",description" when there is a non-empty description.
	 */
	@Override
	protected String getSpeakString() {
		if (cmdDes == null || cmdDes.length() == 0) {
			return cmdStr;
		}
		return cmdStr + "," + cmdDes;
	}

	public interface TouchActionInterface {
		void doSomething(CmdListItem item);
	}
}
