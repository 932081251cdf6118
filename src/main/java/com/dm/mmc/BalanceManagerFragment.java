/*
 * Entry menu for balance management. It always shows an add-balance row, and `RolePermission` adds
 * further rows under a key chosen by the current role. Because the add row is shown to everyone,
 * permission for it is checked again when it is clicked.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.List;

public class BalanceManagerFragment extends CommonListFragment {

	public BalanceManagerFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		Role role = MemCache.getRole();
		
		listModel.add(new MmcListItem(R.string.addbalance, mActivity.getString(R.string.addbalance)));

		// Cashiers use the `c_` keys and every other role uses the `m_` keys.
		String cp = role == Role.CASHIER ? "c_bm" : "m_bm";
		RolePermission.getInstance().addExecuteItem(listModel, cp, mActivity);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.addbalance:
			String cp = MemCache.getRole() == Role.CASHIER ? "c_bea" : "m_bea";
			// The add row is not filtered by permission, so this check is what blocks unauthorised
			// users.
			if (RolePermission.getInstance().isAuthorized(cp)) {
				mActivity.enter(new BalanceInfoListFragment(mActivity));
			} else {
				MMCUtil.syncPrompt("对不起，您无此权限！");
			}
			break;
		case R.string.balanceitemmanager:
			// Opened without a handler, unlike the selection use of the same screen.
			mActivity.enter(new BalanceItemManagerListFragment(mActivity));
			break;
		default:
			break;
		}
	}

	@Override
	public String getPromptText() {
		return "收支管理界面";
	}
}
