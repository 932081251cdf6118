/*
 * Shows a menu of assignment types and reports the chosen AssignType to the RefreshRequestHandler
 * given at construction. fillListView builds rows from the string ids in assignTypes, optionally
 * leaving out the current type and adding an add-count row when needAddClock is set.
 * onCmdItemClicked maps the clicked string id back to an AssignType.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.enumerate.AssignType;

import java.util.List;

public class AssignTypeManagerListFragment extends CommonListFragment {
	int[] assignTypes = {R.string.queuecount,
			R.string.appointcount,
			R.string.selectappoint,
			R.string.noqueue,
			R.string.assign_addwork
	};
	
	private boolean isGetOther = false;
	
	private AssignType assignType = null;
	
	public boolean needAddClock = false; 
	
	public AssignTypeManagerListFragment(CommonListActivity activity, RefreshRequestHandler handler, boolean needAddClock) {
		super(activity, handler);
		
		this.needAddClock = needAddClock;
	}
	
	public AssignTypeManagerListFragment(CommonListActivity activity, boolean isGetOther, AssignType type, RefreshRequestHandler handler) {
		super(activity, handler);
		
		this.assignType = type;
		this.isGetOther = isGetOther;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		for (int i = 0; i < assignTypes.length; ++i) {
			// The current type is left out only when isGetOther is true and a type was given.
			// Index i is compared with the enum ordinal, so the row removed is the string at that
			// ordinal's index; for example, ordinal 1 drops appointcount.
			if (!isGetOther || assignType == null || i != assignType.ordinal())
				listModel.add(new MmcListItem(assignTypes[i], mActivity.getBaseContext()));
		}
		
		if (needAddClock) 
			listModel.add(new MmcListItem(R.string.add_service_count, mActivity));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		super.onCmdItemClicked(item);
		
		// Ids not listed here do nothing beyond the superclass handling.
		switch (item.cmdStrId) {
		case R.string.queuecount:
			handler.onRefreshRequest(AssignType.QUEUE);
			break;
		case R.string.appointcount:
			handler.onRefreshRequest(AssignType.APPOINT);
			break;
		case R.string.selectappoint:
			handler.onRefreshRequest(AssignType.CONDITION);
			break;
		case R.string.noqueue:
			handler.onRefreshRequest(AssignType.TEMP);
			break;
		case R.string.add_service_count:
			handler.onRefreshRequest(AssignType.ADD);
			break;
		case R.string.assign_addwork:
			handler.onRefreshRequest(AssignType.ADDWORK);
			break;
		}
	}

	@Override
	public String getPromptText() {
		return "排钟管理界面";
	}
}
