/*
 * Customer action whose doAction leaves the activity and customer untouched.
 */
package com.dm.mmc.action;

import com.elvator.support.ui.CommonListActivity;

public class LossOpenCardAction extends CustomerAction {

	@Override
	public void doAction(CommonListActivity mActivity) {
	}
}
