/*
 * Offers the three Gender values as commands and hands the picked value to the refresh handler
 * passed to the constructor.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.enumerate.Gender;

import java.util.List;

public class GenderSelectListFragment extends CommonListFragment {

	public GenderSelectListFragment(CommonListActivity mActivity, RefreshRequestHandler refreshRequest) {
		super(mActivity, refreshRequest);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new CmdListItem(1, Gender.MALE.getDescription()));
		listModel.add(new CmdListItem(2, Gender.FEMALE.getDescription()));
		listModel.add(new CmdListItem(3, Gender.SECRET.getDescription()));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		Gender gender = null;
		switch (cmdListItem.cmdStrId) {
		case 1:
			gender = Gender.MALE;
			break;
		case 2:
			gender = Gender.FEMALE;
			break;
		case 3:
			gender = Gender.SECRET;
			break;
		}
		// Ids 1 to 3 come from fillListView; any other id would pass null to the handler.
		handler.onRefreshRequest(gender);
	}

	@Override
	public String getPromptText() {
		return "性别选择界面";
	}

}
