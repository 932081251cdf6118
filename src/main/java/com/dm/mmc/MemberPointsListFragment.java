/*
 * A selection-style list page built with a refresh handler; it adds no items to the list and
 * returns null as its prompt text.
 */
package com.dm.mmc;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class MemberPointsListFragment extends CommonListFragment{

	/**
	 * @category 选择
	 */
	public MemberPointsListFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
		super(mActivity, handler);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		
	}

	@Override
	public String getPromptText() {
		return null;
	}

}
