/*
 * Command list item whose label is given directly or resolved from a string resource id, with an
 * optional description; the speech text joins both behind a "[n0]" prefix.
 */
package com.dm.mmc;

import android.content.Context;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;

public class MmcListItem extends CmdListItem {

	public MmcListItem(int cmdStrId, String cmdStr) {
		super(cmdStrId, cmdStr);
	}

	public MmcListItem(int cmdStrId, String cmdStr, String cmdDes) {
		super(cmdStrId, cmdStr, cmdDes);
	}
	
	/**
	 * Passes null to the parent and then fills cmdStr from the resource, so the id doubles as the
	 * label source.
	 */
	public MmcListItem(int cmdStrId, Context context){
		super(cmdStrId, null);
		this.cmdStr = context.getString(cmdStrId);
	}

	public MmcListItem(int cmdStrId, Context context, String cmdDes) {
		super(cmdStrId, null, cmdDes);
		this.cmdStr = context.getString(cmdStrId);
	}
	
	@Override
	protected String getItem() {
		return cmdStr;
	}

	@Override
	protected String getDescription() {
		return cmdDes;
	}

	@Override
	protected String getSpeakString() {
		// Example: label "Save" with empty description gives "[n0]Save"; both set gives
		// "[n0]Save,desc"; both empty gives "".
		if (Fusion.isEmpty(cmdStr) && Fusion.isEmpty(cmdDes)) {
			return "";
		}

		if (Fusion.isEmpty(cmdStr)) {
			return "[n0]" + cmdDes;
		}

		if (Fusion.isEmpty(cmdDes)) {
			return "[n0]" + cmdStr;
		}

		return "[n0]" + cmdStr + "," + cmdDes;
	}

}
